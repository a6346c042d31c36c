/*
 * Inflates the main layout with no parent and wraps its root and compose_view. A root that is not
 * a FrameLayout fails the cast, and a missing compose_view fails the !! with a
 * NullPointerException.
 */
package databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import com.norronia.hfmfg.R

/**
 * View binding of res/layout/activity_main.xml.
 */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val composeView: ComposeView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return ActivityMainBinding(root, root.findViewById<ComposeView>(R.id.compose_view)!!)
        }
    }
}
