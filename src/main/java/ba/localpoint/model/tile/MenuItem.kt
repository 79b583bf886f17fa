/*
 * Groups a parent tile with its child tiles as one expandable list group under the given title.
 */
package ba.localpoint.model.tile

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class MenuItem(title: String, var tile: Tile, tiles: List<Tile>) : ExpandableGroup<Tile>(title, tiles) {

}
