package app.ixdelio.holding

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat

import kotlin.concurrent.thread

import org.json.JSONObject

/** Ön planda çalışıp her konumu oturum çereziyle portala gönderen konum takibi servisi. */
class KonumServisi : Service(), LocationListenerCompat {

    override fun onBind(niyet: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Bildirimler.kanalKur(this, "konum", "Konum takibi")
        val bildirim = NotificationCompat.Builder(this, "konum")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Konum takibi açık")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, 2, bildirim, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // Hassas konum izni varsa GPS, yoksa ağ; dakikada bir.
        val saglayici = if (izinli(this, Manifest.permission.ACCESS_FINE_LOCATION)) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        try {
            getSystemService(LocationManager::class.java)
                .requestLocationUpdates(saglayici, 60_000L, 0f, this, Looper.getMainLooper())
        } catch (e: Exception) {
            stopSelf()
        }
    }

    override fun onLocationChanged(konum: Location) {
        val govde = JSONObject().put("enlem", konum.latitude).put("boylam", konum.longitude)
            .put("dogruluk", konum.accuracy.toDouble()).put("zaman", konum.time).toString()
        thread { Telefon.portalIstegi(this, "/api/konum", govde) }
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        private fun izinli(c: Context, izin: String) =
            ContextCompat.checkSelfPermission(c, izin) == PackageManager.PERMISSION_GRANTED

        /** Konum izni varsa servisi ön planda başlat; yoksa uyar. */
        fun baslat(c: Context) {
            if (!izinli(c, Manifest.permission.ACCESS_FINE_LOCATION) && !izinli(c, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(c, "Konum takibi için konum izni gerekli.", Toast.LENGTH_LONG).show()
                return
            }
            ContextCompat.startForegroundService(c, Intent(c, KonumServisi::class.java))
        }

        fun durdur(c: Context) {
            c.stopService(Intent(c, KonumServisi::class.java))
        }
    }
}
