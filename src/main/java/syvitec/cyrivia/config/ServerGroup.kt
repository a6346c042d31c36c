/*
 * A named group of servers that Gson reads from the JSON keys groupName and data, made parcelable
 * through @Parcelize.
 */
package syvitec.cyrivia.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import com.google.gson.annotations.SerializedName

@Parcelize
data class ServerGroup(
    @SerializedName("groupName")
    val groupName: String,
    @SerializedName("data")
    val serverList: MutableList<ServerData>
) : Parcelable
