/*
 * Builds a GGUF file by hand in three parts. First comes a header with key-value metadata for a
 * one-block llama with a byte tokenizer. Next is a table of tensor names, shapes and offsets. Last
 * comes each tensor's F32 data, padded to 32 bytes. Out collects the header in memory and counts
 * the pairs as they are written, and the count is patched into the header at the end. The size
 * follows from the three FF tensors, each 64 × 131072 × 4 = 33,554,432 bytes, about 100.7 MB
 * together, with the small tensors added on top.
 */
package io.welsalin.skolekunnskap

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A tiny Llama model in GGUF v3 with random F32 weights and a byte tokenizer, written once per run
 * into target/. With a feed-forward width of 131072 it is just over the 100 MB that ModelStore asks
 * of an installed model. The output row of the end token is zero, so the model never ends its
 * answer by itself: an answer runs to maxTokens unless it is stopped.
 */
object TestModel {
    private const val EMBD = 64L
    private const val FF = 131072L
    private const val VOCAB = 259L

    val file: File by lazy {
        // A missing file has length 0, so it is written too. A file of at least 100,000,000 bytes
        // from an earlier run is reused as it is.
        File("target/test-model.gguf").also { if (it.length() < 100_000_000) write(it) }
    }

    /**
     * A fixed 64 KiB little-endian buffer for the whole header, so the header must stay smaller
     * than that.
     */
    private class Out(size: Int) {
        val b: ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * A string is written as an 8-byte length followed by its bytes.
         */
        fun str(s: String) = s.toByteArray().let { b.putLong(it.size.toLong()).put(it) }
        var kvs = 0L
        /**
         * Writes a key and its 4-byte type code and counts the pair. The caller then writes the
         * value.
         */
        fun kv(key: String, type: Int) = str(key).also { b.putInt(type); kvs++ }
    }

    private fun write(f: File) {
        val tensors = mutableListOf(
            "token_embd.weight" to listOf(EMBD, VOCAB), "output_norm.weight" to listOf(EMBD),
            "output.weight" to listOf(EMBD, VOCAB), "blk.0.attn_norm.weight" to listOf(EMBD),
            "blk.0.ffn_norm.weight" to listOf(EMBD), "blk.0.ffn_gate.weight" to listOf(EMBD, FF),
            "blk.0.ffn_down.weight" to listOf(FF, EMBD), "blk.0.ffn_up.weight" to listOf(EMBD, FF),
        )
        for (t in listOf("q", "k", "v", "output")) tensors += "blk.0.attn_$t.weight" to listOf(EMBD, EMBD)
        val h = Out(1 shl 16)
        // Magic, version 3, tensor count, then a key-value count of 0 at byte 16, patched later.
        h.b.put("GGUF".toByteArray()).putInt(3).putLong(tensors.size.toLong()).putLong(0)
        h.kv("general.architecture", 8); h.str("llama")
        for ((k, v) in listOf("context_length" to 4096, "embedding_length" to EMBD.toInt(), "block_count" to 1,
            "feed_forward_length" to FF.toInt(), "attention.head_count" to 4, "attention.head_count_kv" to 4)) {
            h.kv("llama.$k", 4); h.b.putInt(v)
        }
        h.kv("llama.attention.layer_norm_rms_epsilon", 6); h.b.putFloat(1e-5f)
        h.kv("tokenizer.ggml.model", 8); h.str("llama")
        // Three special tokens plus 256 byte tokens give VOCAB = 259.
        val names = listOf("<unk>", "<s>", "</s>") + (0..255).map { "<0x%02X>".format(it) }
        h.kv("tokenizer.ggml.tokens", 9); h.b.putInt(8).putLong(VOCAB); names.forEach { h.str(it) }
        h.kv("tokenizer.ggml.scores", 9); h.b.putInt(6).putLong(VOCAB); repeat(VOCAB.toInt()) { h.b.putFloat(0f) }
        h.kv("tokenizer.ggml.token_type", 9); h.b.putInt(5).putLong(VOCAB)
        h.b.putInt(2).putInt(3).putInt(3); repeat(256) { h.b.putInt(6) }
        for ((k, v) in listOf("bos" to 1, "eos" to 2, "unknown" to 0)) { h.kv("tokenizer.ggml.${k}_token_id", 4); h.b.putInt(v) }
        // Bytes 4 + 4 + 8 put the key-value count at offset 16, now that all pairs are counted.
        h.b.putLong(16, h.kvs)
        var offset = 0L
        for ((name, dims) in tensors) {
            // Each entry holds the name, the dimension count, the dimensions, a type of 0 and the
            // data offset.
            h.str(name); h.b.putInt(dims.size); dims.forEach { h.b.putLong(it) }; h.b.putInt(0).putLong(offset)
            // Offsets are rounded up to 32 bytes. For example, token_embd is 64 × 259 × 4 = 66,304
            // bytes, which is already a multiple of 32.
            offset += (dims.reduce(Long::times) * 4 + 31) / 32 * 32
        }
        // Pads the header so that the tensor data starts on a 32-byte boundary.
        while (h.b.position() % 32 != 0) h.b.put(0)
        // A fixed seed, so every run writes the same weights.
        var seed = 0x2545F4914F6CDD1DL
        RandomAccessFile(f, "rw").use { raf ->
            raf.setLength(0)
            raf.write(h.b.array(), 0, h.b.position())
            for ((name, dims) in tensors) {
                val n = dims.reduce(Long::times).toInt()
                // Data is padded to 32 bytes, the same size that was used for the offsets.
                val data = ByteBuffer.allocate((n * 4 + 31) / 32 * 32).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until n) {
                    // A xorshift step. It keeps the long nonzero as long as the seed was nonzero.
                    seed = seed xor (seed shl 13); seed = seed xor (seed ushr 7); seed = seed xor (seed shl 17)
                    // In output.weight, elements i with i / 64 == 2 form the row of token 2, the
                    // end token.
                    val eosRow = name == "output.weight" && i / EMBD.toInt() == 2
                    // Norm weights are 1. A negative seed gives a negative remainder, so the other
                    // weights lie between -1 and 1.
                    data.putFloat(if (name.endsWith("norm.weight")) 1f else if (eosRow) 0f else (seed % 1000) / 1000f)
                }
                raf.write(data.array())
            }
        }
    }
}
