package fr.dorsaza.core

/** Net des mouvements par personne. */
data class PersonBalance(val name: String, val net: Long)
