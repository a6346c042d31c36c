/*
 * Formats error text for display. Some forms look up a string resource by name, and others append
 * a code, as in "Timeout [408]". The name lookup goes through CommonUtils, so both objects need
 * their context set first. Until init runs, the resource forms yield "null (Reason = …)" or an
 * empty string.
 */
package syvitec.cyrivia.utils

import android.content.Context
import syvitec.cyrivia.base.retrofit.response.MatrixServerResponse
import okhttp3.Response

internal object ErrorMsg{

    private var applicationContext : Context? = null

    fun getErrMsg(resourceId: String, reason: String): String {
        return "${applicationContext?.resources?.getString(CommonUtils.getResourceID(resourceId, "string"))} (Reason = $reason)"
    }

    fun getErrMsg(resourceId: String): String {
        return applicationContext?.resources?.getString(CommonUtils.getResourceID(resourceId, "string")) ?:""
    }

    fun getErrMsg(code: Int, errorMsg: String): String {
        return "$errorMsg [$code]"
    }

    fun getErrMsg(code: Int, errorMsg: String, reason: String): String {
        // For example, code 500, "Failed" and reason "io" give "Failed (Reason = io) [500]".
        return "$errorMsg (Reason = $reason) [$code]"
    }

    fun getErrMsg(code: String, errorMsg: String, reason: String): String {
        return "$errorMsg (Reason = $reason) [$code]"
    }

    fun init(context: Context) {
        applicationContext = context.applicationContext
    }

    fun matrixServerErrMsg(serverError: MatrixServerResponse): String {
        return "${serverError.errorMessage} [${serverError.responseCode}]"
    }

    fun retrofitErrMsg(raw: Response): String {
        return "${raw.message} [${raw.code}]"
    }

}
