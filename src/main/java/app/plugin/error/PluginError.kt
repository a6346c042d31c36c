/*
 * Enum of plugin failures, each pairing a callback status model (a numeric code with
 * CallbackMsg.Fail) with an error text. Texts containing %s are formats that need a reason filled
 * in; the others are complete. PluginException reads both fields through the getters below when it
 * has no status or message of its own.
 */
package app.plugin.error

import syvitec.cyrivia.view.core.CallbackMsg
import syvitec.cyrivia.view.core.CallbackStatusModel

enum class PluginError (
    private val statusModel: CallbackStatusModel,
    private val errorMsg: String
){
    //common error
    APP_NOT_INSTALLED(CallbackStatusModel(2010, CallbackMsg.Fail), "App is not installed. (Reason = %s)"),
    APP_FINISH_CANCEL(CallbackStatusModel(2012, CallbackMsg.Fail), "App finish canceled."),

    //contents error
    FILE_PICKER_ERROR(CallbackStatusModel(2020, CallbackMsg.Fail), "File pick failed. (Reason = %s)"),
    FILE_PICKER_CANCEL(CallbackStatusModel(2021, CallbackMsg.Fail), "File pick canceled."),
    FILE_GET_DOWNLOAD_ERROR(CallbackStatusModel(2030, CallbackMsg.Fail), "File download (GET) failed. (Reason = %s)"),
    FILE_POST_DOWNLOAD_ERROR(CallbackStatusModel(2031, CallbackMsg.Fail), "File download (POST) failed. (Reason = %s)"),

    ;

    fun getStatusModel() = statusModel
    fun getErrorMsg() = errorMsg

    /**
     * The error text; entries with a %s are formats to fill in before use.
     */
    val message: String get() = errorMsg
    /**
     * Returns the same string as message and getErrorMsg; nothing is formatted here.
     */
    val messageFormat: String get() = errorMsg
}
