package math.ext

/**
 * Returns -1 if the argument is negative, 0 if the argument is zero, and 1 if the argument is greater than zero.
 */
fun Long.signOf() = MathCore.signOf(this)

/**
 * Rounds this value to the nearest Int.
 *
 * @throws IllegalArgumentException if the argument is not a number [Float.NaN]
 */
fun Float.round(): Int = MathCore.roundFloatToInt(this)

/**
 * Rounds this value to the nearest Long.
 *
 * @throws IllegalArgumentException if the argument is not a number [Float.NaN]
 */
fun Float.roundToLong(): Long = MathCore.roundFloatToLong(this)
