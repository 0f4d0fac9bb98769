package fr.dorsaza.app

/** Un message de l'import Mobile Money, avec une indication facultative sur la suite. */
data class MomoNotice(val kind: NoticeKind, val text: String, val hint: String? = null)
