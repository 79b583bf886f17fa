/*
 * Drives an expandable navigation drawer list whose groups are MenuItem entries and whose children
 * are their Tile items, with both kinds of row inflated from the same layout. Selections leave
 * through onDidSelect: a group with children reports its tile with false and still expands or
 * collapses through the base class, while a childless group or any child reports its tile with
 * true.
 */
package ba.localpoint.adapter.navigation_drawer

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import ba.localpoint.App
import ba.localpoint.R
import ba.localpoint.model.tile.MenuItem
import ba.localpoint.model.tile.Tile
import ba.localpoint.utils.pixelToDp
import ba.localpoint.utils.config.Config
import ba.localpoint.view.custom.CustomTextView

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

/**
 * menuItems is indexed by group position in onGroupClick, so it must stay in the same order as the
 * groups handed to the base class.
 */
class DrawerAdapter(var menuItems: List<MenuItem>, private val onDidSelect: (Tile, Boolean) -> Unit)
    : ExpandableRecyclerViewAdapter<DrawerAdapter.MenuItemViewHolder, DrawerAdapter.SubmenuItemViewHolder>(menuItems) {

    override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): MenuItemViewHolder =
        MenuItemViewHolder(LayoutInflater.from(parent?.getContext()).inflate(R.layout.drawer_item, parent, false))

    override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): SubmenuItemViewHolder =
        SubmenuItemViewHolder(LayoutInflater.from(parent?.getContext()).inflate(R.layout.drawer_item, parent, false))

    override fun onGroupClick(flatPos: Int): Boolean {
        // Rows of expanded groups come before, so the flat position is turned into the group's.
        val groupPos = expandableList.getUnflattenedPosition(flatPos).groupPos
        // Only groups with children report here, with false, marking an expand or collapse rather
        // than a final choice.
        if (menuItems[groupPos].items.isNotEmpty()) {
            this.onDidSelect(menuItems[groupPos].tile, false)
        }

        return super.onGroupClick(flatPos)
    }

    override fun onBindChildViewHolder(holder: SubmenuItemViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int) {
        // Child entries are cast to Tile, so every group's items must be Tile instances.
        val tile = group!!.items[childIndex] as Tile
        holder?.titleView?.text = tile.title

        holder?.itemView?.setOnClickListener { this.onDidSelect(tile, true) }
    }

    override fun onBindGroupViewHolder(holder: MenuItemViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?) {
        if (group != null) {
            holder?.titleView?.text = group.title

            if (group.items.isNotEmpty()) {
                holder?.arrowView?.setImageResource(R.drawable.ic_down)
                holder?.arrowView?.visibility = View.VISIBLE
                // A holder last bound to a childless entry gets the group's own listener back.
                holder?.itemView?.setOnClickListener(holder)
            } else {
                // A menu entry without children selects its tile directly
                holder?.itemView?.setOnClickListener { this.onDidSelect((group as MenuItem).tile, true) }
                holder?.arrowView?.visibility = View.GONE
            }
        }
    }

    class MenuItemViewHolder(view: View) : GroupViewHolder(view) {
        val titleView = view.findViewById<CustomTextView>(R.id.drawer_item_title)
        val arrowView = view.findViewById<ImageView>(R.id.tile_checkmark)
    }

    class SubmenuItemViewHolder(view: View) : ChildViewHolder(view) {
        val titleView = view.findViewById<CustomTextView>(R.id.drawer_item_title)

        init {
            // The font is loaded from assets each time a child holder is created, using the name
            // in Config.UI.font under the fonts folder.
            titleView.typeface = Typeface.createFromAsset(App.context.assets, "fonts/" + Config.UI.font)
            // Left padding grows by pixelToDp(64) so child rows sit indented under their group,
            // while the other sides keep the layout's values.
            titleView.setPadding(titleView.paddingLeft + pixelToDp(64), titleView.paddingTop,
                    titleView.paddingRight, titleView.paddingBottom)
        }
    }

}
