package app.ixdelio.holding

import android.Manifest
import android.location.Location
import android.location.LocationManager

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KonumServisiTest : PortalTesti() {
    @Test fun takipKonumuPortalaGonderir() {
        izinVer(Manifest.permission.ACCESS_FINE_LOCATION)
        Telefon.cerezKaydet(uyg, "oturum=abc")
        val ekran = ac().get()
        ekran.kopru("konumTakibiBaslat")
        assertEquals(KonumServisi::class.java.name, shadowOf(uyg).nextStartedService.component!!.className)

        val servis = Robolectric.buildService(KonumServisi::class.java).create()
        val yonetici = shadowOf(uyg.getSystemService(LocationManager::class.java))
        yonetici.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.0082
            longitude = 28.9784
            accuracy = 12f
            time = 1_700_000_000_000
        })
        bekle { portal.konumlar.isNotEmpty() }
        println("Portala giden konum: ${portal.konumlar}")
        assertEquals("""{"enlem":41.0082,"boylam":28.9784,"dogruluk":12,"zaman":1700000000000}""", portal.konumlar.single().toString())

        ekran.kopru("konumTakibiDurdur")
        assertEquals(KonumServisi::class.java.name, shadowOf(uyg).nextStoppedService.component!!.className)
        servis.destroy()
        assertTrue(yonetici.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test fun izinYoksaServisYok() {
        ac().get().kopru("konumTakibiBaslat")
        assertNull(shadowOf(uyg).nextStartedService)
        assertEquals("Konum takibi için konum izni gerekli.", ShadowToast.getTextOfLatestToast())
    }
}
