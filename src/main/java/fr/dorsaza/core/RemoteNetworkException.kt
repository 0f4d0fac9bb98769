package fr.dorsaza.core

/** Erreur réseau ou serveur. */
class RemoteNetworkException(
    message: String,
    cause: Throwable? = null,
) : RemoteException(message, cause)
