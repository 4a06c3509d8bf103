package app.ixdelio.holding

import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BildirimlerTest : PortalTesti() {
    /** MesajKontrolu işini sistemin yapacağı gibi çalıştırır; bitmesini bekler. */
    private fun isiCalistir() {
        val is_ = Robolectric.buildService(MesajKontrolu::class.java).create().get()
        is_.onStartJob(null)
        bekle { shadowOf(is_).isJobFinished }
    }

    private fun bildirimler() = shadowOf(uyg.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun belirtecSayfayaUlasir() {
        val ekran = ac().get()
        val belirtec = ekran.kopru("bildirimBelirteci") as String
        println("Belirteç olayı: ${ekran.golge().lastEvaluatedJavascript}")
        assertTrue(belirtec.isNotEmpty())
        assertTrue(ekran.golge().lastEvaluatedJavascript.contains("'holdingBildirimBelirteci',{detail:${JSONObject.quote(belirtec)}}"))
    }

    @Test fun mesajKontrolu() {
        ac()
        val is_ = uyg.getSystemService(JobScheduler::class.java).getPendingJob(1)
        assertEquals(listOf(MesajKontrolu::class.java.name, 15 * 60 * 1000L, JobInfo.NETWORK_TYPE_ANY),
            listOf(is_.service.className, is_.intervalMillis, is_.networkType))

        Telefon.cerezKaydet(uyg, "oturum=abc")
        portal.mesajEkle(7, "Toplantı", "Saat 14:00", "/portal/toplanti")
        portal.mesajEkle(8, "Onay", "Talebiniz onaylandı", "/portal/talep/3")
        portal.mesajEkle(9, "Yarın", "Henüz değil", "/portal/yarin", System.currentTimeMillis() + 3_600_000)
        isiCalistir()

        val gelen = bildirimler().map {
            val niyet = shadowOf(it.contentIntent).savedIntent
            listOf(it.extras.getString("android.title"), niyet.component!!.className, niyet.getStringExtra("yol"))
        }
        println("Bildirimler: $gelen")
        val ekran = AnaEkran::class.java.name
        assertEquals(setOf(listOf("Toplantı", ekran, "/portal/toplanti"), listOf("Onay", ekran, "/portal/talep/3")), gelen.toSet())
    }

    @Test fun cerezYoksaIstekYokHatadaBildirimYok() {
        portal.mesajEkle(7, "Toplantı", "Saat 14:00", "/portal/toplanti")
        isiCalistir()
        assertEquals(0, portal.istekSayisi)

        Telefon.cerezKaydet(uyg, "oturum=abc")
        Telefon.taban = "http://127.0.0.1:1"
        isiCalistir()
        assertEquals(0, bildirimler().size)
    }
}
