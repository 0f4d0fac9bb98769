/*
 * Converts StoredState to and from pretty-printed JSON. The sync metadata sits beside a nested
 * document object whose format is entirely DocumentCodec's. decode tolerates missing metadata
 * fields but turns any other failure into InvalidDocumentException, letting
 * UnsupportedVersionException through unchanged.
 */
package fr.dorsaza.core

import java.io.IOException
import java.time.Instant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Sérialisation de [StoredState] pour l'état local. */
object StateCodec {
    /**
     * The opt-in is required because prettyPrintIndent is an experimental kotlinx.serialization
     * setting.
     */
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
    }

    @Throws(IOException::class)
    fun encode(state: StoredState): String {
        val root = buildJsonObject {
            put("dirty", state.dirty)
            // Stored in ISO-8601 form via Instant.toString so Instant.parse can read it back; a
            // null value becomes JSON null.
            put("lastSyncAt", state.lastSyncAt?.toString())
            put("lastError", state.lastError)
            // The codec's text is parsed back into a JSON element so the document nests as an
            // object rather than as an escaped string.
            put("document", json.parseToJsonElement(DocumentCodec.encode(state.document)))
        }
        return json.encodeToString(JsonObject.serializer(), root)
    }

    fun decode(text: String): StoredState {
        // Valid JSON that is not an object, such as an array, yields null and falls through to the
        // "invalide" error.
        val root = try {
            json.parseToJsonElement(text) as? JsonObject
        } catch (e: Exception) {
            throw InvalidDocumentException("État local illisible : ${e.message}", e)
        } ?: throw InvalidDocumentException("État local invalide")
        val document = (root["document"] as? JsonObject)
            ?: throw InvalidDocumentException("État local sans document")
        // A missing or non-boolean dirty defaults to false, and missing or null timestamps and
        // errors become null; the document is re-serialized to compact text for DocumentCodec.
        try {
            return StoredState(
                document = DocumentCodec.decode(document.toString()),
                dirty = (root["dirty"] as? JsonPrimitive)?.booleanOrNull ?: false,
                lastSyncAt = (root["lastSyncAt"] as? JsonPrimitive)
                    ?.takeUnless { it is JsonNull }?.content?.let(Instant::parse),
                lastError = (root["lastError"] as? JsonPrimitive)
                    ?.takeUnless { it is JsonNull }?.content,
            )
        } catch (e: InvalidDocumentException) {
            // Rethrown as is so errors from DocumentCodec keep their own message instead of being
            // wrapped a second time.
            throw e
        } catch (e: UnsupportedVersionException) {
            throw e
        } catch (e: Exception) {
            // Catches anything else, such as a badly formatted lastSyncAt rejected by
            // Instant.parse.
            throw InvalidDocumentException("État local invalide : ${e.message}", e)
        }
    }
}
