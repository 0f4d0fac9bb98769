package fr.dorsaza.core

import java.time.Instant

/** Snapshot du document plus les métadonnées de synchronisation. */
data class StoredState(
    val document: Document = Document(),
    val dirty: Boolean = false,
    val lastSyncAt: Instant? = null,
    val lastError: String? = null,
)
