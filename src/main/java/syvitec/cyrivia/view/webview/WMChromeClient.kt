/*
 * Chrome client that turns web file-input requests into one of four actions: audio recording,
 * camera capture, an audio content picker, or the gallery chooser. Recording and camera first
 * check the runtime permission and may show a rationale dialog. The WebView's result callback is
 * stored in CyriViaData so a later result path can complete it; the cancel paths here complete it
 * with null and clear it. It also logs page console output and drives an optional progress bar.
 */
package syvitec.cyrivia.view.webview

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import syvitec.cyrivia.CyriVia
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.config.MatrixLocalConst.Intent.Code
import syvitec.cyrivia.config.MatrixLocalConst.PermissionCode
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.view.core.engine.SystemWebChromeClient
import syvitec.cyrivia.view.core.engine.SystemWebViewEngine

open class WMChromeClient : SystemWebChromeClient {

    /**
     * Matrix instance, resolved lazily on first use.
     */
    private val matrixLazy: CyriVia by lazy { CyriViaData.cyriVia!! }

    /**
     * The first call needs CyriViaData.cyriVia to be set, or the lazy initializer throws.
     */
    private fun getMatrix(): CyriVia = matrixLazy

    companion object
    /**
     * This is an instance field, not part of the empty companion, and only the three-argument
     * constructor sets it.
     */
    private var progressBar: ProgressBar? = null

    /**
     * Resolves the engine for this WebView through the shared instance, so CyriViaData.cyriVia
     * must already be non-null.
     */
    constructor(webView: WebView) : this(CyriViaData.cyriVia!!.matrixWebViewUseCase.findEngine(webView))

    constructor(engine: SystemWebViewEngine) : super(engine)

    constructor(engine: SystemWebViewEngine, progressbar: ProgressBar?) : super(engine) {
        progressBar = progressbar
    }

    // for file upload
    override fun onShowFileChooser(
        webView: WebView?,
        filePathsCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean {

        // The callback is stored before branching, so it stays reachable while permission requests
        // or activities are pending.
        CyriViaData.webViewFilePathsCallback = filePathsCallback

        val acceptTypes = fileChooserParams.acceptTypes
        var isAudio = false
        acceptTypes?.let { array ->
            isAudio = ArrayList<String>().apply {
                array.forEach {
                    if (it.contains("audio"))
                        add(it)
                }
            }.isNotEmpty()
        }

        val captureEnabled = fileChooserParams.isCaptureEnabled
        if (captureEnabled) {
            if (isAudio) {
                // Both capture paths need a non-null webView, because its context and id are used.
                handleAudioCapture(webView!!, filePathsCallback)
            } else {
                handleCameraCapture(webView!!, filePathsCallback)
            }
        } else {
            if (isAudio) {
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "audio/*" // mime type
                }.let { intent ->
                    getMatrix().startActivityForResult(intent, Code.FILE_CHOOSER_RECORDER, webView!!.id)
                }
            } else {
                openGalleryChooser(fileChooserParams, webView!!.id)
            }
        }
        // Returning true tells WebView the app will deliver the result through filePathsCallback.
        return true
    }

    private fun openGalleryChooser(fileChooserParams: FileChooserParams?, webViewId: Int) {
        // Null params or any mode other than MODE_OPEN_MULTIPLE give single selection.
        val isMultipleSelect: Boolean =
            fileChooserParams != null && fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        getMatrix().openGalleryDefaultChooser(fileChooserParams, isMultipleSelect, webViewId)
    }

