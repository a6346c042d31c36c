/*
 * Describes the server configuration as Gson maps it from JSON. Each @SerializedName key sets the
 * JSON name, which differs from the Kotlin name in places, such as cyriviaConfig read into
 * matrixConfig. MatrixConfig holds the update policies and start settings, while the optional
 * WebSquare part holds engine and resource data and stays null when not given.
 */
package syvitec.cyrivia.config

import com.google.gson.annotations.SerializedName

data class MatrixServerConfig(
        @field:SerializedName("appID")
        var appId: String = "",
        @field:SerializedName("cyriviaConfig")
        var matrixConfig: MatrixConfig,
        @field:SerializedName("websquare")
        var websquare: WebSquare? = null,
        ){
    /**
     * Defaults apply when built in Kotlin. serviceFilter is one comma-separated string, so the
     * default ".do,.wq,.jsp" holds three suffixes.
     */
    data class MatrixConfig(
            @field:SerializedName("frameworkType")
            var frameworkType: String = "Websquare",
            @field:SerializedName("storageType")
            var storageType: String = "I",
            @field:SerializedName("localUpdatePolicy")
            var localUpdatePolicy: Boolean = true, //앱 로컬업데이트
            @field:SerializedName("refreshUpdatePolicy")
            var refreshUpdatePolicy: Boolean = false, //새로고침 업데이트
            @field:SerializedName("customUpdatePolicy")
            var customUpdatePolicy: Boolean = true, //커스텀 업데이트
            @field:SerializedName("customUpdateURL_Android")
            var customUpdateUrl: String = "",
            @field:SerializedName("startPage")
            var startPage: String = "", //웹스퀘어 시작 페이지
            @field:SerializedName("serviceFilter")
            var serviceFilter: String = ".do,.wq,.jsp",
    )

    /**
     * No field has a default, so all five must be passed when built in Kotlin.
     */
    data class WebSquare(
            @field:SerializedName("resourceSize")
            var resourceSize: Map<String, Long>,
            @field:SerializedName("serverVersion")
            var serverVersion: String,
            @field:SerializedName("enginePath")
            var enginePath: Map<String, String>,
            @field:SerializedName("engineResourceLocation")
            var engineResourceLocation: String,
            @field:SerializedName("engineBase")
            var engineBase: String,
    )

}
