package app.ixdelio.holding

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentProviderOperation
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray

/** Ekranın dışındaki telefon işleri: portal kökeni, oturum çerezi, portal isteği, rehber, mesaj kontrolü. */
object Telefon {
    /** Portalın kökeni; çalıştırmalar ve testler yerel bir yedek portala çevirebilir. */
    @Volatile var taban = "https://sistem.sirket.example"

    fun koken(): String = taban

    /** Uygulamanın "holding" tercihleri: oturum çerezi ve bildirim belirteci. */
    fun tercihler(c: Context) = c.getSharedPreferences("holding", Context.MODE_PRIVATE)

    /** Oturum çerezini arka plan işleri için sakla; null unutturur. */
    fun cerezKaydet(c: Context, cerez: String?) {
        tercihler(c).edit().apply { if (cerez == null) remove("cerez") else putString("cerez", cerez) }.apply()
    }

    /**
     * Portala saklı oturum çereziyle istek: gövde varsa JSON POST, yoksa GET.
     * 2xx cevabın gövdesini verir; çerez yoksa istek atılmaz, hata ya da başka cevapta null.
     */
    fun portalIstegi(c: Context, yol: String, govde: String? = null): String? {
        val cerez = tercihler(c).getString("cerez", null) ?: return null
        return try {
            val b = URL(koken() + yol).openConnection() as HttpURLConnection
            b.connectTimeout = 15_000; b.readTimeout = 15_000
            b.setRequestProperty("Cookie", cerez)
            if (govde != null) {
                b.requestMethod = "POST"
                b.doOutput = true
                b.setRequestProperty("Content-Type", "application/json")
                b.outputStream.use { it.write(govde.toByteArray()) }
            }
            if (b.responseCode in 200..299) b.inputStream.bufferedReader().use { it.readText() } else null
        } catch (_: Exception) { null }
    }

    /** Zamanlanmış mesajların kontrolünü 15 dakikada bir, herhangi bir ağ varken çalıştır. */
    fun mesajKontroluKur(c: Context) {
        c.getSystemService(JobScheduler::class.java).schedule(
            JobInfo.Builder(1, ComponentName(c, MesajKontrolu::class.java))
                .setPeriodic(15 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build(),
        )
    }

    /**
     * Kişileri rehbere yazar: numarası rehberde olan "vardi" sayılır, olmayan yeni kişi olarak
     * eklenir; telefonu olmayan atlanır. Sonuç: [eklenen, vardi].
     */
    fun rehbereYaz(c: Context, kisiler: JSONArray): IntArray {
        val sonuc = intArrayOf(0, 0)
        for (i in 0 until kisiler.length()) {
            val kisi = kisiler.getJSONObject(i)
            val tel = kisi.optString("telefon").ifBlank { null } ?: continue
            val ara = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(tel))
            if (c.contentResolver.query(ara, null, null, null, null)?.use { it.count > 0 } == true) {
                sonuc[1]++
                continue
            }
            val islemler = arrayListOf(
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build(),
            )
            fun veri(tur: String, vararg d: Pair<String, Any>) {
                islemler += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, tur)
                    .apply { d.forEach { withValue(it.first, it.second) } }.build()
            }
            veri(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to kisi.optString("ad"))
            veri(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to tel, Phone.TYPE to Phone.TYPE_MOBILE)
            kisi.optString("eposta").ifBlank { null }?.let { veri(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to it) }
            c.contentResolver.applyBatch(ContactsContract.AUTHORITY, islemler)
            sonuc[0]++
        }
        return sonuc
    }
}
