package fr.dorsaza.core

/** Réponse inattendue du serveur. */
class RemoteProtocolException(
    message: String,
) : RemoteException(message)
