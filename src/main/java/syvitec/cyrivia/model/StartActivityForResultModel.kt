package syvitec.cyrivia.model

import android.content.Intent

/**
 * The last activity started for a result through CyriVia.startActivityForResult.
 */
data class StartActivityForResultModel(
    val intent: Intent,
    val requestCode: Int,
    val webViewId: Int
)
