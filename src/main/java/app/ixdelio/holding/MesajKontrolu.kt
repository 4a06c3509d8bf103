package app.ixdelio.holding

import android.app.job.JobParameters
import android.app.job.JobService

import kotlin.concurrent.thread

import org.json.JSONArray

/** Zamanı gelen mesajları portaldan alıp her birini bildirim olarak gösteren dönemsel iş. */
class MesajKontrolu : JobService() {
    override fun onStartJob(p: JobParameters?): Boolean {
        thread {
            try {
                val mesajlar = JSONArray(Telefon.portalIstegi(this, "/api/mesajlar") ?: "[]")
                for (i in 0 until mesajlar.length()) {
                    val m = mesajlar.getJSONObject(i)
                    Bildirimler.goster(this, m.getInt("id"), m.optString("baslik"), m.optString("metin"), m.optString("yol"))
                }
            } catch (_: Exception) {
            }
            jobFinished(p, false)
        }
        return true
    }

    override fun onStopJob(p: JobParameters?) = true
}
