/*
 * Error code and message, plus optional, settable reason, solution and server data.
 */
package syvitec.cyrivia.config

data class MatrixError(
    val errorCode: String,
    val errorMessage: String,
    var errorReason: String? = null,
    var errorSolution: String? = null,
    var serverData: ServerData? = null
)
