package fr.dorsaza.app

/** Configuration de synchronisation (dépôt, chemin du fichier, jeton d'accès). */
data class SyncConfig(
    val repo: String,
    val path: String,
    val token: String,
)
