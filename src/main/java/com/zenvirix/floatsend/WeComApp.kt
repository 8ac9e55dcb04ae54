/*
 * Application subclass whose onCreate runs once per process start and passes itself to
 * Prefs.ensureServerDefault after the base setup.
 */
package com.zenvirix.floatsend

import android.app.Application

/**
 * 应用入口。
 */
class WeComApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.ensureServerDefault(this)
    }
}
