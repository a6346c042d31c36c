package syvitec.cyrivia.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import n8.c_2

/**
 * Parcelize generates the Parcelable code, so a group can be passed inside a Bundle.
 */
@Parcelize
data class ServerGroup(
    @c_2("groupName")
    val groupName: String,
    @c_2("data")
    val serverList: MutableList<ServerData>
) : Parcelable
