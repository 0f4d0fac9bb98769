package fr.dorsaza.core

/** Version de format du document. */
const val DOCUMENT_VERSION = 4

/** Devise par défaut. */
const val DEFAULT_CURRENCY = "XAF"
