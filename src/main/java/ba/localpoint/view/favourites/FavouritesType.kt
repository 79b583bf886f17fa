/*
 * Each value is the "type" extra FavouritesActivity reads to pick its list.
 */
package ba.localpoint.view.favourites

enum class FavouritesType(val value: Int) {
    ARTICLES(0),
    EPAPERS(1)
}
