/*
 * Backs the main list with a header row, one row per screenshot, an optional spinner row while
 * themes load, then one card per theme. set() swaps in the themes and clears loading, and view
 * types 0–3 decide how each row is built and bound. Holders keep no child references, so binding
 * reaches children by their index in the built layout.
 */
package com.custom.theme

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class ThemeAdapter(private val manager: AppManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context = manager.activity
    private val images = screenshots(context)
    private var themes = listOf<Theme>()
    private var loading = true

    fun set(list: List<Theme>) {
        themes = list
        loading = false
        notifyDataSetChanged()
    }

    /**
     * This changes the item count without notifying, so the caller has to refresh the adapter
     * afterwards.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * With 3 screenshots and 2 themes this gives 1 + 3 + 1 + 2 = 7 rows while loading, and 6 after
     * set().
     */
    override fun getItemCount() = 1 + images.size + (if (loading) 1 else 0) + themes.size

    override fun getItemViewType(position: Int) = when {
        position == 0 -> 0
        position <= images.size -> 1
        // Only the first row after the screenshots can be the spinner. Every later row, and that
        // row too when not loading, is a theme card.
        loading && position == images.size + 1 -> 3
        else -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            // Child order matters: onBindViewHolder reads child 1 as the downloads text and child
            // 2 as the apply button.
            0 -> LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply { setText(R.string.app_name) })
                addView(TextView(context))
                addView(Button(context).apply { setOnClickListener { manager.apply() } })
                addView(ImageButton(context).apply {
                    setImageResource(android.R.drawable.ic_menu_more)
                    setOnClickListener { manager.openMenuLayout(it, true) }
                })
            }
            1 -> ImageView(context).apply { adjustViewBounds = true }
            2 -> LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(ImageView(context).apply { adjustViewBounds = true })
                addView(TextView(context))
            }
            else -> ProgressBar(context)
        }
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (holder.itemViewType) {
            0 -> {
                view as ViewGroup
                (view.getChildAt(1) as TextView).text = context.getString(R.string.downloads, manager.downloadCount)
                (view.getChildAt(2) as Button).setText(if (manager.isAvailable()) R.string.apply else R.string.get_launcher)
            }
            1 -> {
                Picasso.get().load(images[position - 1]).into(view as ImageView)
                // position - 1 is the screenshot index, which is also the PageAdapter page that
                // fullPreview opens.
                view.setOnClickListener { manager.fullPreview(position - 1) }
            }
            2 -> {
                // Counting back from the end works with or without the spinner row: at itemCount 6
                // with 2 themes, position 5 maps to index 1.
                val theme = themes[position - itemCount + themes.size]
                view as ViewGroup
                Picasso.get().load(theme.image).into(view.getChildAt(0) as ImageView)
                (view.getChildAt(1) as TextView).text = theme.name
                view.setOnClickListener { manager.playStore(theme.packageName) }
            }
        }
    }
}
