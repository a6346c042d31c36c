/*
 * Requests several runtime permissions at once and reports each one as granted or not. The caller
 * tries createSynchronousResult first and only launches the Intent when that returns null, then
 * hands the returned code and Intent to parseResult.
 */
package app.activity.result

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

internal class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    
    companion object {
        fun createIntent(input: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }
    
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }
    
    override fun createSynchronousResult(
        context: Context, input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) return SynchronousResult(emptyMap())
        for (permission in input) {
            // A single ungranted permission is enough to return null, so the whole set goes to the
            // dialog; if all pass, each maps to true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return null
        }
        return SynchronousResult(input.associateWith { true })
    }
    
    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled or data-less return gives an empty map, the same as an empty request.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) return emptyMap()
        // zip stops at the shorter array, and toMap keeps the last entry for a repeated name; e.g.
        // [A, B] with results [0, -1] gives {A=true, B=false}.
        return permissions.filterNotNull().zip(grantResults.map {
            // PERMISSION_GRANTED == 0, PERMISSION_DENIED == -1
            it == PackageManager.PERMISSION_GRANTED
        }).toMap()
    }
}
