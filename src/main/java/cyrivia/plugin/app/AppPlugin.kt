/*
 * Answers three plugin actions: whether another package is installed, closing the app after an
 * optional confirmation, and reporting this app's version. execute stores the callback, action
 * name and raw JSON arguments in fields, then dispatches by action name. The handlers parse those
 * arguments with Gson into the nested data classes and reply through the stored callback. Most
 * failures end in handleException, which sends a PluginException's own status and message and
 * reports anything else as UNKNOWN. Dialog button handlers send their reply only when the user
 * presses a button.
 */
package cyrivia.plugin.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import androidx.appcompat.app.AlertDialog
import app.plugin.error.PluginError
import app.plugin.error.PluginException
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import syvitec.cyrivia.base.plugin.CyriViaPlugin
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.utils.launchSafety
import syvitec.cyrivia.view.core.CallbackContext
import syvitec.cyrivia.view.core.CallbackStatus
import org.json.JSONObject

class AppPlugin : CyriViaPlugin() {

    /**
     * Holds the callback of the latest execute call. Dialog buttons and handleException reply to
     * whatever it holds when they run, so a newer execute call redirects those replies.
     */
    private var callback: CallbackContext? = null
    private var action: String? = null
    private var rawArgs: String? = null

    /**
     * -----------------------------------------------------------------------
     * Execution Method [Plugin Dispatch]
     */

    @SuppressLint("ClickableViewAccessibility", "SourceLockedOrientationActivity")
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        // These fields are set before dispatch because handleException and the dialog handlers
        // read the fields, not the parameters.
        callback = callbackContext
        this.action = action
        this.rawArgs = rawArgs

