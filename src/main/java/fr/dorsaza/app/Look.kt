package fr.dorsaza.app

/** Le visuel choisi : « Citron » ou « Classique ». */
enum class Look { CITRON, CLASSIQUE }
