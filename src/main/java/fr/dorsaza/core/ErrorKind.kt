package fr.dorsaza.core

/** Catégorie d'une erreur. */
enum class ErrorKind {
    NETWORK,
    AUTH,
    NOT_FOUND,
    INVALID_REMOTE,
    CONFLICT,
    /**
     * Catch-all for errors that fit none of the other kinds.
     */
    OTHER,
}
