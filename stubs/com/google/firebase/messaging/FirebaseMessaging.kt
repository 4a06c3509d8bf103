// Yer tutucu (stand-in): Firebase Cloud Messaging istemcisi. Gerçek istemci FCM sunucuları ve
// Google Play hizmetleri olmadan belirteç vermez; bu ikisi burada yok. Bu sınıf süreç başına
// bir kez rastgele bir UUID belirteç üretip onu verir.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

import java.util.UUID

class FirebaseMessaging private constructor() {
    private val belirtec = UUID.randomUUID().toString()

    val token: Task<String> get() = Task(belirtec)

    companion object {
        private val tek by lazy { FirebaseMessaging() }

        @JvmStatic fun getInstance(): FirebaseMessaging = tek
    }
}
