/*
 * Collects keypad digits into a buffer capped at the fixed length or at eight; press reports
 * completion only for fixed codes, while free-length codes are confirmed through canConfirm.
 */
package cz.welribex.lgd.tablet

/**
 * The digits typed on a keypad, either towards a code of fixed length ([expected])
 * or, when [expected] is null, a free-length code of up to eight digits.
 */
class PinEntry(val expected: Int?) {
    private val digits = StringBuilder()

    val length: Int get() = digits.length
    val value: String get() = digits.toString()

    /** A free-length code can be confirmed once it has at least four digits. */
    val canConfirm: Boolean get() = expected == null && digits.length >= 4

    /** The slots to draw: the fixed length, or at least four for a free-length code. */
    val slots: Int get() = expected ?: maxOf(4, digits.length)

    /** Applies one keypad token; true when a fixed-length code just reached its size.
     * A full code swallows the key. */
    fun press(digit: Char): Boolean {
        // With expected 4 and 123 typed, a 4 is appended and press returns true; any later digit,
        // or any non-digit, is dropped and returns false.
        if (digit !in '0'..'9' || digits.length >= (expected ?: 8)) return false
        digits.append(digit)
        return expected != null && digits.length == expected
    }

    fun erase() {
        // Erasing an empty entry does nothing.
        if (digits.isNotEmpty()) digits.setLength(digits.length - 1)
    }

    fun clear() {
        digits.setLength(0)
    }
}
