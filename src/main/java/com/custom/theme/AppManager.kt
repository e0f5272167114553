/*
 * Runs a single-activity theme browser. create inflates the layout, wires up the menu actions,
 * draws blurred backgrounds from a bundled cover image and sets up a two-column grid. It also
 * decides from stored timestamps whether a rating prompt is due, then asks ThemeManager to load.
 * Results come back through onLoaded or onError, which do nothing once destroy has run. The
 * companion PACKAGE and CLASS name an external component that apply launches, and the menu and
 * preview overlay visibility decide what backPressed consumes.
 */
package com.custom.theme

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.squareup.picasso.Picasso
import com.startapp.sdk.adsbase.StartAppAd

import kotlin.math.hypot

class AppManager(val activity: Activity) {
    /**
     * Set only by destroy; onLoaded, onError and showReviewAlert check it so results arriving
     * after destroy do not touch the activity's views or show dialogs.
     */
    private var destroyed: Boolean = false

    companion object {
        /**
         * Shared by all instances; a null or blank PACKAGE makes isAvailable true and makes apply
         * show a connectivity dialog instead of launching anything.
         */
        internal var PACKAGE: String? = ""
        internal var CLASS: String? = ""

        /**
         * Returns the application's enabled flag, so an installed but disabled package reports
         * false; any exception, including the one thrown for an unknown package, also gives false.
         */
        fun isInstalled(context: Context, packageName: String) =
            try {
                context.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                ).enabled
            } catch (e: Exception) {
                false
            }

