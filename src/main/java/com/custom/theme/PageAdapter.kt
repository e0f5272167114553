/*
 * Feeds a ViewPager one ImageView per bundled screenshot, loaded by Picasso. Tapping any page
 * calls manager.onClose().
 */
package com.custom.theme

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.squareup.picasso.Picasso

/**
 * ThemeAdapter uses the same list, so pager page i and screenshot row i+1 show the same asset. The
 * !! throws if the asset listing returns null.
 */
internal fun screenshots(context: Context) = context.assets.list("res")!!.map { "file:///android_asset/res/$it" }

class PageAdapter(private val manager: AppManager) : PagerAdapter() {
    private val images = screenshots(manager.activity)

    override fun getCount() = images.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int) = ImageView(container.context).also {
        Picasso.get().load(images[position]).into(it)
        it.setOnClickListener { manager.onClose() }
        container.addView(it)
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
}
