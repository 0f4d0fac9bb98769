package fr.dorsaza.app

/** Taille maximale d'un texte lu, en caractères. */
private const val MAX_TEXT_CHARS = 2_000_000

/** Nombre de caractères lus au début d'un fichier pour reconnaître son format. */
private const val HEAD_CHARS = 8 * 1024