        when (action) {
            "checkAppInstalled" -> checkAppInstalled(callbackContext)
            "appFinish" -> finishApp()
            "appVersion" -> sendAppVersion()
            else -> handleException(PluginException(CallbackStatus.NOT_DEFINED_ACTION, message = "Request Action: $action"))
        }
        // True is returned even for an unknown action, whose failure goes through the callback as
        // NOT_DEFINED_ACTION instead.
        return true
    }

    /**
     * -----------------------------------------------------------------------
     * Callback Dispatch [Plugin Main Method]
     */

    private fun checkAppInstalled(callbackContext: CallbackContext) {
        // Gson fills fields by reflection, so keys missing from rawArgs leave non-null String
        // fields null and Boolean fields false. Malformed, empty or "null" arguments are answered
        // as JSON_PARSING_FAILED.
        val args = runCatching { Gson().fromJson(this@AppPlugin.rawArgs, CheckAppInstalled::class.java)!! }
            .getOrElse { callbackContext.error(CallbackStatus.JSON_PARSING_FAILED); return }

        // getPackageInfo throws NameNotFoundException for an absent package, so reaching the true
        // line means the package was found. No other exception is caught here.
        val isInstalled = try {
            this@AppPlugin.pluginActivity.packageManager.getPackageInfo(
                args.packageName,
                PackageManager.GET_ACTIVITIES
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        // The block runs in cyriviaScope, and the handleException lambda given here passes errors,
        // such as the PluginException thrown below, to this class's handleException.
        cyriviaScope.launchSafety(
            block = {
                if (!isInstalled && args.gotoStore) {
                    // Offer to open the store page of the missing app
                    if (!this@AppPlugin.pluginActivity.isFinishing) {
                        val builder = MaterialAlertDialogBuilder(pluginActivity)
                        // A supplied gotoStoreMessage is used as is. Otherwise the
                        // go_to_store_message string resource is formatted with appName as its
                        // argument.
                        val gotoStoreMessage = args?.gotoStoreMessage ?: String.format(
                            this@AppPlugin.pluginActivity.resources.getString(getResourceID("go_to_store_message", "string")),
                            args.appName
                        )

                        builder.run {
                            setTitle("")
                            setMessage(gotoStoreMessage)
                            setPositiveButton(android.R.string.ok) { _, _ ->
                                val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(args.storeURL) }
                                // runCatching keeps a failed store launch inside the click
                                // listener. An ActivityNotFoundException is reported as EXCEPTION
                                // and any other failure as UNKNOWN.
                                val result = runCatching { pluginActivity.startActivity(intent) }
                                result.exceptionOrNull()?.let {
                                    val status = if (it is ActivityNotFoundException) CallbackStatus.EXCEPTION else CallbackStatus.UNKNOWN
                                    handleException(PluginException(status, message = it.toString()))
                                }
                                // Even after the store opens, the caller gets an APP_NOT_INSTALLED
                                // error, its message filled with the reason, since the app is
                                // still absent at this point.
                                if (result.isSuccess) handleException(PluginError.APP_NOT_INSTALLED.let {
                                    PluginException(code = it, message = String.format(it.message, "User will install the app."))
                                })
                            }
                            setNegativeButton(android.R.string.cancel) { _, _ ->
                                handleException(PluginError.APP_NOT_INSTALLED.let {
                                    PluginException(code = it, message = String.format(it.message, "User cancels go to store."))
                                })
                            }
                            // The dialog cannot be cancelled, so only its two buttons close it,
                            // and each of them sends a reply.
                            setCancelable(false)
                        }

                        // show returns the dialog, and focus is cleared from its cancel button
                        // right away.
                        builder.show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
                    }
                } else {
                    // This branch is reached when the app is installed, or when it is absent and
                    // gotoStore is false. In the second case an exception is thrown rather than
                    // calling error, which leaves the report to the handler given to launchSafety.
                    if (isInstalled) {
                        callbackContext.success()
                    } else if (!isInstalled)
                        throw PluginError.APP_NOT_INSTALLED.let {
                            PluginException(code = it, message = String.format(it.message, "gotoStore option is false."))
                        }
                }
            },
            handleException = { err -> handleException(err) }
        )
    }

    private fun finishApp() {
        // Only a parse failure, or empty or "null" arguments, is caught here, and it is reported as
        // JSON_PARSING_FAILED.
        val result = runCatching { Gson().fromJson(this@AppPlugin.rawArgs, AppManage::class.java)!! }
        if (result.isSuccess) {
            val args = result.getOrNull()
            val message = args?.message ?: this@AppPlugin.pluginActivity.resources.getString(getResourceID("exit_or_not", "string"))
            // A missing cancelButton defaults to true. For example, {"popup":true} shows the
            // exit_or_not text with OK and Cancel, while {} parses popup as false and closes at
            // once.
            val cancelButton = args?.cancelButton ?: true
            showPopup(message, args!!.popup, cancelButton)
        }
        if (result.isFailure) callback?.error(CallbackStatus.JSON_PARSING_FAILED)
    }

    private fun sendAppVersion() {
        try {
            val packageInfo = pluginActivity.packageManager.getPackageInfo(pluginActivity.packageName, 0)
            val versionName = packageInfo.versionName
            // From Android P onward the 64-bit longVersionCode is read, and older releases use the
            // Int versionCode. Both are sent as strings, so versionCode 42 becomes
            // "versionCode":"42".
            val versionCode: Long = packageInfo.run { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else this.versionCode.toLong() }

            val json = JSONObject().apply {
                put("version", versionName)
                put("versionCode", versionCode.toString())
            }
            callback?.success(json)
        } catch (e: PackageManager.NameNotFoundException) {
            handleException(PluginException(CallbackStatus.EXCEPTION, message = e.toString()))
        }
    }

    private fun showPopup(message: String, popup: Boolean, cancelButton: Boolean?) {
        // Both branches act on the activity, so they run on the UI thread.
        pluginActivity.runOnUiThread {
            when {
                popup -> showPopupDialog(message, cancelButton)
                // Without a popup, finishAffinity closes this activity and those below it in the
                // task, and no reply is sent.
                !popup -> pluginActivity.finishAffinity()
            }
        }
    }

    fun handleException(cause: Throwable): Unit = cause.run {
        // A PluginException supplies its own status and message. Anything else is logged and sent
        // as UNKNOWN with its toString text.
        if (this is PluginException) callback?.error(resolveStatusModel(), this.resolveMessage())
        else {
            printStackTrace()
            callback?.error(CallbackStatus.UNKNOWN, cause.toString())
        }
    }

    /**
     * -----------------------------------------------------------------------
     * Dialog
     */

    private fun showPopupDialog(message: String, cancelButton: Boolean?) {
        val context = this@AppPlugin.pluginActivity

        context.runOnUiThread {
            val builder = MaterialAlertDialogBuilder(context)
            // The variable is declared before the builder so the button lambdas can reach it.
            // create assigns it below, before any click can happen.
            var dialog: AlertDialog? = null

            builder.apply {
                setTitle("")
                setMessage(message)
                setPositiveButton(android.R.string.ok) { _, _ ->
                    // Close the app and end its process
                    callback?.success()
                    dialog?.dismiss()
                    // Each dialog is added to CyriViaData.pluginDialogs when created and removed
                    // when one of its buttons is pressed.
                    CyriViaData.pluginDialogs.remove(dialog)
                    pluginActivity.finishAndRemoveTask()
                    // The success reply goes out first, then the task is removed and the process
                    // ends by killing its own pid.
                    Process.killProcess(Process.myPid())
                }
                setCancelable(false)

                // Only an explicit true adds Cancel, and null here means no Cancel button.
                if (cancelButton == true) {
                    setNegativeButton(android.R.string.cancel) { _, _ ->
                        CyriViaData.pluginDialogs.remove(dialog)
                        // Cancelling is reported as an error carrying APP_FINISH_CANCEL.
                        handleException(PluginError.APP_FINISH_CANCEL.let { PluginException(code = it, message = it.message) })
                    }
                }
            }

            dialog = builder.create().apply {
                CyriViaData.pluginDialogs.add(this)
            }.also { it.show() }
        }
    }

    /**
     * -----------------------------------------------------------------------
     * Args
     */

    data class AppManage(
        @SerializedName(value = "popup") val popup: Boolean,
        @SerializedName(value = "message") val message: String?,
        @SerializedName(value = "cancelButton") val cancelButton: Boolean?
    )

    /**
     * These are the arguments for checkAppInstalled. packageName is passed to getPackageInfo and
     * storeURL becomes the data of the store intent.
     */
    data class CheckAppInstalled(
        @SerializedName(value = "packageName") val packageName: String,
        @SerializedName(value = "gotoStore") val gotoStore: Boolean,
        @SerializedName(value = "storeURL") val storeURL: String,
        @SerializedName(value = "appName") val appName: String,
        @SerializedName(value = "gotoStoreMessage") val gotoStoreMessage: String?
    )

    /**
     * -----------------------------------------------------------------------
     * Companion
     */

    companion object

}
