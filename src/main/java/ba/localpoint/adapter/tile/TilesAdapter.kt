/*
 * Shows tiles in a drag-to-reorder list built on the draglistview DragItemAdapter, with one row
 * per entry in the library's itemList. Each bind draws its row through TileViewHolder.set and
 * wires a click that calls onClick and then redraws that row. isEditing only decides whether added
 * tiles show their reorder handle.
 */
package ba.localpoint.adapter.tile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import ba.localpoint.R
import ba.localpoint.model.tile.Tile
import ba.localpoint.view.custom.CustomTextView

import com.woxthebox.draglistview.DragItemAdapter

class TilesAdapter : DragItemAdapter<Tile, TilesAdapter.TileViewHolder>() {
    var onClick: ((Tile) -> (Unit))? = null
    /**
     * Read only at bind and click time, so changing it leaves already bound rows as they are until
     * they are bound again.
     */
    var isEditing = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        return TileViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.settings_drawer_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        // Runs the library's own binding for the holder before this row's content is drawn.
        super.onBindViewHolder(holder, position)

        val tile = itemList[position]

        holder.set(tile, isEditing)
        // Redrawing right after the callback picks up any change it made to the tile, such as
        // isAdded, without notifying the adapter.
        holder.itemView.setOnClickListener {
            onClick?.invoke(tile)
            holder.set(tile, isEditing)
        }
    }

    override fun getUniqueItemId(position: Int): Long {
        // Tile ids serve as the library's item ids, so two tiles with the same id would share one.
        return itemList[position].id.toLong()
    }

    class TileViewHolder(val view: View) :
        DragItemAdapter.ViewHolder(
            view,
            view.findViewById<ImageView>(R.id.tile_reorder).id,
            true
        ) {
        fun set(tile: Tile, isEditing: Boolean) {
            val titleView = view.findViewById<CustomTextView>(R.id.drawer_item_title)
            titleView.text = tile.title

            // The checkmark shows only for added tiles, and the handle only for added tiles while
            // editing. An added tile outside editing shows the checkmark without the handle, and a
            // tile that is not added hides both.
            if (tile.isAdded) {
                view.findViewById<ImageView>(R.id.tile_checkmark).visibility = View.VISIBLE


                if (isEditing) {
                    view.findViewById<ImageView>(R.id.tile_reorder).visibility = View.VISIBLE
                } else {
                    view.findViewById<ImageView>(R.id.tile_reorder).visibility = View.GONE

                }
            } else {
                view.findViewById<ImageView>(R.id.tile_checkmark).visibility = View.GONE
                view.findViewById<ImageView>(R.id.tile_reorder).visibility = View.GONE
            }
        }
    }
}
