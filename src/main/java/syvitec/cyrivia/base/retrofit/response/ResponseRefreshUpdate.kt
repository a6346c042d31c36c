/*
 * Gson-mapped refresh reply holding a hash table string and a zip resource path.
 */
package syvitec.cyrivia.base.retrofit.response

import com.google.gson.annotations.SerializedName

data class ResponseRefreshUpdate (
    @SerializedName("refreshUpdateHashTable") val refreshUpdateHashTable: String,
    @SerializedName("refreshUpdateZipResourcePath") val refreshUpdateZipResourcePath: String
){}
