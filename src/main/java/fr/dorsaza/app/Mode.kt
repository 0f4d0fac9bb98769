package fr.dorsaza.app

/** Le mode d'affichage choisi : « Simple » ou « Complet ». */
enum class Mode { SIMPLE, COMPLET }
