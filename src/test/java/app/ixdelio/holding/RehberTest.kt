package app.ixdelio.holding

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

import app.ixdelio.holding.yedek.RehberYedegi

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RehberTest {
    private val rehber = Robolectric.setupContentProvider(RehberYedegi::class.java, ContactsContract.AUTHORITY)
    private val izinler = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    /** Köprüden rehbereKaydet; sayfaya giden 'holding-rehber' olayının ayrıntısını döndürür. */
    private fun kaydet(ekran: AnaEkran, json: String): String {
        val onceki = ekran.golge().lastEvaluatedJavascript
        ekran.kopru("rehbereKaydet", json)
        bekle { ekran.golge().lastEvaluatedJavascript != onceki }
        return ekran.golge().lastEvaluatedJavascript.substringAfter("detail:").substringBefore("}") + "}"
    }

    @Test fun kisilerYazilir() {
        rehber.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            put(Phone.NUMBER, "+905550000001")
        })
        izinVer(*izinler)
        val olay = kaydet(ac().get(), """[{"ad": "Ayşe Yılmaz", "telefon": "+905551112233", "eposta": "ayse@sirket.example"},
            {"ad": "Mehmet Demir", "telefon": "+905554445566"}, {"ad": "Eski", "telefon": "+90 555 000 00 01"}, {"ad": "Numarasız"}]""")
        val satirlar = rehber.tablolar["data"]!!.drop(1).map { it.getAsString(Data.MIMETYPE) to it.getAsString(Data.DATA1) }
        println("Rehber: $olay $satirlar")
        assertEquals("{eklenen:2,vardi:1}", olay)
        assertEquals(listOf(StructuredName.CONTENT_ITEM_TYPE to "Ayşe Yılmaz", Phone.CONTENT_ITEM_TYPE to "+905551112233",
            Email.CONTENT_ITEM_TYPE to "ayse@sirket.example",
            StructuredName.CONTENT_ITEM_TYPE to "Mehmet Demir", Phone.CONTENT_ITEM_TYPE to "+905554445566"), satirlar)
        assertEquals(2, rehber.tablolar["raw_contacts"]!!.size)
    }

    @Test fun izinYoksaVeBozukJsondaHata() {
        // Açılıştaki bildirim izni isteği yanıtsız kalırsa Android ikinci isteği boş sonuçla düşürür.
        izinVer(Manifest.permission.POST_NOTIFICATIONS)
        val ekran = ac().get()
        ekran.kopru("rehbereKaydet", "[]")
        val istenen = shadowOf(ekran).lastRequestedPermission
        ekran.onRequestPermissionsResult(istenen.requestCode, istenen.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertTrue(ekran.golge().lastEvaluatedJavascript.contains("{eklenen:-2,vardi:0}"))

        izinVer(*izinler)
        assertEquals("{eklenen:-1,vardi:0}", kaydet(ekran, "[{bozuk"))
    }
}
