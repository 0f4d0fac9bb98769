package fr.dorsaza.core

/** Une personne/marchand à qualifier, avec son total et son choix courant. */
data class MomoContact(
    val direction: MomoDirection,
    val key: String,
    val name: String,
    val count: Int,
    val total: Long,
    val choice: MomoChoice,
    val isNew: Boolean,                 // jamais vu auparavant
    val options: List<MomoChoice>,      // catégories proposées pour ce contact
)
