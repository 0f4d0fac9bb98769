/*
 * Serializable category record; updatedAt is encoded through InstantSerializer, and deleted
 * defaults to false.
 */
package fr.dorsaza.core

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: String,
    val name: String,
    @Serializable(InstantSerializer::class) val updatedAt: Instant,
    val deleted: Boolean = false,
)
