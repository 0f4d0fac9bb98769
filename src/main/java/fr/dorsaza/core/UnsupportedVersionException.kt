package fr.dorsaza.core

/**
 * Un fichier écrit dans un format plus récent que celui que l'application sait lire. Distincte de
 * [InvalidDocumentException] : un fichier plus récent n'est pas un fichier corrompu.
 */
class UnsupportedVersionException(val version: Int) :
    Exception("Format de fichier trop récent (version $version)")
