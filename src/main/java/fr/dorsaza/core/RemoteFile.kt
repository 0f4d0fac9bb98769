package fr.dorsaza.core

/** Contenu d'un fichier distant et son sha. */
data class RemoteFile(
    val content: String,
    val sha: String,
)
