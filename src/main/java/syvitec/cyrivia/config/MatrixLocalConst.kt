package syvitec.cyrivia.config

object MatrixLocalConst {
    const val DUMMY_DIR_MACOS: String = "MACOS"
    /**
     * Android's media scanner skips any directory that holds a file with this name.
     */
    const val NO_MEDIA: String = ".nomedia"

    const val LOCAL_MEDIA: String = "localMedia"
    const val ASSET_ZIP: String = "www_content.zip"

    const val APP_PLUGIN_START_WEB_VIEW_TAG: String = "startWebView"
    const val WEBSQUARE_DIR: String = "websquare"

    const val _WEBSQUARE_DIR: String = "_websquare_"
    const val UNZIP_RETRY_COUNT: Int = 5

    const val IAU_HOME: String = ""
    /**
     * 6 * 1024 = 6144 bytes.
     */
    const val BUFFER: Int = 6 * 1024 //6kb
    object Intent {
        object Code {
            const val FILE_CHOOSER_CAMERA = 2001
            const val FILE_CHOOSER_RECORDER = 2003
            const val FILE_CHOOSER_GALLERY = 2004
        }
        object Action {
            const val SEND_MULTIPLE = "android.intent.action.SEND_MULTIPLE"
            const val MULTIPLE_PICK = "android.intent.action.MULTIPLE_PICK"
        }
    }
    object PermissionCode {
        /**
         * Both codes fit in 16 bits (55656 < 65536), the range Android accepts for request codes.
         */
        const val WEBVIEW_CAMERA: Int = 55655
        const val WEBVIEW_RECORDER: Int = 55656
    }




    /**
     * Mutable process-wide timestamps; each stays 0 until something assigns it.
     */
    object TestField {
        var engineUpdate_start_time: Long = 0L //엔진 업데이트 시작 시점
        var engineUpdate_end_time: Long = 0L //엔진 업데이트 종료 시점

        var localResourceCopy_start_time: Long = 0L //로컬 리소스 시작 시점
        var localResourceCopy_end_time: Long = 0L //로컬 리소스 종료 시점

        var assetResourceCopy_start_time: Long = 0L //에셋 리소스 복사 시작 시점
        var assetResourceCopy_end_time: Long = 0L

        var refreshCheck_start_time: Long = 0L  //새로고침: 갱신판단
        var refreshCheck_end_time: Long = 0L
        var refreshUpdate_start_time: Long = 0L //새로고침: 적용 시작
        var refreshUpdate_unzip_start_time: Long = 0L
        var refreshUpdate_end_time: Long = 0L

        var customUpdate_start_time: Long = 0L  //커스텀 업데이트 시작 시점
        var customUpdate_end_time: Long = 0L    //커스텀 업데이트 종료 시점
    }

}
