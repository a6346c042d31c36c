// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging): Google's push
// service and the device's Play services can't be had here. getInstance().token is a real Play services
// Task, completed with a registration token this stand-in makes once and keeps for the process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val registrationToken: String = "stub-fcm-" + UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() {
            val source = TaskCompletionSource<String>()
            source.setResult(registrationToken)
            return source.task
        }

    companion object {
        private val messaging: FirebaseMessaging by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = messaging
    }
}
