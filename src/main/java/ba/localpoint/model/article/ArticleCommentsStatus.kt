package ba.localpoint.model.article

/**
 * Numeric codes are not in declaration order: READONLY is 1 and ENABLED is 2.
 */
enum class ArticleCommentsStatus(val value: Int) {
        DISABLED(0),
        ENABLED(2),
        READONLY(1);

        companion object {
                fun from(value: Int): ArticleCommentsStatus {
                        // Throws on any unknown code rather than picking a default.
                        return values().find { it.value == value }!!
                }
        }
}
