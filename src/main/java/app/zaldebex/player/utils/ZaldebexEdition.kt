package app.zaldebex.player.utils

/** What this edition of the app (the TV one) carries. */
object ZaldebexEdition {
    /** The edition name sent to the licensing server. */
    const val EDITION = "tv"

    /** This edition has the secure connection (relay and tunnel modes). */
    const val SECURE_CONNECTION = true
}
