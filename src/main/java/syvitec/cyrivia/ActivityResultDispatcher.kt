/*
 * Holds one activity result and, when invoked, passes its request code, result code and intent
 * unchanged to the model's core interface.
 */
package syvitec.cyrivia

import android.content.Intent

import syvitec.cyrivia.model.WebViewModel

class ActivityResultDispatcher(
    private val model: WebViewModel,
    private val requestCode: Int,
    private val resultCode: Int,
    private val data: Intent?
) {
    operator fun invoke() {
        model.coreInterface.onActivityResult(requestCode, resultCode, data)
    }
}
