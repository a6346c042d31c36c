package math.ext

/**
 * Sign and rounding helpers used by the extension functions in MathKt.kt.
 */
open class MathCore {
    companion object {
        /**
         * Returns -1 if the argument is negative, 0 if the argument is zero, and 1 if the argument is greater than zero.
         */
        @JvmStatic
        fun signOf(value: Long): Int {
            return if (value < 0) -1 else if (value > 0) 1 else 0
        }

        /**
         * Rounds [value] to the nearest Int with [Math.round].
         *
         * @throws IllegalArgumentException if the argument is not a number [Float.NaN]
         */
        @JvmStatic
        fun roundFloatToInt(value: Float): Int {
            // Math.round returns 0 for NaN, so without this check NaN would silently round to 0
            // instead of failing.
            if (value.isNaN())
                throw IllegalArgumentException("Cannot round NaN value.")
            // Halves round toward positive infinity: 2.5f gives 3, -2.5f gives -2. Values beyond
            // the Int range clamp to Int.MIN_VALUE or Int.MAX_VALUE.
            return Math.round(value)
        }

        /**
         * Rounds [value] to the nearest Long with [Math.round].
         *
         * @throws IllegalArgumentException if the argument is not a number [Double.NaN]
         */
        @JvmStatic
        fun roundDoubleToLong(value: Double): Long {
            if (value.isNaN())
                throw IllegalArgumentException("Cannot round NaN value.")
            return Math.round(value)
        }

        /**
         * Rounds [value] to the nearest Long by way of [roundDoubleToLong].
         */
        @JvmStatic
        fun roundFloatToLong(value: Float): Long = roundDoubleToLong(value.toDouble())

    }
}
