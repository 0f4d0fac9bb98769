package fr.dorsaza.core

/** Échec du déchiffrement d'un fichier distant : phrase secrète erronée, ou fichier altéré. */
class RemoteDecryptException(message: String) : RemoteException(message)