    private fun handleAudioCapture(view: WebView, filePathsCallback: ValueCallback<Array<Uri>>?) {
        val context = view.context
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // This cast requires the WebView's context to be an AppCompatActivity, or it throws
            // ClassCastException.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    (context as AppCompatActivity), Manifest.permission.RECORD_AUDIO
                )
            ) {
                // show message
                MaterialAlertDialogBuilder(context).setTitle("").setMessage(
                    CommonUtils.getResourceID(
                        "webview_camera_permission", "string"
                    )
                ).setPositiveButton(android.R.string.ok) { dialog, which ->
                    onRecordAudioConfirm(dialog, which)
                }.setNegativeButton(android.R.string.cancel) { dialog, which ->
                    onRecordAudioCancel(filePathsCallback, dialog, which)
                }.setCancelable(false).show()
                    .getButton(AlertDialog.BUTTON_NEGATIVE).clearFocus()
            } else {
                // request the permission.
                getMatrix().requestPermissions(
                    PermissionCode.WEBVIEW_RECORDER,
                    arrayOf(Manifest.permission.RECORD_AUDIO)
                )
            }
        } else {
            // Permission is already granted, so the recorder is opened for this WebView's id.
            getMatrix().openRecorder(view.id)
        }
    }

    private fun onRecordAudioConfirm(dialog: DialogInterface, which: Int) {
        // request the microphone permission.
        getMatrix().requestPermissions(
            PermissionCode.WEBVIEW_RECORDER,
            arrayOf(Manifest.permission.RECORD_AUDIO)
        )
    }

    private fun onRecordAudioCancel(
        filePathsCallback: ValueCallback<Array<Uri>>?, dialog: DialogInterface, which: Int
    ) {
        // Passing null tells WebView the selection was cancelled, and clearing the stored callback
        // keeps a later result from reusing it.
        filePathsCallback?.onReceiveValue(null)
        CyriViaData.webViewFilePathsCallback = null
    }

    private fun handleCameraCapture(view: WebView, filePathsCallback: ValueCallback<Array<Uri>>?) {

        val context: Context = view.context

        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The rationale is shown only when the system reports the user has declined before.
            // Otherwise the permission is requested directly and the callback stays stored.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    (context as AppCompatActivity), Manifest.permission.CAMERA
                )
            ) {
                // show message
                MaterialAlertDialogBuilder(context).setTitle("").setMessage(
                    CommonUtils.getResourceID("webview_camera_permission", "string")
                )
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        onCameraConfirm(dialog, which)
                    }.setNegativeButton(android.R.string.cancel) { dialog, which ->
                        onCameraCancel(filePathsCallback, dialog, which)
                    }.setCancelable(false).show().getButton(AlertDialog.BUTTON_NEGATIVE)
                    .clearFocus()
            } else {
                // request the camera permission.
                getMatrix().requestPermissions(
                    PermissionCode.WEBVIEW_CAMERA,
                    arrayOf(Manifest.permission.CAMERA)
                )
            }
        } else {
            // Permission is already granted, so the camera is opened for this WebView's id.
            getMatrix().openCamera(view.id)
        }

    }

    private fun onCameraConfirm(dialog: DialogInterface, which: Int) {
        // request the camera permission.
        getMatrix().requestPermissions(
            PermissionCode.WEBVIEW_CAMERA,
            arrayOf(Manifest.permission.CAMERA)
        )
    }

    private fun onCameraCancel(
        filePathsCallback: ValueCallback<Array<Uri>>?, dialog: DialogInterface, which: Int
    ) {
        filePathsCallback?.onReceiveValue(null)
        CyriViaData.webViewFilePathsCallback = null
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        WLog.d(
            "CyriViaWebView",
            "${consoleMessage.message()}, source: ${consoleMessage.sourceId()} (${consoleMessage.lineNumber()} line)"
        )
        // Returning true marks the message handled, so WebView does not log it again. Example
        // output: "msg, source: app.js (12 line)".
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (progressBar != null) {
            // A value such as 40 shows the bar at 40, while 100 only hides it without updating the
            // progress value.
            if (newProgress != 100) {
                progressBar!!.visibility = View.VISIBLE
                progressBar!!.progress = newProgress
            } else {
                progressBar!!.visibility = View.GONE
            }
        }
    }
}
