/*
 * Converts between a Document and pretty-printed JSON text. decode parses the text into a tree and
 * checks its version, rewriting version 1 objects before decoding them through the serializer. It
 * then rejects negative amounts, blank ids and bad funds, stamps the current version and
 * normalizes the result. encode normalizes before serializing and appends a newline. Parse and
 * decode failures are wrapped in InvalidDocumentException.
 */
package fr.dorsaza.core

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Lit et écrit le document JSON.
 *
 * Un document v1 est migré vers la version courante : `amountCents` devient `amount`
 * (arrondi à l'unité), la devise devient XAF.
 */
object DocumentCodec {
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        encodeDefaults = true
        // Extra keys in a file are skipped rather than failing decoding.
        ignoreUnknownKeys = true
    }

    fun encode(document: Document): String =
        json.encodeToString(Document.serializer(), document.normalized()) + "\n"

    fun decode(text: String): Document {
        val tree = try {
            json.parseToJsonElement(text)
        } catch (e: Exception) {
            throw InvalidDocumentException("JSON illisible : ${e.message}", e)
        }
        val obj = tree as? JsonObject
            ?: throw InvalidDocumentException("Le fichier n'est pas un objet JSON")
        // A missing or non-integer version is rejected before any migration runs.
        val version = (obj["version"] as? JsonPrimitive)?.intOrNull
            ?: throw InvalidDocumentException("Numéro de version absent ou invalide")
        if (version > DOCUMENT_VERSION) throw UnsupportedVersionException(version)
        if (version < 1) throw InvalidDocumentException("Numéro de version invalide : $version")

        // Only version 1 is rewritten; versions 2 up to DOCUMENT_VERSION are decoded unchanged.
        val migrated = if (version == 1) migrateFromV1(obj) else obj

        val document = try {
            json.decodeFromJsonElement(Document.serializer(), migrated)
        } catch (e: Exception) {
            throw InvalidDocumentException("Contenu invalide : ${e.message}", e)
        }

        // These checks run after decoding, so they also catch values that migration produced.
        document.operations.firstOrNull { it.amount < 0 }?.let {
            throw InvalidDocumentException("Montant négatif pour l'opération ${it.id}")
        }
        if (document.categories.any { it.id.isBlank() } ||
            document.operations.any { it.id.isBlank() } ||
            document.accounts.any { it.id.isBlank() } ||
            document.funds.any { it.id.isBlank() }
        ) {
            throw InvalidDocumentException("Identifiant vide")
        }
        document.funds.firstOrNull {
            it.members <= 0 || it.contribution < 0 || it.pot < 0
        }?.let {
            throw InvalidDocumentException("Tontine « ${it.name} » invalide (membres ou montants)")
        }

        // Older documents come back stamped with the current version, so the next encode writes
        // the current format.
        return document.copy(version = DOCUMENT_VERSION).normalized()
    }

    /** v1 → v4 : `amountCents` → `amount` dans chaque opération, devise XAF. */
    private fun migrateFromV1(obj: JsonObject): JsonObject = buildJsonObject {
        // Keys are only rewritten when present, so a v1 object with no currency key still has none
        // after migration.
        for ((key, value) in obj) {
            when (key) {
                "version" -> put("version", DOCUMENT_VERSION)
                "currency" -> put("currency", DEFAULT_CURRENCY)
                "operations" -> put(
                    "operations",
                    (value as? JsonArray)?.let { array -> JsonArray(array.map { migrateOperation(it) }) } ?: value,
                )
                else -> put(key, value)
            }
        }
    }

    /** Les centimes positifs sont arrondis à l'unité la plus proche ; les autres valeurs sont reprises telles quelles. */
    private fun migrateOperation(element: JsonElement): JsonElement = when (element) {
        !is JsonObject -> element
        else -> buildJsonObject {
            for ((key, value) in element) {
                // amountCents is dropped here so only the derived amount reaches the decoder.
                if (key == "amountCents") continue
                put(key, value)
            }
            val cents = (element["amountCents"] as? JsonPrimitive)?.longOrNull
            // For example, 1250 cents gives (1250+50)/100 = 13, and 1249 gives 12. A negative
            // value is kept as is and is then rejected by decode.
            if (cents != null) put("amount", if (cents >= 0) (cents + 50) / 100 else cents)
        }
    }
}
