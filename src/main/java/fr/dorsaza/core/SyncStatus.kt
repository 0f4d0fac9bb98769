/*
 * Three synchronization states: synced, pending and error.
 */
package fr.dorsaza.core

enum class SyncStatus { SYNCED, PENDING, ERROR }
