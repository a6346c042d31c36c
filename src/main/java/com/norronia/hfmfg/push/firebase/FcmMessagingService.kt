/*
 * Turns incoming push messages into system notifications and passes refreshed registration tokens
 * to the rest of the app. When a message arrives, its title and body are taken from the data map
 * or, if that map is empty, from the notification part. They are packed into a JSON "payload"
 * extra on an intent for MainActivity and wrapped in a PendingIntent that the notification opens
 * when tapped. New tokens are emitted on FcmEventBus.tokenRefreshFlow, where MainActivity's view
 * model can pick them up and hand them to the web page.
 */
package com.norronia.hfmfg.push.firebase

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.norronia.hfmfg.R
import com.norronia.hfmfg.view.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import events.FcmEventBus
import syvitec.cyrivia.utils.WLog
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

class FcmMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "NorroNiaFCMService"
    }

    @SuppressLint("CommitPrefEdits")
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val title = message.data["title"]
        val body = message.data["body"]
        WLog.i(TAG, "onMessageReceived : $title  $body")
        // The data map takes precedence over the notification part; a missing "title" or "body"
        // key becomes the text "null" through toString.
        if (message.data.isNotEmpty()) {
            WLog.d(TAG, "Message data payload: ${message.data}")
            showNotification(message.data["title"].toString(), message.data["body"].toString())
        } else if (message.notification != null) {
            WLog.d(
                TAG,
                "Massage notification payload : ${message.notification!!.title} ${message.notification!!.body}"
            )
            showNotification(
                message.notification!!.title.toString(),
                message.notification!!.body.toString()
            )
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        WLog.i(TAG, "NEW_TOKEN: $token")
        // emit is a suspend call and onNewToken is not, so it runs in the bus's own scope instead
        // of blocking the service thread.
        FcmEventBus.scope.launch {
            FcmEventBus.tokenRefreshFlow.emit(token)
        }
        logRegistrationToken(token)
    }

    private fun showNotification(
        title: String, description: String,
    ) {
        val intent = Intent(this, MainActivity::class.java)
        // With SINGLE_TOP, a tap while MainActivity is already on top goes to its onNewIntent
        // instead of creating a second instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // MainActivity reads this object back from the "payload" extra and passes it to the page's
        // FCMPlugin.onNotificationReceived.
        val resultJson = JSONObject()
        resultJson.put("title", title)
        resultJson.put("body", description)
        WLog.d(TAG, "resultJson: $resultJson ")
        intent.putExtra("payload", resultJson.toString())
        // Current time in milliseconds reduced modulo Int.MAX_VALUE, so the result fits in an Int
        // and is non-negative; two notifications in the same millisecond share an id and the later
        // one replaces the earlier.
        val notificationId: Int = (Date().time % Integer.MAX_VALUE).toInt()
        // The request code is the notification's id, so each notification keeps its own
        // PendingIntent and "payload" extra.
        val requestCode = notificationId
        // UPDATE_CURRENT swaps in the new extras if a matching PendingIntent already exists; from
        // Android 12 a mutability flag is mandatory, so IMMUTABLE is added there.
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        val pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flags)
        val channelId = "Norronia"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.icon_llt_app)
            .setContentTitle(title)
            .setContentText(description)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is registered on every notification; re-creating a channel with an existing
        // id does not reset its user settings.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                channelId,
                "푸드가이드",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Only logs the token; nothing is sent anywhere from here.
     */
    private fun logRegistrationToken(token: String) {
        WLog.d(TAG, "sendRegistrationTokenToServer($token)")
    }
}
