package app.ixdelio.holding

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView

import app.ixdelio.holding.yedek.PortalYedegi

import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val uyg: Application get() = RuntimeEnvironment.getApplication()

/** AnaEkran'ı telefon gibi, başlatıcı niyetiyle açar. */
fun ac(ekle: Intent.() -> Unit = {}) =
    Robolectric.buildActivity(AnaEkran::class.java, uyg.packageManager.getLaunchIntentForPackage(uyg.packageName)!!.apply(ekle)).setup()

fun AnaEkran.web() = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

fun AnaEkran.golge() = shadowOf(web())

/** Köprüyü sayfanın çağırdığı gibi, HoldingTelefon adıyla çağırır. */
fun AnaEkran.kopru(ad: String, vararg arg: String): Any? {
    val k = golge().getJavascriptInterface("HoldingTelefon")
    return k.javaClass.declaredMethods.first { it.name == ad }.apply { isAccessible = true }.invoke(k, *arg)
}

fun izinVer(vararg izin: String) = shadowOf(uyg).grantPermissions(*izin)

/** Koşul tutana dek (en çok 10 sn) ana döngüyü işletip bekler. */
fun bekle(kosul: () -> Boolean) {
    val son = System.nanoTime() + 10_000_000_000
    while (!kosul()) {
        check(System.nanoTime() < son) { "beklenen olmadı" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun istek(adres: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(adres)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Yedek portalı açıp Telefon.taban'ı ona çevirir; test bitince geri alır. */
open class PortalTesti {
    val portal = PortalYedegi()
    private val eskiTaban = Telefon.taban.also { Telefon.taban = portal.adres }

    @After fun kapat() {
        Telefon.taban = eskiTaban
        portal.durdur()
    }
}
