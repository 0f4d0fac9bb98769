package fr.dorsaza.core

/** Conflit de version avec le fichier distant. */
class RemoteConflictException(message: String) : RemoteException(message)
