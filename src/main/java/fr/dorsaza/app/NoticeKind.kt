package fr.dorsaza.app

/** La nature d'un message de l'import Mobile Money. */
enum class NoticeKind { ERROR, SUCCESS, INFO }
