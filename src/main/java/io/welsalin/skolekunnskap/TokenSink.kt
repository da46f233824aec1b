/*
 * Receives output as raw byte arrays through a single callback.
 */
package io.welsalin.skolekunnskap

interface TokenSink {
    fun onBytes(bytes: ByteArray)
}
