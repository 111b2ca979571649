/*
 * Formats a byte as two lowercase hex digits; -1 becomes ff.
 */
package com.selronix.player.download

object HashByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
