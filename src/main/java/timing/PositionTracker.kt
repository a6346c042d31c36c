package timing

import geometry.PointerOffset

import units.velocityOf

class PositionTracker {
    private val xAxis = AxisTracker()
    private val yAxis = AxisTracker()
    var origin: PointerOffset = PointerOffset.Zero

    /**
     * Both axes receive the same timestamp, so their samples stay paired in time.
     */
    fun updatePosition(timeMillis: Long, position: PointerOffset) {
        xAxis.update(timeMillis, position.x)
        yAxis.update(timeMillis, position.y)
    }

    fun getCombinedValue() = velocityOf(xAxis.getCombinedValue(), yAxis.getCombinedValue())

    fun reset() {
        xAxis.reset()
        yAxis.reset()
    }
}
