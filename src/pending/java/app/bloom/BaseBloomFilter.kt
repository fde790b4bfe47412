package app.bloom

import app.bits.BitArray
import app.bits.hashToIndex
import app.encoding.ByteConverter
import kotlin.math.ln

/**
 * Bloom filter implementation based on a [BitArray] with pluggable location for the bits.
 */
abstract class BaseBloomFilter(
    private val inputSize: Int,
    accuracy: Double,
    private val salt: String,
    private val creator: String,
    private val metadata: String,
) {
    /**
     * Declaration order matters: bitSize reads falsePositiveRate, hashCount reads bitSize, and
     * createBits needs bitSize.
     */
    private val falsePositiveRate: Double = 1.0 - accuracy
    private val bitSize: Int = computeBitSize()
    private val hashCount: Int = computeHashCount()
    /**
     * createBits runs during base construction, before any subclass property is initialized.
     */
    var bits: BitArray = createBits(bitSize)
    abstract fun createBits(bitSize: Int): BitArray

    /** Computes the number of hashes per input, at least one (bits per input uses integer division) */
    private fun computeHashCount() = ((bitSize / inputSize) * ln(2.0)).toInt().let {
        // Integer division gives 0 hashes when there are fewer than 2 bits per input, so force
        // one.
        if (it <= 0) {
            1
        } else {
            it
        }
    }

    /** Computes the size in bits the filter needs for the desired false positive rate, truncated to an int */
    private fun computeBitSize() =
        (-(inputSize * ln(falsePositiveRate)) / (ln(2.0) * ln(2.0))).toInt().let {
            // Always adds 1 to 8 bits, so an exact multiple still grows. With 100 inputs at 0.99
            // accuracy the raw size is 958, padded to 960, which gives 6 hashes.
            it + (8 - it % 8) // Pad up to the next multiple of 8
        }

    open fun mightContain(input: String): Boolean {
        return mightContainBytes(ByteConverter.stringToBytes(input))
    }

    /** Same as [mightContain] but skips the conversion from string to bytes */
    fun mightContainBytes(input: ByteArray): Boolean {
        (0 until hashCount).forEach { i ->
            if (!bits.isSet(hashToIndex(input, salt, i, bitSize))) return false
        }
        // True only when every hashed position is set; one clear bit proves absence.
        return true
    }
}
