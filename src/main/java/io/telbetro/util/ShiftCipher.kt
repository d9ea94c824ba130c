/*
 * encode and decode undo each other when given the same shift; characters outside 32..126 pass
 * through unchanged.
 */
package io.telbetro.util

// Shifts printable ASCII characters, wrapping back into the printable range
internal object ShiftCipher {
    fun encode(input: String, shift: Int): String = buildString(input.length) {
        input.forEach { ch ->
            val code = ch.code
            val encoded = if (code in 32..126) {
                val shifted = code + shift
                // Wraps by subtracting 94, the width of the printable range; with shift 5, '|'
                // (124) becomes 129, then '#' (35).
                if (shifted > 126) shifted - 126 + 32 else shifted
            } else code
            append(encoded.toChar())
        }
    }

    fun decode(input: String, shift: Int): String = buildString(input.length) {
        input.forEach { ch ->
            val code = ch.code
            val decoded = if (code in 32..126) {
                val shifted = code - shift
                // Adds 94 back, so '#' (35) minus 5 gives 30, then 124, restoring '|'.
                if (shifted < 32) shifted + 94 else shifted
            } else code
            append(decoded.toChar())
        }
    }
}
