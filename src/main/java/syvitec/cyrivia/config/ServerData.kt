/*
 * Parcelable server endpoint that Gson fills from JSON; initConfig treats a null and an empty
 * context the same way.
 */
package syvitec.cyrivia.config

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class ServerData(
    @SerializedName("name")
    val name: String,

    @SerializedName("appId")
    val appId: String,

    @SerializedName("url")
    val url: String,

    @SerializedName("context")
    val context: String? = ""
) : Parcelable
