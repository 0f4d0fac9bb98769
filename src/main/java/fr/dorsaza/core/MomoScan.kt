package fr.dorsaza.core

/**
 * Outcome of scanning a batch of raw SMS texts: each text is either recognized as a
 * [MomoMessage], counted as ignorable, or kept as unrecognized.
 *
 * @param unrecognized texts that were neither parsed nor ignorable, capped in number
 *   and length.
 */
data class MomoScan(
    val messages: List<MomoMessage> = emptyList(),
    val total: Int = 0,
    val ignored: Int = 0,
    val unrecognized: List<String> = emptyList(),
) {
    /** Combines the results of two batches. */
    operator fun plus(other: MomoScan) = MomoScan(
        messages = messages + other.messages,
        total = total + other.total,
        ignored = ignored + other.ignored,
        unrecognized = (unrecognized + other.unrecognized).distinct()
            .take(MomoScanner.MAX_UNRECOGNIZED_KEPT),
    )
}
