package com.obtevan.mycarobd

import android.app.Application
import android.content.Context

/**
 * Installs the crash guard as early as possible — [attachBaseContext] runs before
 * [onCreate], so even an exception thrown while other singletons initialize is recorded.
 */
class App : Application() {
    /**
     * Runs after super.attachBaseContext so that the Application passed to the crash guard already
     * has a base context, and its filesDir is usable when a crash is recorded.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        CrashGuard.install(this)
    }
}
