/*
 * Lists result kinds, each pairing a CallbackStatusModel (a numeric code plus a success or fail
 * message) with a default error text. Only SUCCESS carries CallbackMsg.Success; every other entry
 * carries Fail. Codes are grouped by hundreds, for example 14xx for network, 17xx for files, 19xx
 * for refresh update and 20xx for action and type problems. The CallbackContext error overloads
 * that take just a status put errorMsg under "errorMsg" in the data.
 */
package syvitec.cyrivia.view.core

enum class CallbackStatus(val statusModel: CallbackStatusModel, val errorMsg: String){
    SUCCESS(CallbackStatusModel(1000, CallbackMsg.Success), ""),
    INVALID_PARAM(CallbackStatusModel(1100, CallbackMsg.Fail), "Required parameter not defined."),
    NO_PERMISSION(CallbackStatusModel(1200, CallbackMsg.Fail), "No Permission."),
    TIME_OUT(CallbackStatusModel(1300, CallbackMsg.Fail), "Time out."),
    NO_CONNECT(CallbackStatusModel(1400, CallbackMsg.Fail), "Unavailable network."),
    NETWORK_TIME_OUT(CallbackStatusModel(1401, CallbackMsg.Fail), "Network time out."),
    NETWORK_RESPONSE_ERROR(CallbackStatusModel(1402, CallbackMsg.Fail), "Network response error."),
    OBJECT_CREATION_FAILED(CallbackStatusModel(1500, CallbackMsg.Fail), "Object creation failed."),
    JSON_PARSING_FAILED(CallbackStatusModel(1600, CallbackMsg.Fail), "Json parsing failed."),
    FILE_NOT_FOUND(CallbackStatusModel(1700, CallbackMsg.Fail), "File not found."),
    UNABLE_FILE_WRITE(CallbackStatusModel(1701, CallbackMsg.Fail), "Unable to write file."),
    UNABLE_FILE_READ(CallbackStatusModel(1702, CallbackMsg.Fail), "Unable to read file."),
    NO_MODIFICATION_ALLOWED(CallbackStatusModel(1703, CallbackMsg.Fail), "no modification allowed."),
    FAIL_TAKE_PICTURE(CallbackStatusModel(1800, CallbackMsg.Fail), "Fail to take a picture."),
    REFRESH_UPDATE_ERROR(CallbackStatusModel(1900, CallbackMsg.Fail), "CyriViaProviderPlugin RefreshUpdate error."),
    NOT_USE_REFRESH_UPDATE_POLICY(CallbackStatusModel(1901, CallbackMsg.Fail), "RefreshUpdatePolicy is false."),
    NOT_DEFINED_ACTION(CallbackStatusModel(2000, CallbackMsg.Fail), "Action is not defined."),
    INVALID_PARAM_TYPE(CallbackStatusModel(2001, CallbackMsg.Fail), "Invalid type."),
    /**
     * The default text is empty; the error overloads that take a String send the caller's text in
     * its place.
     */
    EXCEPTION(CallbackStatusModel(3000, CallbackMsg.Fail), ""),
    /**
     * The %s placeholder is sent as written by error(status) overloads; only a caller that formats
     * the text and passes it as errorMsg fills it.
     */
    UNKNOWN(CallbackStatusModel(9999, CallbackMsg.Fail), "An unknown error has occurred. (Reason = %s)");
}
