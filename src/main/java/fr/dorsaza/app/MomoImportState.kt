package fr.dorsaza.app

import fr.dorsaza.core.ImportedOperation
import fr.dorsaza.core.MomoBalance
import fr.dorsaza.core.MomoContact

/** L'état de l'import des SMS Mobile Money, réuni à un seul endroit. */
data class MomoImportState(
    /** Un traitement est en cours. */
    val busy: Boolean = false,
    /** Période des SMS lus, en jours. */
    val periodDays: Int = 0,
    /** Les chiffres des SMS lus. */
    val stats: MomoStats = MomoStats(),
    /** Les personnes reconnues aux numéros. */
    val contacts: List<MomoContact> = emptyList(),
    /** Les opérations retenues pour l'import. */
    val operations: List<ImportedOperation> = emptyList(),
    /** Le solde extrait des SMS. */
    val balance: MomoBalance? = null,
    /** Les lignes qui n'ont pas été reconnues. */
    val unrecognized: List<String> = emptyList(),
    /** Nombre d'opérations déjà importées. */
    val alreadyImported: Int = 0,
    /** Le message à montrer au-dessus de la liste. */
    val notice: MomoNotice? = null,
) {
    /** Vrai dès qu'au moins un SMS a été reconnu. */
    val hasBatch: Boolean get() = stats.recognized > 0
}
