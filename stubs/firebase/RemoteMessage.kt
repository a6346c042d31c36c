// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): Google's push
// service can't be had here. A push message with its data payload and its optional notification part.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
