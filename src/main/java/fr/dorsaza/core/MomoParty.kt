package fr.dorsaza.core

/** Une contrepartie identifiée par au moins une info (téléphone, code, nom). */
data class MomoParty(val name: String, val phone: String?, val code: String?) {
    /**
     * Phone wins over code, code over name; case and padding never split keys.
     */
    val key: String get() = (phone ?: code ?: name).trim().lowercase().replace('|', ' ')
}
