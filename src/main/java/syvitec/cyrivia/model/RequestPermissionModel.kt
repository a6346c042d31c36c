package syvitec.cyrivia.model

/**
 * The last permission request made through CyriVia.requestPermissions.
 */
data class RequestPermissionModel(
    val requestCode: Int,
    val permissions: Array<String>
)
