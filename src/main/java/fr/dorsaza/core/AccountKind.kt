/*
 * Lists the account kinds; each value is written to and read from data under its lowercase
 * SerialName.
 */
package fr.dorsaza.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AccountKind {
    @SerialName("cash") CASH,
    @SerialName("momo") MOMO,
    @SerialName("other") OTHER,
}
