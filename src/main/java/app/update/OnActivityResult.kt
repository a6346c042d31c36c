/*
 * Holds an activity result's request code, result code and optional intent.
 */
package app.update

import android.content.Intent

data class OnActivityResult(
  val requestCode: Int,
  val resultCode: Int,
  val intent: Intent?
)
