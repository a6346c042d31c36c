package app.ripple

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object DebugRippleTheme : RippleTheme {

    /**
     * Alpha and color are both derived from black with the same flag, so they stay consistent.
     */
    @Composable
    override fun rippleAlpha(): RippleAlpha = RippleTheme.defaultRippleAlpha(Color.Black, true)

    @Composable
    override fun defaultColor(): Color = RippleTheme.defaultColor(Color.Black, true)
}
