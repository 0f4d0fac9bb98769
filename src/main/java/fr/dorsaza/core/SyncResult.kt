package fr.dorsaza.core

sealed interface SyncResult {
    /**
     * pushed is false when the remote already held the merged content.
     */
    data class Success(val pushed: Boolean) : SyncResult
    data class Failure(val kind: ErrorKind, val message: String) : SyncResult {
        /** Erreurs transitoires (réseau, conflit) pouvant être retentées. */
        val retryable: Boolean get() = kind == ErrorKind.NETWORK || kind == ErrorKind.CONFLICT
    }
}
