/*
 * Pairs two stream item kinds with the lowercase string codes held in value.
 */
package ba.localpoint.model.article

enum class ArticleStreamItemType(val value: String) {
        ROTATOR("rotator"),
        EPAPER("epaper");
}
