/*
 * Exposes three web actions through one plugin: file picking, image picking and file download.
 * execute parses the JSON arguments with Gson into the nested data classes and dispatches them.
 * The pickers start a document picker whose result returns later through onActivityResult, matched
 * by request code. Downloads run as coroutines that may show an ongoing notification keyed by a
 * per-download id. Every answer, even an asynchronous one, goes to the callbackContext stored by
 * the latest execute call, and initialize must run first so that notificationManager is set.
 */
package cyrivia.plugin.contents

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import app.plugin.error.PluginException
import syvitec.cyrivia.base.plugin.CyriViaPlugin
import syvitec.cyrivia.utils.launchSafety
import syvitec.cyrivia.view.core.CallbackContext
import syvitec.cyrivia.view.core.CallbackStatus
import syvitec.cyrivia.view.core.CoreInterface
import syvitec.cyrivia.view.core.CoreWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import app.media.ImageUtils
import app.contents.retrofit.ContentsRetrofitModule
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * Picker results and download outcomes all come back on background coroutines and are reported
 * through the shared callbackContext, so overlapping calls answer to whichever context execute
 * stored most recently.
 */
@SuppressLint("CheckResult")
class ContentsPlugin : CyriViaPlugin() {
    /**
     * Replaced on each execute call; when it is null, success and error reports are silently
     * dropped because every use goes through a safe call.
     */
    internal var callbackContext: CallbackContext? = null
    // 0: picked images are returned as Base64, otherwise as content URIs
    private var pickerType: Int = 0
    /**
     * Stays null if initialize had no activity; every notification call uses a safe call, so
     * notifications then simply do not appear.
     */
    internal var notificationManager: NotificationManager? = null
    /**
     * Incremented once per download before use, so the first download gets id 1 and each later one
     * a new id.
     */
    private var notificationId = 0

    /**
     * Built on first use from engineOptions, so engineOptions must be ready before the first POST
     * download or before the companion accessor is called.
     */
    private val retrofitModule by lazy { ContentsRetrofitModule(engineOptions) }

    companion object {
        val TAG: String = ContentsPlugin::class.java.simpleName

        /**
         * Internal accessor that lets other code in the module reach the private lazy module.
         */
        internal fun retrofitModuleOf(plugin: ContentsPlugin) = plugin.retrofitModule

        /**
         * Internal wrapper that exposes the plugin's getResourceID to code in the same module.
         */
        internal fun resourceId(plugin: ContentsPlugin, id: String, type: String) = plugin.getResourceID(id, type)

        /**
         * Companion form of the instance method: it cancels the notification only when cancel is
         * true, then reports the exception.
         */
        internal fun dismissAndHandleException(plugin: ContentsPlugin, cancel: Boolean, notifyId: Int, e: PluginException) =
            plugin.dismissAndHandleException(cancel, notifyId, e)
    }

