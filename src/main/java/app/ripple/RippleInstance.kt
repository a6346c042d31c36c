package app.ripple

import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RippleInstance(
    private val bounded: Boolean, private val radius: Dp, private val color: State<Color>, private val rippleAlpha: State<RippleAlpha>,
) : RippleIndicationInstance(bounded, rippleAlpha), RememberObserver {
    private val ripples = mutableStateMapOf<PressInteraction.Press, RippleAnimation>()

    override fun ContentDrawScope.drawIndication() {
        val color = this@RippleInstance.color.value
        // Content is drawn first so the state layer and ripples paint over it.
        drawContent()
        drawStateLayer(this, radius, color)
        drawRipples(this, color)
    }

    /**
     * Draws all active ripples with the current pressed alpha.
     */
    private fun drawRipples(drawScope: DrawScope, color: Color) {
        ripples.forEach {
            val rippleAnimation = it.value
            val rippleAlpha = this.rippleAlpha.value.pressedAlpha
            // With a pressed alpha of zero, drawing is skipped.
            if (rippleAlpha == 0f) return@forEach
            rippleAnimation.draw(drawScope, color.copy(alpha = rippleAlpha))
        }
    }

    override fun onForgotten() {
        ripples.clear()
    }

    override fun onAbandoned() {
        ripples.clear()
    }

    override fun onRemembered() {}

    override fun addRipple(interaction: PressInteraction.Press, scope: CoroutineScope) {
        // A new press finishes every running ripple, so only the newest keeps expanding.
        ripples.forEach {
            it.value.finish()
        }
        // Only bounded ripples start at the press position; unbounded ones get a null origin.
        val origin = if (bounded) {
            interaction.pressPosition
        } else {
            null
        }

        val rippleAnim = RippleAnimation(origin, radius, bounded)
        ripples[interaction] = rippleAnim
        scope.launch {
            try {
                rippleAnim.animate()
            } finally {
                // Runs even when the scope is cancelled, so finished or cancelled ripples never
                // stay in the map.
                ripples.remove(interaction)
            }
        }
    }

    override fun removeRipple(interaction: PressInteraction.Press) {
        // This only finishes the animation; the entry is removed once animate returns.
        ripples[interaction]?.finish()
    }
}
