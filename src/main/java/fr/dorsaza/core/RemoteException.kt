package fr.dorsaza.core

/** Base de toutes les erreurs de synchronisation distante. */
open class RemoteException(message: String, cause: Throwable? = null) : Exception(message, cause)