    override fun initialize(ci: CoreInterface?, view: CoreWebView?) {
        super.initialize(ci, view)
        // The null check makes repeated initialize calls keep the first manager; a missing
        // activity leaves the field null.
        if (notificationManager == null) {
            notificationManager = (ci?.activity?.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager?
        }
    }

    /**
     * A PluginException reports its own status and message; any other throwable is printed and
     * reported as UNKNOWN with its toString text.
     */
    private fun handleException(e: Throwable) {
        if(e is PluginException){
            callbackContext?.error(e.resolveStatusModel(), e.resolveMessage())
        }else {
            e.printStackTrace()
            callbackContext?.error(CallbackStatus.UNKNOWN, e.toString())
        }
    }

    /**
     * The cancel flag is the download's progress setting, because a notification exists only when
     * progress was requested.
     */
    internal fun dismissAndHandleException(cancel: Boolean, notifyId: Int, e: PluginException){
        cancelNotification(cancel, notifyId)
        handleException(e)
    }

    private fun cancelNotification(cancel: Boolean, notifyId: Int){
        if(cancel) notificationManager?.cancel(notifyId)
    }

    /**
     * Unlike dismissAndHandleException, this always cancels the id; when no notification was
     * posted, the cancel has nothing to remove.
     */
    internal fun cancelAndHandleException(notifyId: Int, e: PluginException){
        notificationManager?.cancel(notifyId)
        handleException(e)
    }

    /**
     * Handles the image picker result using pickerType as set by the last openImagePicker call: 0
     * answers with Base64 text from ImageUtils, other values with the URIs themselves.
     */
    private suspend fun defaultPhotoPickerResult(intent: Intent) {
        // A result in intent.data is answered as an object with the key "image".
        intent.data?.let { documentUri ->
            if (pickerType != 0) {
                callbackContext?.success(JSONObject().put("image", documentUri))
            } else {
                val base64 = ImageUtils.makeBase64FromFileUri(pluginActivity, documentUri)
                callbackContext?.success(JSONObject().put("image", base64))
            }
        }

        // With no clipData the method stops here; otherwise every clip item becomes one element of
        // a JSON array answered as a whole, for example three picked images give a three-element
        // array.
        val documentData = intent.clipData ?: return
        val images = JSONArray()
        for (i in 0 until documentData.itemCount) {
            if (pickerType == 0) {
                images.put(ImageUtils.makeBase64FromFileUri(pluginActivity, documentData.getItemAt(i).uri))
            } else {
                images.put(documentData.getItemAt(i).uri)
            }
        }
        callbackContext?.success(images)
    }

    /**
     * Runs on the IO dispatcher and turns a Retrofit response into a callback: success reports the
     * requested url and fileName, and failure reports UNKNOWN with the HTTP status message.
     */
    private suspend fun fileDownloadResult(
        requestUrl: String,
        response: Response<ResponseBody>,
        fileDownload: FileDownload,
        channelSequence: Int
    ) {
        return withContext(Dispatchers.IO) {
            // Success needs both a 2xx status and a body; a 2xx status with a null body is treated
            // as a failure.
            if (response.isSuccessful && response.body() != null) {
                if (fileDownload.progress) notificationManager?.cancel(channelSequence)
                callbackContext?.success(JSONObject().put("url", requestUrl).put("fileName", fileDownload.fileName))
            } else {
                dismissAndHandleException(
                    fileDownload.progress,
                    channelSequence,
                    PluginException(CallbackStatus.UNKNOWN, reason = response.message())
                )
            }
        }
    }

    /**
     * Starts a GET download in cyriviaScope; any exception from the block goes to handleException.
     * The id is copied into channelSequence so that later downloads bumping notificationId do not
     * change which notification this one updates or cancels.
     */
    private fun fileGetDownload(fileDownload: FileDownload): Job {
        return launchSafety(cyriviaScope, block = {
            notificationId += 1
            val channelSequence = notificationId

            if (fileDownload.progress) {
                // The GET notification shows a determinate bar starting at 0 of 100, while the
                // POST variant shows none.
                val builder = NotificationCompat.Builder(pluginActivity)
                builder.setOngoing(true)
                builder.setOnlyAlertOnce(true)
                builder.setAutoCancel(true)
                builder.setContentTitle(pluginActivity.resources.getString(getResourceID("action_download", "string")))
                builder.setContentText(fileDownload.fileName)
                builder.setSmallIcon(getResourceID("misc_download", "drawable"))
                builder.setProgress(100, 0, false)

                // The channel is registered before notify so the notification has a channel to
                // post to on Android 8 and later.
                val channel = NotificationChannel("fileDownloadChannel", "File Download", NotificationManager.IMPORTANCE_LOW)
                channel.enableVibration(false)
                channel.enableLights(false)
                notificationManager?.createNotificationChannel(channel)

                builder.setChannelId("fileDownloadChannel")
                notificationManager?.notify(channelSequence, builder.build())
            }

            val parameters = HashMap<String, String>()

            // Relative URLs are resolved against the engine's server URL
            val url = fileDownload.url?.let {
                // Any value starting with "http", including "https", is used as is; for a path
                // such as "/files/a.pdf" the leading slash is dropped and the rest is appended,
                // giving realServerUrl + "files/a.pdf".
                when (it.startsWith("http")) {
                    true -> fileDownload.url
                    false -> engineOptions.realServerUrl + it.removePrefix("/")
                }
            } ?: (engineOptions.realServerUrl + fileDownload.url)

            launch(Dispatchers.IO) {
                // The answer reports the resolved url without its query (the path of a relative one).
                fileGetDownloadCoroutine(url, fileDownload, this@ContentsPlugin, parameters, channelSequence)
            }
        }) { handleException(it) }
    }

    /**
     * Runs the whole POST download, notification setup included, on the IO dispatcher and collects
     * the Retrofit flow with FilePostDownloadCollector.
     */
    private fun filePostDownload(fileDownload: FileDownload): Job {
        // Unlike the GET path, this one starts on the IO dispatcher, so the notification is built
        // off the main thread.
        return launchSafety(cyriviaScope, Dispatchers.IO, {
            notificationId += 1
            val channelSequence = notificationId

            if (fileDownload.progress) {
                val builder = NotificationCompat.Builder(pluginActivity)
                builder.setOngoing(true)
                builder.setOnlyAlertOnce(true)
                builder.setAutoCancel(true)
                builder.setContentTitle(pluginActivity.resources.getString(getResourceID("action_download", "string")))
                builder.setContentText(fileDownload.fileName)
                builder.setSmallIcon(getResourceID("misc_download", "drawable"))

                val channel = NotificationChannel("fileDownloadChannel", "File Download", NotificationManager.IMPORTANCE_LOW)
                channel.enableVibration(false)
                channel.enableLights(false)
                notificationManager?.createNotificationChannel(channel)

                builder.setChannelId("fileDownloadChannel")
                notificationManager?.notify(channelSequence, builder.build())
            }

            // execute only calls this after a non-null url check and a non-null fileName check;
            // the leading slash is removed, and the JsonElement payload is sent as its JSON text.
            retrofitModule.fileDownloadPost(fileDownload.url!!.removePrefix("/"), fileDownload.data.toString())
                .catch {
                    cancelAndHandleException(channelSequence, PluginException(CallbackStatus.UNKNOWN, reason = it.toString()))
                }
                .onCompletion { cause ->
                    if (cause != null) notificationManager?.cancel(channelSequence)
                }
                .collect(FilePostDownloadCollector(this@ContentsPlugin, fileDownload, channelSequence))
        }, { handleException(it) })
    }

    /**
     * Filled by Gson, which does not apply Kotlin constructor rules here, so missing booleans come
     * out false and missing references come out null even for data.
     */
    data class FileDownload(
        @SerializedName("url") var url: String?,
        @SerializedName("location") var location: String?,
        @SerializedName("progress") var progress: Boolean,
        @SerializedName("open") var open: Boolean,
        @SerializedName("notify") var notify: Boolean,
        @SerializedName("requestType") var requestType: String?,
        @SerializedName("data") var data: JsonElement,
        @SerializedName("dataType") var dataType: String?,
        @SerializedName("fileName") var fileName: String?
    ) {
        /**
         * These is-prefixed getters just return the plain boolean fields.
         */
        val isProgress get() = progress
        val isOpen get() = open
        val isNotify get() = notify
    }

    /**
     * Because every parameter has a default, Kotlin adds a no-argument constructor, so Gson keeps
     * these defaults for absent keys; only multiselect is read by openFilePicker.
     */
    data class FilePicker(
        @SerializedName("multiselect") val multiselect: Boolean = false,
        @SerializedName("extension") val extension: String = "",
        @SerializedName("start") val start: String? = "",
        @SerializedName("maxcount") val maxcount: Int = -1
    )

    /**
     * Without defaults, absent keys end up as false, 0 or null through Gson, whatever the declared
     * types are.
     */
    data class ImagePicker(
        @SerializedName("multiselect") var multiselect: Boolean,
        @SerializedName("maxcount") var maxcount: Int,
        @SerializedName("camera") var camera: Boolean,
        @SerializedName("cameraOptions") var cameraOption: String,
        @SerializedName("type") var type: Int?,
        @SerializedName("galleryFolder") var galleryFolder: Int?
    )

    /**
     * galleryFolder is matched against these ordinals (0 DCIM, 1 PICTURES, 2 DOWNLOADS), so
     * reordering the entries changes which folder a given number opens.
     */
    enum class ImageFolder{
        DCIM, PICTURES, DOWNLOADS
    }

    /**
     * A null filePicker is allowed and means a single selection; request code 40001 must match the
     * branch in onActivityResult.
     */
    private fun openFilePicker(filePicker: FilePicker?) {
        try{
            // Points the picker at the Documents folder of primary external storage through the
            // EXTRA_INITIAL_URI extra.
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + Environment.DIRECTORY_DOCUMENTS)
            val multiSelect = filePicker?.multiselect ?: false
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)

            intent.type = "*/*"
            // Assigning flags replaces any flags the intent already had.
            intent.flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION

            if(multiSelect) {
                intent.action = "android.intent.action.MULTIPLE_PICK"
            }

            // The fallback check runs after the multi-select swap, so if no app handles
            // MULTIPLE_PICK the action becomes ACTION_GET_CONTENT.
            if (intent.resolveActivity(pluginActivity.packageManager) == null) {
                intent.action = Intent.ACTION_GET_CONTENT
            }

            // EXTRA_ALLOW_MULTIPLE is set whichever action was chosen, so a picker using
            // GET_CONTENT still receives the multi-select request.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)

            cyriviaCore.startActivityForResult(this, intent, 40001)
        }catch (e: Exception){
            // The wrapped exception is rethrown out of execute rather than sent to the callback.
            throw PluginException(CallbackStatus.UNKNOWN, reason = e.toString())
        }
    }

    private fun openImagePicker(imagePicker: ImagePicker) {
        try{
            // Must be set before the picker opens, because defaultPhotoPickerResult reads it when
            // the result arrives; a later imagePick call overwrites it.
            pickerType = imagePicker.type ?: 0

            // A missing or out-of-range folder number falls through to DCIM, so 5 opens DCIM as
            // well.
            val folder = imagePicker.galleryFolder ?: ImageFolder.DCIM.ordinal

            val dirFolder = if(folder == ImageFolder.PICTURES.ordinal){
                Environment.DIRECTORY_PICTURES
            } else if (folder == ImageFolder.DOWNLOADS.ordinal){
                Environment.DIRECTORY_DOWNLOADS
            } else {
                Environment.DIRECTORY_DCIM
            }

            val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:${dirFolder}")
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)

            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            intent.flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION

            if(imagePicker.multiselect) {
                intent.action = "android.intent.action.MULTIPLE_PICK"
            }

            if (intent.resolveActivity(pluginActivity.packageManager) == null) {
                intent.action = Intent.ACTION_GET_CONTENT
            }

            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, imagePicker.multiselect)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)

            // Request code 40011 routes the result to defaultPhotoPickerResult; the camera,
            // cameraOption and maxcount fields are not read.
            cyriviaCore.startActivityForResult(this, intent, 40011)
        }catch (e: Exception) {
            throw PluginException(CallbackStatus.UNKNOWN, reason = e.toString())
        }
    }

    /**
     * Always returns true, even for an unknown action, which then gets no callback at all.
     */
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        this.callbackContext = callbackContext

            when(action){
                "filePick" -> {
                    // runCatching wraps only the parse, so an exception thrown by openFilePicker
                    // escapes execute instead of being reported as a parse failure.
                    val res = runCatching {
                        Gson().fromJson(rawArgs, FilePicker::class.java)
                    }

                    if(res.isSuccess) {
                        val fp = res.getOrThrow()
                        openFilePicker(fp)
                    }

                    res.exceptionOrNull()?.let {
                        val reason = "${CallbackStatus.JSON_PARSING_FAILED.errorMsg} (Reason = ${it.localizedMessage}"
                        handleException(PluginException(CallbackStatus.JSON_PARSING_FAILED, reason = reason))
                    }
                }
                "imagePick" -> {
                    val res = runCatching {
                        // Gson returns null for empty input; the !! turns that into an exception
                        // reported as JSON_PARSING_FAILED, whereas filePick passes the null on.
                        Gson().fromJson(rawArgs, ImagePicker::class.java)!!
                    }

                    if(res.isSuccess) {
                        val fp = res.getOrThrow()
                        openImagePicker(fp)
                    }

                    res.exceptionOrNull()?.let {
                        val reason = "${CallbackStatus.JSON_PARSING_FAILED.errorMsg} (Reason = ${it.localizedMessage}"
                        handleException(PluginException(CallbackStatus.JSON_PARSING_FAILED, reason = reason))
                    }
                }
                "fileDownload" -> {
                    val res = runCatching {
                        Gson().fromJson(rawArgs, FileDownload::class.java)!!
                    }

                    if(res.isSuccess) {
                        val fp = res.getOrThrow()

                        // Lowercasing makes "GET" and "Post" match; a null requestType falls into
                        // the INVALID_PARAM_TYPE branch.
                        fp.requestType = fp.requestType?.lowercase()

                        if(fp.url != null) {
                            when (fp.requestType) {
                                "get" -> {
                                    fileGetDownload(fp)
                                }
                                "post" -> {
                                    // POST needs a fileName as well as a url, otherwise
                                    // INVALID_PARAM is reported and nothing is sent.
                                    if(fp.fileName != null){
                                        filePostDownload(fp)
                                    }else{
                                        handleException(PluginException(status = CallbackStatus.INVALID_PARAM))
                                    }
                                }
                                else -> {
                                    handleException(PluginException(
                                        CallbackStatus.INVALID_PARAM_TYPE,
                                        reason = "File Download Type Invalid"
                                    ))
                                }
                            }
                        }else{
                            handleException(PluginException(status = CallbackStatus.INVALID_PARAM))
                        }
                    }

                    res.exceptionOrNull()?.let {
                        val reason = "${CallbackStatus.JSON_PARSING_FAILED.errorMsg} (Reason = ${it.localizedMessage}"
                        handleException(PluginException(CallbackStatus.JSON_PARSING_FAILED, reason = reason))
                    }
                }
            }
        return true
    }

    @Suppress("DeferredResultUnused")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Request codes must match those passed to startActivityForResult; other codes are
        // ignored.
        when(requestCode){
            // The file picker result is passed on whatever the resultCode is, with an intent that
            // may be null.
            40001 -> {
                launchSafety(cyriviaScope, Dispatchers.IO, {
                    filePickerResultHandler(resultCode, intent, this@ContentsPlugin)
                }, { handleException(it) })
            }
            40011 -> {
                launchSafety(cyriviaScope, Dispatchers.IO, {
                    // A cancelled or empty image pick sends no callback at all.
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        defaultPhotoPickerResult(intent)
                    }
                }, { handleException(it) })
            }
        }
    }
}

/**
 * Top-level twin of the companion function, for module code that calls it without the class name.
 */
internal fun dismissAndHandleException(plugin: ContentsPlugin, cancel: Boolean, notifyId: Int, e: PluginException) =
    plugin.dismissAndHandleException(cancel, notifyId, e)

/**
 * Cancels the notification with notifyId unconditionally before reporting the exception through
 * the plugin.
 */
internal fun cancelAndHandleException(plugin: ContentsPlugin, notifyId: Int, e: PluginException) =
    plugin.cancelAndHandleException(notifyId, e)
