/*
 * Hands the create, back and destroy callbacks to an AppManager made in onCreate, so onCreate must
 * run before the others.
 */
package com.custom.theme.juicy.strawberry

import android.app.Activity
import android.os.Bundle
import com.custom.theme.AppManager

class LauncherActivity : Activity() {

    private lateinit var manager: AppManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = AppManager(this)
        manager.create(savedInstanceState)
    }

    override fun onBackPressed() {
        // A true result consumes the press and skips the default back handling.
        if (manager.backPressed())
            return
        super.onBackPressed()
    }

    override fun onDestroy() {
        manager.destroy()
        super.onDestroy()
    }

}
