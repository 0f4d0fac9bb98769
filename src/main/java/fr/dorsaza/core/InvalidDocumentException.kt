package fr.dorsaza.core

/** Un fichier de sauvegarde qui ne se relit pas. */
class InvalidDocumentException(message: String, cause: Throwable? = null) : Exception(message, cause)
