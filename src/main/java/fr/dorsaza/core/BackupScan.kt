package fr.dorsaza.core

/**
 * Résultat d'analyse d'un fichier : le scan, le nombre d'éléments par
 * provenance et s'il s'agit d'un fichier de sauvegarde.
 */
data class BackupScan(
    val scan: MomoScan,
    val fromSender: Int,
    val fromOthers: Int,
    val isBackupFile: Boolean,
)
