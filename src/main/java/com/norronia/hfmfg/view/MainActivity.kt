/*
 * Hosts a WebView inside a Compose screen and bridges push messaging into the web page.
 * BaseMatrixActivity callbacks move the view model's app state from Ready (web view delivered) to
 * Loaded (page load started). That state decides whether the web view, the loading screen and the
 * error dialog are drawn. The FCM token is fetched and saved in AppConfig, and refreshed tokens
 * from the view model are pushed to the page through FCMPlugin.onTokenRefreshReceived.
 * Notification payloads arrive either on the launching intent, read when dataFlowFlag turns true,
 * or through onNewIntent. Both paths call FCMPlugin.onNotificationReceived and then remove the
 * extra so it is not delivered twice.
 */
package com.norronia.hfmfg.view

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.firebase.messaging.FirebaseMessaging
import config.AppConfig
import databinding.ActivityMainBinding
import app.dialog.Dialogs
import events.FcmEventBus
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.utils.WLog
import matrix.AppState
import matrix.BaseMatrixActivity
import notification.NotificationPermission
import org.json.JSONException
import org.json.JSONObject
import permission.PermissionUtils
import state.DialogState
import app.ui.MainUi
import viewmodel.MainViewModel
import web.MyWebChromeClient
import web.MyWebViewClient

class MainActivity : BaseMatrixActivity() {

    companion object {
        private const val TAG = "NorroNiaFCMService"
        private const val PERMISSION_REQUEST_CODE = 1000
    }

    /**
     * Null until onWebViewReady runs; scripts evaluated before then are dropped.
     */
    var webView: WebView? = null
        private set
    private lateinit var binding: ActivityMainBinding
    val viewModel: MainViewModel by viewModels()

    override fun onPermissionsChecked() {

    }
    override fun onWebViewReady(tag: String, view: WebView?) {
        // The callback may arrive off the main thread, and WebView may only be touched on the UI
        // thread; the state becomes Ready even when view is null.
        runOnUiThread {
            webView = view
            if (view != null) {
                view.webViewClient = MyWebViewClient(view)
                view.setWebChromeClient(MyWebChromeClient(view))
                view.setNetworkAvailable(true)

                // JavaScript  use
                val webSettings = view.getSettings()
                webSettings.setJavaScriptEnabled(true)
                webSettings.setDomStorageEnabled(true)
                // A fixed 100% zoom keeps page text from scaling with the system font size.
                webSettings.setTextZoom(100)
            }
            viewModel.setAppState(AppState.Ready)
        }
    }

    override fun onLoadStarted() {
        // Loaded is the state that removes the loading screen.
        viewModel.setAppState(AppState.Loaded)
    }

    override fun showError(tag: String, error: MatrixError) {
        val errorMessage = error.errorMessage
        val errorReason = error.errorReason
        // For example, message "Timeout", a null reason, tag "web" and code 5 give
        // "Timeout\nReason =  (web - 5)".
        val errorText: String = errorMessage + "\n" +
                "Reason = " + (errorReason ?: "") +
                " (" + tag + " - " + error.errorCode + ")"
        viewModel.updateDialogState(
            true, DialogState(
                "Error",
                errorText,
                getString(android.R.string.ok),
                "",
                {
                    // Confirming the error closes this activity and every activity below it in the
                    // task.
                    finishAffinity()
                },
                {},
            )
        )

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.composeView.setContent {
            Scaffold(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                val modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(it)
                Box(modifier = modifier) {
                    // In Ready the web view and the loading screen are both drawn, with the
                    // loading screen on top, until Loaded removes it.
                    if (viewModel.getAppState() !is AppState.Idle) {
                        MainUi.MatrixWebView(webView = webView)
                    }
                    if (viewModel.getAppState() !is AppState.Loaded) {
                        MainUi.LoadingScreen()
                    }
                    if (viewModel.isDialogVisible)
                        Dialogs.CommonDialog()
                }
            }
        }
        // Bridge setup comes first because its onWebViewReady callback provides the web view that
        // the later script calls need.
        initWebView()
        addPermission()
        fetchFcmToken()
        observeNotificationIntent()
        observeTokenRefresh()
    }

    private fun initWebView() {
        initBridge()
    }

    /**
     * Silently does nothing while webView is null.
     */
    private fun evaluateScript(script: String) {
        runOnUiThread {
            webView?.evaluateJavascript(script, null)
        }
    }

    // Only a well-formed JSON object from the intent is handed to the page
    private fun toJsonLiteral(payload: String): String? {
        // Parsing and re-serialising means only text that is a JSON object ever reaches the
        // script; arrays or malformed text throw and yield null.
        return try {
            JSONObject(payload).toString()
        } catch (e: JSONException) {
            null
        }
    }

    private fun observeTokenRefresh() {
        viewModel.observeTokenRefresh { fcmToken ->
            val script = "javascript: FCMPlugin.onTokenRefreshReceived('$fcmToken');"
            WLog.d(TAG, "notifyOfTokenRefresh $script")
            evaluateScript(script)
        }
    }

    private fun fetchFcmToken() {
        NotificationPermission.checkAndRequestNotificationPermission(this)
        // The token arrives asynchronously; on failure only a warning is logged and the previously
        // saved token stays as it was.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                WLog.w(TAG, "Fetching FCM registration token failed ${task.exception}")
                return@addOnCompleteListener
            }
            val token: String? = task.result
            AppConfig.Push.saveToken(token!!)
            WLog.d(TAG, "FCM Registration token: $token")
        }
    }

    private fun addPermission() {
        // The permission results come back in onRequestPermissionsResult, matched by
        // PERMISSION_REQUEST_CODE.
        PermissionUtils.checkAndRequestPermissions(this, AppConfig.getRequiredPermissions(), PERMISSION_REQUEST_CODE) {
            WLog.d("+++++ checkPermissions onAllPermissionGranted.")
        }
    }

    private fun observeNotificationIntent() {
        // Reads from the activity's current intent, which onNewIntent does not replace, so this
        // path handles the payload the activity was launched with.
        viewModel.dataFlowFlag.observe(this) {
            if (it) {
                val data = intent.getStringExtra("payload")
                WLog.d(TAG, "notifyOfMessage 전달 값 $data")
                data?.let {
                    val json = toJsonLiteral(data)
                    if (json != null) {
                        val script = "javascript: FCMPlugin.onNotificationReceived($json);"
                        WLog.d(TAG, "notifyOfMessage $script")
                        evaluateScript(script)
                    }
                    // Removed even when parsing failed, so a later true value of the flag does not
                    // resend or retry the same payload.
                    intent.removeExtra("payload")
                }
            }
        }
    }


    /**
     * Taps on notifications while the activity is on top arrive here because of SINGLE_TOP.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val data = intent?.getStringExtra("payload")
        data?.let {
            val json = toJsonLiteral(data)
            if (json != null) {
                val script = "FCMPlugin.onNotificationReceived($json);"
                val scriptWithJavascript = "javascript: $script"
                evaluateScript(scriptWithJavascript)
                WLog.d(TAG, "onNewIntent $scriptWithJavascript")
            }
            intent?.removeExtra("payload")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both bus calls run on every destroy, including configuration changes.
        webView?.destroy()
        FcmEventBus.clear()
        FcmEventBus.cancel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            PermissionUtils.handlePermissionsResult(
                permissions,
                grantResults,
                onAllPermissionsGranted = {
                    fetchFcmToken()
                },
                onPermissionsDenied = { deniedPermissions ->
                    deniedPermissions.forEach { permission ->
                        WLog.e("DeniedPermissions: $permission")
                    }
                }
            )
        }
    }
}
