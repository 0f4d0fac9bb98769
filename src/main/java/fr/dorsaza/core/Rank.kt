package fr.dorsaza.core

import java.time.Instant

/**
 * Une version d'une dépense : son horodatage, si elle a été supprimée, et la ligne qui la décrit.
 * Des deux versions d'une même dépense, la plus récente est la plus grande. À horodatage égal, la
 * suppression l'emporte ; à égalité encore, le contenu départage, pour que l'ordre soit total.
 */
internal data class Rank(
    val updatedAt: Instant,
    val deleted: Boolean,
    val content: String,
) : Comparable<Rank> {

    override fun compareTo(other: Rank): Int {
        updatedAt.compareTo(other.updatedAt).let { if (it != 0) return it }
        // Boolean orders false before true, so a deletion ranks above a live version with the same
        // timestamp.
        deleted.compareTo(other.deleted).let { if (it != 0) return it }
        return content.compareTo(other.content)
    }
}
