package syvitec.cyrivia.view.core

/**
 * The two field names match the "statusCode" and "msg" keys that makeCallbackMsg writes.
 */
data class CallbackStatusModel(

    @n8.c_2("statusCode")
    var statusCode: Int,
    @n8.c_2("msg")
    var callbackMsg: CallbackMsg
)
