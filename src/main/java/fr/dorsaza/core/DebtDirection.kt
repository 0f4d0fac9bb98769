package fr.dorsaza.core

/**
 * Only two directions exist, so a when over them needs both branches.
 */
enum class DebtDirection {
    /** I owe this money to the other person. */
    OWED_BY_ME,

    /** The other person owes this money to me. */
    OWED_TO_ME,
}
