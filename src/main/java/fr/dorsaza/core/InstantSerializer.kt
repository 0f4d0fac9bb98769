/*
 * Maps an Instant to an ISO-8601 text field and back, losing sub-millisecond precision on write.
 */
package fr.dorsaza.core

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Un instant s'écrit en texte ISO-8601, tronqué à la milliseconde. */
object InstantSerializer : KSerializer<Instant> {

    override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

    /**
     * Truncation means a round trip can change the value: 10:00:00.123456Z is written as
     * 10:00:00.123Z, which parses back to an earlier instant.
     */
    override fun serialize(encoder: Encoder, value: Instant) =
        encoder.encodeString(value.truncatedTo(ChronoUnit.MILLIS).toString())

    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
