package app.ixdelio.holding

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnaEkranTest {
    private val portal = "https://sistem.sirket.example/portal"

    @Test fun baslangic() {
        val ekran = ac().get()
        println("Açılış: ${ekran.golge().lastLoadedUrl}, ${ekran.web().settings.userAgentString}")
        assertEquals(portal, ekran.golge().lastLoadedUrl)
        assertTrue(ekran.web().settings.userAgentString.endsWith(" HoldingApp/1.3.2"))
        assertEquals("1.3.2", ekran.kopru("surum"))
    }

    @Test fun baglantilar() {
        val ekran = ac().get()
        val istemci = ekran.golge().webViewClient
        assertFalse(istemci.shouldOverrideUrlLoading(ekran.web(), istek("$portal/a")))
        for ((adres, eylem) in listOf("https://baska.example/" to Intent.ACTION_VIEW, "tel:+905551112233" to Intent.ACTION_DIAL)) {
            assertTrue(istemci.shouldOverrideUrlLoading(ekran.web(), istek(adres)))
            val acilan = shadowOf(ekran).nextStartedActivity
            assertEquals(listOf(eylem, adres), listOf(acilan.action, acilan.dataString))
        }
    }

    @Test fun derinBaglanti() {
        val kontrol = ac { putExtra("yol", "/portal/x") }
        val golge = kontrol.get().golge()
        assertEquals("$portal/x", golge.lastLoadedUrl)
        kontrol.newIntent(Intent().putExtra("yol", "/portal/y"))
        assertEquals("$portal/y", golge.lastLoadedUrl)
        kontrol.newIntent(Intent().putExtra("yol", "portal/z"))
        assertEquals("$portal/y", golge.lastLoadedUrl)
    }

    @Test fun yabanciSayfadaKopruKapali() {
        izinVer(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val ekran = ac().get()
        ekran.golge().webViewClient.onPageStarted(ekran.web(), "https://baska.example/", null)
        assertEquals("", ekran.kopru("bildirimBelirteci"))
        ekran.kopru("konumTakibiBaslat")
        ekran.kopru("rehbereKaydet", "[]")
        assertNull(shadowOf(uyg).nextStartedService)
        assertNull(shadowOf(ekran).lastRequestedPermission)
    }

    @Test fun hataSayfasi() {
        val ekran = ac().get()
        ekran.golge().webViewClient.onReceivedError(ekran.web(), istek(portal), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "yok"
        })
        assertEquals("file:///android_asset/hata.html?u=" + Uri.encode(portal), ekran.golge().lastLoadedUrl)
    }

    @Test fun geri() {
        val ekran = ac().get()
        ekran.golge().pushEntryToHistory(portal)
        ekran.golge().pushEntryToHistory("$portal/a")
        ekran.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, ekran.golge().goBackInvocations)
        assertFalse(ekran.isFinishing)
        ekran.onBackPressedDispatcher.onBackPressed()
        assertTrue(ekran.isFinishing)
    }

    @Test @Suppress("DEPRECATION") fun dosyaYukleme() {
        izinVer(Manifest.permission.CAMERA)
        val ekran = ac().get()
        var gelen: List<Uri>? = null
        ekran.golge().webChromeClient.onShowFileChooser(ekran.web(), { gelen = it.toList() }, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        })
        val secici = shadowOf(ekran).nextStartedActivityForResult.intent
        val kamera = secici.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kamera.action)
        assertTrue(kamera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://app.ixdelio.holding.dosyalar/"))
        val secilen = Uri.parse("content://belgeler/1")
        shadowOf(ekran).receiveResult(secici, Activity.RESULT_OK, Intent().setData(secilen))
        assertEquals(listOf(secilen), gelen)
    }

    @Test fun kameraVeKonumIstekleri() {
        izinVer(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val krom = ac().get().golge().webChromeClient
        for ((koken, verilir) in listOf("https://sistem.sirket.example" to true, "https://baska.example" to false)) {
            var sonuc: Any? = null
            krom.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(koken)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(r: Array<String>) { sonuc = true }
                override fun deny() { sonuc = false }
            })
            assertEquals(verilir, sonuc)
            krom.onGeolocationPermissionsShowPrompt(koken) { _, izin, _ -> sonuc = izin }
            assertEquals(verilir, sonuc)
        }
    }

    @Test fun indirmeVeOturumCerezi() {
        val ekran = ac().get()
        CookieManager.getInstance().setCookie(portal, "oturum=abc")
        ekran.golge().downloadListener.onDownloadStart("$portal/b.pdf", "UA/1", null, "application/pdf", 10)
        val istek = shadowOf(ekran.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals(listOf("Cookie" to "oturum=abc", "User-Agent" to "UA/1"), shadowOf(istek).requestHeaders.map { it.first to it.second })

        val tercih = ekran.getSharedPreferences("holding", 0)
        ekran.golge().webViewClient.onPageFinished(ekran.web(), "https://baska.example/")
        assertFalse(tercih.contains("cerez"))
        ekran.golge().webViewClient.onPageFinished(ekran.web(), portal)
        assertEquals("oturum=abc", tercih.getString("cerez", null))
    }
}
