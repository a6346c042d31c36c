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

    /**
     * New entries go above this semicolon. The APP_NOT_INSTALLED message holds a %s to fill in
     * before use.
     */
    ;

    fun getStatusModel() = statusModel
    fun getErrorMsg() = errorMsg
}
