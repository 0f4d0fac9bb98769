package fr.dorsaza.core

/** Le dépôt ou le fichier n'existe pas sur le remote. */
class RemoteNotFoundException(
    message: String,
) : RemoteException(message)
