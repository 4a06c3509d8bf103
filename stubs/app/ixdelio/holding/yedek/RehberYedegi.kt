// Yer tutucu (stand-in): telefonun rehber sağlayıcısı (com.android.contacts) bu makinede yok.
// Eklenen raw_contacts ve data satırlarını bellekte tutar, phone_lookup ile numara arar.
package app.ixdelio.holding.yedek

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data

class RehberYedegi : ContentProvider() {
    /** Eklenen satırlar, tabloya göre (raw_contacts, data); _id'leri sıralarıdır. */
    val tablolar = mutableMapOf<String, MutableList<ContentValues>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, degerler: ContentValues?): Uri {
        val satirlar = tablolar.getOrPut(uri.pathSegments[0]) { mutableListOf() }
        satirlar += ContentValues(degerler)
        return ContentUris.withAppendedId(uri, satirlar.size.toLong())
    }

    /** phone_lookup/<numara>: o numaradaki kişilerin _id'leri. */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("_id")).apply {
            val numara = rakamlar(uri.lastPathSegment)
            tablolar["data"].orEmpty()
                .filter { it.getAsString(Data.MIMETYPE) == Phone.CONTENT_ITEM_TYPE && rakamlar(it.getAsString(Phone.NUMBER)) == numara }
                .forEach { addRow(arrayOf(it.get(Data.RAW_CONTACT_ID))) }
        }

    private fun rakamlar(numara: String?) = numara.orEmpty().filter { it.isDigit() || it == '+' }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, d: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
