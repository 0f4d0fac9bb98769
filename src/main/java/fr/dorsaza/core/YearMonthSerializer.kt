/*
 * Lets kotlinx.serialization store a YearMonth as one string, written by toString and read back by
 * YearMonth.parse in the same ISO form.
 */
package fr.dorsaza.core

import java.time.YearMonth
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Un mois s'écrit « AAAA-MM ». */
object YearMonthSerializer : KSerializer<YearMonth> {

    /**
     * A primitive STRING descriptor makes formats such as JSON write a bare string rather than a
     * nested object.
     */
    override val descriptor = PrimitiveSerialDescriptor("YearMonth", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: YearMonth) =
        encoder.encodeString(value.toString())

    /**
     * Text not in the year-month form makes parse throw, and that aborts the whole decode.
     */
    override fun deserialize(decoder: Decoder): YearMonth = YearMonth.parse(decoder.decodeString())
}
