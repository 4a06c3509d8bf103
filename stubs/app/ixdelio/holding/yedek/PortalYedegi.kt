// Yer tutucu (stand-in): şirket portalının uygulamanın çağırdığı kısmı, 127.0.0.1'de bir HTTP
// sunucusu. GET /api/mesajlar kuyruktaki zamanı gelmiş mesajları birer kez verir;
// POST /api/konum gönderilen konumu saklar. Cookie başlığı olmayan istek 401 alır.
package app.ixdelio.holding.yedek

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

class PortalYedegi {
    private val kuyruk = mutableListOf<Pair<JSONObject, Long>>()
    val konumlar: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    @Volatile var istekSayisi = 0
    private val sunucu = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Telefon.taban'a verilecek köken. */
    val adres get() = "http://127.0.0.1:${sunucu.address.port}"

    init {
        sunucu.createContext("/api/mesajlar") { d -> cevap(d) { gelenler() } }
        sunucu.createContext("/api/konum") { d -> cevap(d) { konumlar += JSONObject(d.requestBody.reader().readText()); "{}" } }
        sunucu.start()
    }

    /** Mesajı kuyruğa koy; zaman (ms) verilirse ondan önce verilmez. */
    @Synchronized fun mesajEkle(id: Int, baslik: String, metin: String, yol: String, zaman: Long = 0) {
        kuyruk += JSONObject().put("id", id).put("baslik", baslik).put("metin", metin).put("yol", yol) to zaman
    }

    @Synchronized private fun gelenler(): String {
        val simdi = System.currentTimeMillis()
        val gelen = kuyruk.filter { it.second <= simdi }
        kuyruk -= gelen
        return JSONArray(gelen.map { it.first }).toString()
    }

    private fun cevap(d: HttpExchange, govde: () -> String) = d.use {
        istekSayisi++
        if (d.requestHeaders.getFirst("Cookie").isNullOrEmpty()) return d.sendResponseHeaders(401, -1)
        val b = govde().toByteArray()
        d.sendResponseHeaders(200, b.size.toLong())
        d.responseBody.write(b)
    }

    fun durdur() = sunucu.stop(0)
}
