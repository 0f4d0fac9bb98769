/*
 * Two-value money flow direction, in or out, carried by each MomoContact.
 */
package fr.dorsaza.core

enum class MomoDirection { IN, OUT }
