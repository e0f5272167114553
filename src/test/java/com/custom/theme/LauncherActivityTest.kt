/*
 * Drives LauncherActivity under Robolectric against a local themes server, checking the list rows,
 * preview pager, menu, Apply button and rating popup. Every test builds the activity with start(),
 * which waits until the background theme load has posted its result to the main looper. Rows are
 * reached by adapter position: 0 is the header, 1–3 are the screenshots and 4 onward are the
 * served themes. Started intents and shown dialogs are read back from Robolectric shadows, and
 * SharedPreferences expose the timestamps the app records.
 */
package com.custom.theme

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.custom.theme.juicy.strawberry.LauncherActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.ThemesServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    /**
     * Two themes and a dl_count of 12000, which the header renders as "12000+ downloads".
     */
    private val json = """{"package":"com.launcher","class":"com.launcher.Apply","dl_count":12000,"themes":[
        {"name":"Cherry","image":"http://localhost:8080/cherry.webp","package":"com.theme.cherry"},
        {"name":"Lemon","image":"http://localhost:8080/lemon.webp","package":"com.theme.lemon"}]}"""
    /**
     * Package of the activity under test, expected in the rate, share and uninstall intents and as
     * the "package" extra on apply.
     */
    private val app = "com.custom.theme.juicy.strawberry"
    /**
     * The file in which the tests read and seed THEME_APPLY_MILLIS, POPUP_TIME, RATE_MILLIS and
     * RATE_COUNT.
     */
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("Application_Preferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // ThemeManager writes these statics, so each test starts from empty values rather than
        // whatever an earlier load wrote.
        AppManager.PACKAGE = ""
        AppManager.CLASS = ""
        // Picasso.get() takes its context from this provider, which the test runner doesn't start
        // on its own.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /**
     * Runs the tasks queued on the main looper, including the runOnUiThread posts from
     * ThemeManager's thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so posted
     * callbacks can run. It fails the test if done() never holds.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(100) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    private fun start(): LauncherActivity {
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Row 4 stays type 3 (spinner) until onLoaded or onError has run. After either, it is a
        // theme card or lies past the end.
        waitUntil { activity.rows().adapter!!.getItemViewType(4) != 3 }
        return activity
    }

    private fun LauncherActivity.rows() = findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * RecyclerView only binds rows near the viewport, so the helper scrolls and lets layout run
     * before asking for the holder.
     */
    private fun LauncherActivity.row(position: Int): View {
        rows().scrollToPosition(position)
        idle()
        return rows().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.child(index: Int) = (this as ViewGroup).getChildAt(index)

    private fun View.text(index: Int) = (child(index) as TextView).text.toString()

    /**
     * Each call consumes the next recorded intent, so the calls must follow the order of the
     * clicks.
     */
    private fun LauncherActivity.started() = shadowOf(application).nextStartedActivity

    private fun market(id: String) = Uri.parse("market://details?id=$id")

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun AlertDialog.message() = shadowOf(this).message.toString()

    @Test
    fun startShowsServedThemes() = ThemesServer(json).use {
        val activity = start()
        assertEquals("com.launcher", AppManager.PACKAGE)
        assertEquals("com.launcher.Apply", AppManager.CLASS)
        assertEquals("12000+ downloads", activity.row(0).text(1))
        // get_launcher appears because no package named com.launcher is installed in this test.
        assertEquals(activity.getString(R.string.get_launcher), activity.row(0).text(2))
        assertEquals("Cherry", activity.row(4).text(1))
        assertEquals("Lemon", activity.row(5).text(1))
    }

    @Test
    fun loadErrorDropsLoadingRowAndApplyAsksForNetworkThenRetryLoads() {
        val activity = start()
        assertEquals(4, activity.rows().adapter!!.itemCount)
        // With the default active network, Apply after a failed load shows the second no-internet
        // text. With no active network it shows the first.
        activity.row(0).child(2).performClick()
        assertEquals(activity.getString(R.string.message_error_no_internet_text_2), dialog().message())
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.row(0).child(2).performClick()
        assertEquals(activity.getString(R.string.message_error_no_internet_text), dialog().message())
        ThemesServer(json).use {
            // The positive button retries the load, which now reaches the server and adds the 2
            // themes for 6 rows.
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { activity.rows().adapter!!.itemCount == 6 }
        }
        assertEquals("com.launcher", AppManager.PACKAGE)
    }

    @Test
    fun screenshotOpensPreviewThatBackAndPageTapClose() = ThemesServer(json).use {
        val activity = start()
        val over = activity.findViewById<View>(R.id.over)
        val main = activity.findViewById<View>(R.id.main_layout)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // Row 2 is the second screenshot, so the pager opens on page 1 with the overlay shown over
        // the hidden main layout.
        activity.row(2).performClick()
        assertEquals(View.VISIBLE, over.visibility)
        assertEquals(View.INVISIBLE, main.visibility)
        assertEquals(1, pager.currentItem)
        activity.onBackPressed()
        assertEquals(View.GONE, over.visibility)
        assertEquals(View.VISIBLE, main.visibility)
        activity.row(1).performClick()
        idle()
        // Tapping a page reaches manager.onClose() through PageAdapter and only hides the overlay;
        // the activity keeps running.
        pager.getChildAt(0).performClick()
        assertEquals(View.GONE, over.visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun themeCardOpensItsPlayStorePage() = ThemesServer(json).use {
        val activity = start()
        // Row 5 is the Lemon card, the second theme.
        activity.row(5).performClick()
        assertEquals(market("com.theme.lemon"), activity.started().data)
    }

    @Test
    fun menuItemsAndBackKey() {
        val activity = start()
        val menu = activity.findViewById<View>(R.id.menu)
        activity.row(0).child(3).performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        activity.findViewById<View>(R.id.menu_rate).performClick()
        assertEquals(market(app), activity.started().data)
        activity.findViewById<View>(R.id.menu_share).performClick()
        // Share goes through a chooser, so the text sits on the wrapped EXTRA_INTENT.
        val share = activity.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(activity.getString(R.string.share_message_text, "https://play.google.com/store/apps/details?id=$app"), share.getStringExtra(Intent.EXTRA_TEXT))
        activity.findViewById<View>(R.id.menu_policy).performClick()
        assertEquals(Uri.parse("https://policy-page.example/32-2/"), activity.started().data)
        activity.findViewById<View>(R.id.menu_delete).performClick()
        val delete = activity.started()
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals(Uri.parse("package:$app"), delete.data)
        activity.findViewById<View>(R.id.close).performClick()
        // Closing hides the menu with a delay, so the looper is advanced a second before the
        // check; the menu ends INVISIBLE, not GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, menu.visibility)
        activity.row(0).child(3).performClick()
        // With the menu open, back only closes it; the second back finishes the activity.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, menu.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun applyStartsLauncherOrOffersToInstallIt() = ThemesServer(json).use {
        // Marking com.launcher as installed turns the header button into Apply.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.launcher" })
        val activity = start()
        assertEquals(activity.getString(R.string.apply), activity.row(0).text(2))
        // With activity checking on, starting the unresolvable launcher component fails, and the
        // app answers with the no-app-found dialog.
        shadowOf(activity.application).checkActivities(true)
        activity.row(0).child(2).performClick()
        assertEquals(activity.getString(R.string.message_error_no_app_found), dialog().message())
        shadowOf(activity.application).checkActivities(false)
        // The dialog's positive button opens the store page of the launcher package that the JSON
        // served.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(market("com.launcher"), activity.started().data)
        activity.row(0).child(2).performClick()
        val launch = activity.started()
        // Apply targets the served package and class, passes this app's package as the "package"
        // extra and records THEME_APPLY_MILLIS.
        assertEquals(ComponentName("com.launcher", "com.launcher.Apply"), launch.component)
        assertEquals(app, launch.getStringExtra("package"))
        assertTrue(preferences.getLong("THEME_APPLY_MILLIS", 0) > 0)
    }

    @Test
    fun ratingPopupShowsOnceRulesHold() = ThemesServer(json).use {
        val now = System.currentTimeMillis()
        // A theme applied now and a popup 60 000 ms ago keep the rating dialog away. At 600 000 ms
        // it shows, so the required gap lies between those two values.
        preferences.edit().putLong("THEME_APPLY_MILLIS", now).putLong("POPUP_TIME", now - 60000).commit()
        start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        preferences.edit().putLong("POPUP_TIME", now - 600000).commit()
        val activity = start()
        assertEquals(activity.getString(R.string.message_rating_dialog_text), dialog().message())
        // Showing the popup stamps POPUP_TIME with the current time.
        assertTrue(preferences.getLong("POPUP_TIME", 0) >= now)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting records RATE_MILLIS, raises RATE_COUNT to 1 and opens this app's store page.
        assertTrue(preferences.getLong("RATE_MILLIS", 0) >= now)
        assertEquals(1, preferences.getInt("RATE_COUNT", 0))
        assertEquals(market(app), activity.started().data)
    }
}
