/*
 * Holds the strings that go in a request body's method field and the numeric result codes:
 * negative for an invalid method or unknown error, 1000 upward starting with success.
 */
package syvitec.cyrivia.base.retrofit

internal object MatrixServerConst {

    object Method {
        const val IAU_CONFIG = "wmatrixconfig"
        const val LICENSE = "license"
        const val REFRESH_UPDATE = "refreshupdate"
        const val REFRESH_ZIP_STREAM = "refreshzipstream"
    }

    object ResponseCode {
        const val INVALID_METHOD = -2
        const val UNKNOWN_ERROR = -1
        const val SUCCESS = 1000
        const val EMPTY_REAL_APP_ID = 1001
        const val NOT_MATCH_REAL_ID_WITH_LICENSE = 1002
        const val NO_APPLICATION_ID = 1003
    }
}
