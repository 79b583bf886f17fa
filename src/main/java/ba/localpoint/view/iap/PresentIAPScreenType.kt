/*
 * Maps the Int codes 0 and 1 to IAP screen variants, so the choice can travel as a plain Int.
 */
package ba.localpoint.view.iap

enum class PresentIAPScreenType(val value: Int) {
    NORMAL(0),
    FOR_EPAPER(1);

    companion object {
        /**
         * Any code other than 0 or 1 makes find return null, and the !! then throws a
         * NullPointerException.
         */
        fun from(value: Int) = PresentIAPScreenType.values().find { it.value == value }!!
    }
}
