/*
 * Enumerates navigation destinations; isTopLevel is true for exactly HOME, OPS, REPORT and MORE.
 */
package fr.dorsaza.app.ui

enum class Screen {
    HOME, OPS, REPORT, MORE, QUICK_ADD, EDITOR, DEBTS, PERSON, TONTINE,
    ACCOUNTS, CATEGORIES, SETTINGS, ABOUT, LEGAL, MOMO, COFFEE, SECURITY;

    val isTopLevel get() = this == HOME || this == OPS || this == REPORT || this == MORE
}