        fun isNetworkConnected(context: Context): Boolean =
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // Only cellular, Wi-Fi and ethernet transports count as connected; with no active
                // network the capabilities are null and the result is false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    } ?: false
                } else {
                    cm.activeNetworkInfo?.run { isConnected } ?: false
                }
            } catch (e: Exception) {
                false
            }

    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var frameOverlay: FrameLayout
    private lateinit var close: ImageButton
    private lateinit var pager: ViewPager
    private lateinit var mainLayout: View
    private lateinit var menuLayout: FrameLayout
    private lateinit var adapter: ThemeAdapter
    /**
     * Computed once in create and cleared by showReviewAlert, so one instance prompts at most
     * once.
     */
    private var shouldShowRate: Boolean = false
    /**
     * Replaced by the value passed to onLoaded.
     */
    internal var downloadCount: Int = 500

    fun create(savedInstanceState: Bundle?) {
        // Must run before the lookups below; every lateinit view field stays unset, and throws on
        // access, until create has run.
        activity.setContentView(R.layout.layout)
        recyclerView = activity.findViewById(R.id.recycler_view)
        frameOverlay = activity.findViewById(R.id.over)
        pager = activity.findViewById(R.id.pager)
        mainLayout = activity.findViewById(R.id.main_layout)
        menuLayout = activity.findViewById(R.id.menu)
        close = activity.findViewById(R.id.close)
        loadMenu()
        pager.adapter = PageAdapter(this)
        adapter = ThemeAdapter(this)
        close.setOnClickListener { openMenuLayout(it, false) }
        val imageView: ImageView = activity.findViewById(R.id.blur)
        val menuImageView: ImageView = activity.findViewById(R.id.blur_menu)
        Picasso
            .get()
            .load("file:///android_asset/res/cover.webp")
            .transform(BlurTransformation(activity))
            .into(imageView)
        menuImageView.alpha = 0.9f
        Picasso
            .get()
            .load("file:///android_asset/res/cover.webp")
            .transform(BlurTransformation(activity))
            .into(menuImageView)
        val gridLayoutManager = GridLayoutManager(activity, 2)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // View type 2 takes one of the two columns, so two such items share a row; every other
            // type spans the full width.
            override fun getSpanSize(position: Int) =
                if (adapter.getItemViewType(position) == 2) 1 else 2
        }

        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter
        val preferences = activity.getSharedPreferences("Application_Preferences", Context.MODE_PRIVATE)
        val themeApplyMillis = preferences.getLong("THEME_APPLY_MILLIS", 0)
        val rateMillis = preferences.getLong("RATE_MILLIS", 0)
        val popupTime = preferences.getLong("POPUP_TIME", 0)
        val rateCount = preferences.getInt("RATE_COUNT", 0)

        // Prompt only if a theme was applied after the last popup. When all keys are absent, 0 > 0
        // fails, so no prompt appears before apply first records THEME_APPLY_MILLIS. Up to three
        // ratings the gap since the last rating must exceed 15 minutes; after that it is rateCount
        // × 5 hours, e.g. 4 gives 20 hours. At least 5 minutes must also pass since the last
        // popup.
        if (themeApplyMillis > popupTime) {
            shouldShowRate = System.currentTimeMillis() - rateMillis >
                    (if (rateCount > 3) rateCount * 5 * DateUtils.HOUR_IN_MILLIS else 900000L) &&
                    System.currentTimeMillis() - popupTime > 300000L
        }
        // Runs last because onLoaded and onError use adapter and shouldShowRate, which are set
        // above.
        ThemeManager.load(this)
    }

    fun openMenuLayout(fab: View, show: Boolean) {
        // fab.x and fab.y are relative to the fab's parent, so the reveal centre is the fab's
        // centre in that parent's coordinates.
        val fabCenterX = (fab.x + fab.width / 2).toInt()
        val fabCenterY = (fab.y + fab.height / 2).toInt()
        val vw = menuLayout.width
        val vh = menuLayout.height
        // Circular reveal needs API 21, so older devices just toggle visibility without animation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            menuLayout.visibility = if (show) View.VISIBLE else View.INVISIBLE
            return
        }
        // Radius is the diagonal of the menu; if the menu has not been measured yet, the screen
        // diagonal is used instead, e.g. 1080×1920 gives about 2203 px.
        val endRadius = if (vw == 0 || vh == 0) {
            hypot(
                activity.resources.displayMetrics.widthPixels.toDouble(),
                activity.resources.displayMetrics.heightPixels.toDouble()
            ).toFloat()
        } else {
            hypot(vw.toDouble(), vh.toDouble()).toFloat()
        }

        if (show) {
            val reveal = ViewAnimationUtils
                .createCircularReveal(
                    menuLayout,
                    fabCenterX,
                    fabCenterY,
                    0f,
                    endRadius
                )
            // Made visible before starting so the growing circle is what appears.
            menuLayout.visibility = View.VISIBLE
            reveal.duration = 400
            reveal.start()
        } else {
            val anim = ViewAnimationUtils
                .createCircularReveal(
                    menuLayout,
                    fabCenterX,
                    fabCenterY,
                    endRadius,
                    0f
                )
            // Hidden only when the shrink ends; until then visibility stays VISIBLE, so
            // backPressed during the 400 ms still sees the menu as open.
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    menuLayout.visibility = View.INVISIBLE
                }
            })

            anim.duration = 400
            anim.start()
        }
    }

    private fun loadMenu() {
        val deleteAppLauncher = activity.findViewById<View>(R.id.menu_delete)
        // ACTION_DELETE with this app's package URI asks the system to uninstall this app; any
        // failure to start is ignored.
        deleteAppLauncher.setOnClickListener {
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_DELETE, Uri.parse(
                            "package:" + activity.packageName
                        )
                    )
                )
            } catch (ignored: Exception) {
            }
        }
        val rate = activity.findViewById<View>(R.id.menu_rate)
        rate.setOnClickListener {
            playStore(activity.packageName)
        }
        val menuPolicy = activity.findViewById<View>(R.id.menu_policy)
        menuPolicy.setOnClickListener {
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://policy-page.example/32-2/")
                    )
                )
            } catch (ignored: Exception) {
            }
        }
        val share = activity.findViewById<View>(R.id.menu_share)
        share.setOnClickListener {
            try {
                // The share text embeds this app's store web URL through the string resource's
                // format argument.
                val shareText = activity.getString(
                    R.string.share_message_text, "https://play.google.com/store/apps/details?id=${activity.packageName}"
                )
                activity.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, shareText)
                        , "Share..."
                    )
                )
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Stores the count, hands the list to the adapter, then shows the rating prompt if create
     * judged it due.
     */
    fun onLoaded(list: List<Theme>, downloadCount: Int) {
        if (destroyed)
            return

        this.downloadCount = downloadCount
        adapter.set(list)
        if (shouldShowRate)
            showReviewAlert()
    }

    fun onError() {
        if (destroyed)
            return

        // Clears the adapter's loading state and redraws; the list itself is left unchanged.
        adapter.setLoading(false)
        adapter.notifyDataSetChanged()
    }

    private fun reload() {
        ThemeManager.load(this)
    }

    internal fun isAvailable() = PACKAGE.isNullOrBlank() || isInstalled(activity.applicationContext, PACKAGE!!)

    internal fun apply() {
        // With no target package, the dialog depends on connectivity: when online it only informs,
        // and when offline its positive button calls reload to load again.
        if (PACKAGE.isNullOrBlank()) {
            if (isNetworkConnected(activity)) {
                AlertDialog.Builder(activity).setTitle(R.string.title_error_no_internet_text)
                    .setMessage(R.string.message_error_no_internet_text_2).setPositiveButton(
                        android.R.string.ok,
                        null
                    )
                    .create().show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.title_error_no_internet_text)
                    .setMessage(R.string.message_error_no_internet_text)
                    .setPositiveButton(
                        R.string.positive_btn_error_no_internet_text
                    ) { _, _ -> reload() }
                    .setNegativeButton(
                        R.string.negative_btn_error_no_internet_text,
                        null
                    )
                    .create().show()
            }
        } else {
            // Captured once so the dialog callbacks below use this value even if PACKAGE changes
            // later.
            val packName = PACKAGE!!
            // From API 30 on, the launch is attempted even if the package is not found
            if (!isInstalled(activity, packName) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.title_error_no_app_found)
                    .setMessage(R.string.message_error_no_app_found)
                    .setPositiveButton(
                        R.string.positive_btn_error_no_app_found
                    ) { _, _ -> playStore(packName) }
                    .setNegativeButton(
                        R.string.negative_btn_error_no_app_found,
                        null
                    )
                    .create().show()
            } else {
                // Launches the explicit component as a new task and passes this app's package
                // under "package". THEME_APPLY_MILLIS is written only after startActivity returns,
                // and create's rating gate reads it. Any failure, including a null CLASS, shows
                // the same dialog that offers the store page.
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    i.setClassName(packName, CLASS!!)
                    i.putExtra("package", activity.packageName)
                    activity.startActivity(i)
                    activity.getSharedPreferences(
                        "Application_Preferences",
                        Context.MODE_PRIVATE
                    ).edit()
                        .putLong("THEME_APPLY_MILLIS", System.currentTimeMillis()).apply()
                } catch (e: Exception) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.title_error_no_app_found)
                        .setMessage(R.string.message_error_no_app_found)
                        .setPositiveButton(
                            R.string.positive_btn_error_no_app_found
                        ) { _, _ -> playStore(packName) }
                        .setNegativeButton(
                            R.string.negative_btn_error_no_app_found,
                            null
                        )
                        .create().show()
                }
            }
        }
    }

    /**
     * Returns true when it consumed the press: first by closing an open menu through the close
     * button's listener, otherwise by closing the preview overlay.
     */
    fun backPressed(): Boolean {
        return if (menuLayout.visibility == View.VISIBLE) {
            close.performClick()
            StartAppAd.onBackPressed(activity)
            true
        } else if (frameOverlay.visibility == View.VISIBLE) {
            frameOverlay.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
            true
        } else
            false
    }

    fun destroy() {
        destroyed = true
    }

    /**
     * Opens the overlay at the given page only if it is not already open; INVISIBLE keeps the main
     * layout's space.
     */
    fun fullPreview(position: Int) {
        if (frameOverlay.visibility != View.VISIBLE) {
            frameOverlay.visibility = View.VISIBLE
            mainLayout.visibility = View.INVISIBLE
            pager.currentItem = position
        }
    }

    /**
     * Same overlay close as backPressed, but without reporting whether anything changed.
     */
    fun onClose() {
        if (frameOverlay.visibility == View.VISIBLE) {
            frameOverlay.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
        }
    }

    /**
     * The flag is cleared and POPUP_TIME is stamped before showing, so a dismissed prompt still
     * starts the 5-minute popup gap. The dialog is shown through runOnUiThread, so callers need
     * not be on the UI thread.
     */
    private fun showReviewAlert() {
        shouldShowRate = false
        activity.getSharedPreferences("Application_Preferences", Context.MODE_PRIVATE).edit()
            .putLong("POPUP_TIME", System.currentTimeMillis()).apply()
        val alertDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.title_rating_dialog_text)
            .setMessage(R.string.message_rating_dialog_text)
            .setPositiveButton(
                R.string.positive_btn_rating_dialog_text
            ) { _, _ -> rateFromPopup() }
            .setNegativeButton(
                R.string.negative_btn_rating_dialog_text,
                null
            )
            .create()
        if (destroyed)
            return
        activity.runOnUiThread { alertDialog.show() }
    }

    /**
     * Incrementing RATE_COUNT lengthens the next interval in create once it exceeds 3.
     */
    private fun rateFromPopup() {
        val preferences = activity.getSharedPreferences("Application_Preferences", Context.MODE_PRIVATE)
        preferences.edit().putLong("RATE_MILLIS", System.currentTimeMillis())
            .putInt("RATE_COUNT", preferences.getInt("RATE_COUNT", 0) + 1).apply()
        playStore(activity.packageName)
    }

    /**
     * Tries the market: scheme first; if starting it throws, opens the store web page instead, and
     * that second call is outside the try.
     */
    internal fun playStore(appPackageName: String) {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (ignored: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }
}
