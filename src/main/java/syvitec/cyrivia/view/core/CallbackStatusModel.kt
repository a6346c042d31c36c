/*
 * Pairs a status code with a CallbackMsg; the Gson field names are statusCode and msg.
 */
package syvitec.cyrivia.view.core

import com.google.gson.annotations.SerializedName

data class CallbackStatusModel(

    @SerializedName("statusCode")
    var statusCode: Int,
    @SerializedName("msg")
    var callbackMsg: CallbackMsg
)
