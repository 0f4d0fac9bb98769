package fr.dorsaza.app

/** Les chiffres d'un lot de SMS : examinés, reconnus, sans intérêt, non reconnus. */
data class MomoStats(
    val total: Int = 0,
    val recognized: Int = 0,
    val ignored: Int = 0,
    val unrecognized: Int = 0,
)
