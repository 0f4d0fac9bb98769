package fr.dorsaza.app

import java.net.URLEncoder

/**
 * Adresses publiques de l'application, en un seul endroit pour ne pas les répéter à travers le
 * code.
 */
object Links {
    /** Nom de l'application. */
    const val APP_NAME = "Ban"

    /** Nom de l'éditeur. */
    const val EDITOR_NAME = "Jean Exemple (JE)"

    /** Site public de l'application. */
    const val PUBLIC_PAGE = "https://portfolio.example/ban"

    /** Site de l'éditeur. */
    const val PORTFOLIO = "https://portfolio.example"

    /** Adresse e-mail de contact. */
    const val EMAIL = "contact@portfolio.example"

    /** Contact WhatsApp, en format international sans le « + ». */
    const val WHATSAPP = "237600000000"

    /** Numéro de paiement Mobile Money. */
    const val MOMO_NUMBER = "600000000"

    /** Le lien ouvrant WhatsApp sur ce numéro, avec un message pré-rempli (UTF-8 correct). */
    fun whatsappUrl(message: String): String =
        "https://wa.me/$WHATSAPP?text=" + URLEncoder.encode(message, "UTF-8")

    /** Message de partage de l'application, au « tu ». */
    const val SHARE_TEXT =
        "Je te conseille Ban : l'appli pour suivre ses dépenses, ses dettes et sa tontine " +
            "en FCFA, et lire ses SMS MoMo. Télécharge-la ici : $PUBLIC_PAGE"
}
