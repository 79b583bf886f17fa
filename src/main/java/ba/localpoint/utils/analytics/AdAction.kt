package ba.localpoint.utils.analytics

/**
 * Represents the type of action a user performed on an ad.
 */
enum class AdAction(val value: String) {
    OPEN_LINK("open_link"),
    OPEN_MAP("open_map"),
    OPEN_EMAIL("open_email"),
    OPEN_SHARE("open_share"),
    CALL("call"),
    OPEN_FULLSCREEN("open_fullscreen");

    companion object {
        /**
         * Looks up the action by its wire string. An unknown string makes firstOrNull return null
         * and the !! then throws, so callers must pass one of the listed values.
         */
        fun from(value: String) = values().firstOrNull { it.value == value }!!
    }
}
