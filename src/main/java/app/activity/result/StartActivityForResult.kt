/*
 * Passes a caller-built Intent through unchanged and wraps the returned code and Intent in an
 * ActivityResult, with no synchronous shortcut.
 */
package app.activity.result

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * 특정 전달 인텐트를 통한 인텐트 전송 동작 정의
 * */
internal class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
    
    
    override fun createIntent(context: Context, input: Intent): Intent {
        return input
    }
    
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }
}
