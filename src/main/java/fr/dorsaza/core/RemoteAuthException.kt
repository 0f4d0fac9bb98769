package fr.dorsaza.core

/** Échec d'authentification auprès du serveur distant. */
class RemoteAuthException(message: String) : RemoteException(message)
