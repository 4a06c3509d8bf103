// Yer tutucu (stand-in): Google Play hizmetlerinin Task'ından yalnız uygulamanın çağırdığı
// addOnSuccessListener. Sonucu hazır gelir, dinleyiciye hemen verilir.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(sonuc: T)
}

class Task<T>(private val sonuc: T) {
    fun addOnSuccessListener(dinleyici: OnSuccessListener<in T>): Task<T> {
        dinleyici.onSuccess(sonuc)
        return this
    }
}
