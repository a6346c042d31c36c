package syvitec.cyrivia.config

import n8.c_2

/**
 * matrixConfig has no default, so it must always be supplied; websquare may be null.
 */
data class MatrixServerConfig(
        @field:c_2("appID")
        var appId: String = "",
        @field:c_2("cyriviaConfig")
        var matrixConfig: MatrixConfig,
        @field:c_2("websquare")
        var websquare: WebSquare? = null,
        ){
    /**
     * Without explicit values, local and custom updates are on, refresh updates are off, and
     * serviceFilter holds three comma-separated suffixes.
     */
    data class MatrixConfig(
            @field:c_2("frameworkType")
            var frameworkType: String = "Websquare",
            @field:c_2("storageType")
            var storageType: String = "I",
            @field:c_2("localUpdatePolicy")
            var localUpdatePolicy: Boolean = true, //앱 로컬업데이트
            @field:c_2("refreshUpdatePolicy")
            var refreshUpdatePolicy: Boolean = false, //새로고침 업데이트
            @field:c_2("customUpdatePolicy")
            var customUpdatePolicy: Boolean = true, //커스텀 업데이트
            @field:c_2("customUpdateURL_Android")
            var customUpdateUrl: String = "",
            @field:c_2("startPage")
            var startPage: String = "", //웹스퀘어 시작 페이지
            @field:c_2("serviceFilter")
            var serviceFilter: String = ".do,.wq,.jsp",
    )

    /**
     * No field has a default, so every value must be given whenever this block exists.
     */
    data class WebSquare(
            @field:c_2("resourceSize")
            var resourceSize: Map<String, Long>,
            @field:c_2("serverVersion")
            var serverVersion: String,
            @field:c_2("enginePath")
            var enginePath: Map<String, String>,
            @field:c_2("engineResourceLocation")
            var engineResourceLocation: String,
            @field:c_2("engineBase")
            var engineBase: String,
    )

}
