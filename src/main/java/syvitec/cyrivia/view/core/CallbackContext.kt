/*
 * Builds JSON envelopes holding statusCode, msg and data, and delivers them to a CoreWebView as
 * PluginResults under the stored callback id. Every success and error overload goes through
 * makeCallbackMsg and then one of the two private callback helpers into sendPluginResult. Errors
 * are also sent with PluginResult.Status.OK, so failure shows only in the statusCode and msg
 * inside the envelope. sendPluginResult keeps a finished flag under a lock: once a result without
 * keepCallback has been sent, later results are dropped with a warning. The no-argument
 * constructor leaves webView null, so results are marked as sent but go nowhere.
 */
package syvitec.cyrivia.view.core

import syvitec.cyrivia.utils.WLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("RedundantVisibilityModifier", "PlatformExtensionReceiverOfInline", "MemberVisibilityCanBePrivate")
open class CallbackContext {
    private var callbackId: String? = null
    private var webView: CoreWebView? = null
    private var changingThreads = 0
    /**
     * Becomes true once a result without keepCallback passes sendPluginResult, and stays true
     * after that; it is internal, so other code in the module can also set it.
     */
    internal var finished = false

    companion object {
        private val TAG: String = CallbackContext::class.java.simpleName
    }

    constructor() {

    }

    constructor(callbackId: String?, webView: CoreWebView) : this() {
        this.callbackId = callbackId
        this.webView = webView
    }

    /**
     * With keepCallback true the context stays open, so later results for the same callback id
     * still reach the web view.
     */
    private fun callback(
        obj: JSONObject,
        keepCallback: Boolean
    ) {
        val result: PluginResult = PluginResult(PluginResult.Status.OK, obj)
        result.keepCallback = keepCallback
        this.sendPluginResult(result)
    }

    /**
     * The message is wrapped as {"errorMsg": errorMsg} and sent as the envelope's data.
     */
    public fun error(statusModel: CallbackStatusModel, errorMsg: String) {
        callback(makeCallbackMsg(statusModel, JSONObject().put("errorMsg", errorMsg)))
    }

    /**
     * Sends an empty string as data, so the envelope is
     * {"statusCode":1000,"msg":"success","data":""}.
     */
    public fun success() {
        callback(makeCallbackMsg(this.successModel, ""))
    }

    public fun error(status: CallbackStatus, errorMsg: String) {
        callback(makeCallbackMsg(status.statusModel, JSONObject().put("errorMsg", errorMsg)))
    }

    public fun success(data: String) {
        callback(makeCallbackMsg(this.successModel, data))
    }

    /**
     * A null keepCallback is treated as false, which makes this the final result.
     */
    @Throws(JSONException::class)
    public fun error(status: CallbackStatus, keepCallback: Boolean? = false) {
        callback(
            makeCallbackMsg(
                status.statusModel,
                JSONObject().put("errorMsg", status.errorMsg)
            ), keepCallback ?: false
        )
    }

    public fun success(data: Array<String>) {
        callback(makeCallbackMsg(this.successModel, data))
    }

    public fun error(status: CallbackStatus) {
        callback(
            makeCallbackMsg(
                status.statusModel,
                JSONObject().put("errorMsg", status.errorMsg)
            )
        )
    }

    /**
     * Leaves keepCallback at whatever PluginResult sets by default.
     */
    private fun callback(obj: JSONObject) {
        this.sendPluginResult(PluginResult(PluginResult.Status.OK, obj))
    }

    /**
     * The caller's JSONObject goes in as data unchanged, with no errorMsg wrapper.
     */
    public fun error(status: CallbackStatus, errorJsonObj: JSONObject, keepCallback: Boolean? = false) {
        callback(makeCallbackMsg(status.statusModel, errorJsonObj), keepCallback ?: false)
    }

    public fun success(data: JSONObject) {
        callback(makeCallbackMsg(this.successModel, data))
    }

    @Throws(JSONException::class)
    public fun error(statusModel: CallbackStatusModel, errorMsg: String, keepCallback: Boolean? = false) {
        callback(makeCallbackMsg(statusModel, JSONObject().put("errorMsg", errorMsg)), keepCallback ?: false)
    }

    public fun success(data: JSONArray) {
        callback(makeCallbackMsg(this.successModel, data))
    }

    @Throws(JSONException::class)
    public fun error(status: CallbackStatus, errorMsg: String, keepCallback: Boolean? = false) {
        callback(makeCallbackMsg(status.statusModel, JSONObject().put("errorMsg", errorMsg)), keepCallback ?: false)
    }

    public fun success(data: ByteArray) {
        callback(makeCallbackMsg(this.successModel, data))
    }


    public fun success(keepCallback: Boolean? = false) {
        callback(makeCallbackMsg(this.successModel, ""), keepCallback ?: false)
    }

    public fun success(data: String, keepCallback: Boolean? = false) {
        callback(makeCallbackMsg(this.successModel, data), keepCallback ?: false)
    }

    public fun success(data: Array<String>, keepCallback: Boolean? = false) {
        callback(makeCallbackMsg(this.successModel, data), keepCallback ?: false)
    }

    public fun success(data: JSONObject, keepCallback: Boolean? = false) {
        callback(makeCallbackMsg(this.successModel, data), keepCallback ?: false)
    }

    public fun success(data: JSONArray, keepCallback: Boolean? = false) {
        callback(makeCallbackMsg(this.successModel, data), keepCallback ?: false)
    }

    public fun success(data: ByteArray, keepCallback: Boolean? = false) {
        callback(makeCallbackMsg(this.successModel, data), keepCallback ?: false)
    }

    /**
     * Read from CallbackStatus.SUCCESS on each access, so every success envelope carries code 1000
     * and msg "success".
     */
    private val successModel: CallbackStatusModel get() = CallbackStatus.SUCCESS.statusModel

    /**
     * JSONObject.wrap turns arrays, such as Array<String> or ByteArray, into JSONArrays and passes
     * strings and JSON values through. For example, error(CallbackStatus.TIME_OUT) gives
     * {"statusCode":1300,"msg":"fail","data":{"errorMsg":"Time out."}}.
     */
    private fun <T> makeCallbackMsg(
        statusModel: CallbackStatusModel,
        data: T
    ): JSONObject
    {
        val obj: JSONObject = JSONObject()
        obj.put("statusCode", statusModel.statusCode)
        obj.put("msg", statusModel.callbackMsg.msg)
        obj.put("data", JSONObject.wrap(data))
        return obj
    }

    /**
     * True only while the counter is above zero.
     */
    fun isChangingThreads(): Boolean {
        return changingThreads > 0
    }

    fun isFinished(): Boolean {
        return finished
    }

    fun getCallbackId(): String? {
        return callbackId
    }

    // Only the first result (or results flagged keepCallback) reaches the web view
    @Suppress("unused")
    open fun sendPluginResult(pluginResult: PluginResult) {
        // Checking and setting finished inside one lock means that when threads race, only one
        // final result gets through.
        synchronized(this) {
            if (finished) {
                WLog.w(TAG, "Attempted to send a second callback for ID: $callbackId Result was: ${pluginResult.message}")
                return
            } else {
                finished = !pluginResult.keepCallback
            }
        }
        // Sent outside the lock. If webView is null nothing is delivered, but finished has already
        // been updated.
        webView?.sendPluginResult(pluginResult, callbackId)
    }
}
