@file:JvmName("SyncWorkerKt")

package fr.dorsaza.app

/**
 * Base URL of the GitHub REST API, with no trailing slash.
 */
const val GITHUB_API = "https://api.github.com"
