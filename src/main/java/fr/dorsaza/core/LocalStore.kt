package fr.dorsaza.core

/** Le contrat du stockage local : charger, sauver. */
interface LocalStore {

    /** L'état stocké. */
    fun load(): StoredState?

    /**
     * Writes a whole StoredState, the counterpart of load.
     */
    fun save(state: StoredState)
}
