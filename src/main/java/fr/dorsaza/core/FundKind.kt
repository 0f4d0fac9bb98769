package fr.dorsaza.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Type de cagnotte. TONTINE garde le tour/lot et la livre (tournante, debout ou
// assis) ; GOAL est une épargne vers un montant cible sur une échéance — sans
// tour ni rotation. Valeurs JSON stables.
@Serializable
enum class FundKind {
    /**
     * JSON stores these strings, not constant names; changing one breaks decoding existing data.
     */
    @SerialName("tontine")
    TONTINE,

    @SerialName("goal")
    GOAL,
}
