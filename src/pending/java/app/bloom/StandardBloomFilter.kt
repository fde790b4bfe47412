package app.bloom

import app.bits.BitArray
import app.bits.bitArrayFromBytes

/**
 * Bloom filter for standard, in-memory bloom filters
 */
class StandardBloomFilter(
    inputSize: Int,
    accuracy: Double,
    salt: String,
    creator: String,
    metadata: String,
) : BaseBloomFilter(
    inputSize,
    accuracy,
    salt,
    creator,
    metadata
) {
    /**
     * Creates a Bloom filter from the bits of a previously created one.
     */
    constructor(
        filter: ByteArray,
        salt: String,
        inputSize: Int,
        accuracy: Double,
    ) : this(inputSize = inputSize, accuracy = accuracy, salt = salt, "", "") {
        // Replaces the freshly sized bits. inputSize and accuracy must match those used to build
        // the filter, or the indexes will not line up.
        bits = bitArrayFromBytes(filter)
    }

    /**
     * Called from the base constructor.
     */
    override fun createBits(bitSize: Int): BitArray = BitArray(bitSize)
    override fun toString(): String = bits.toString()
}
