/*
 * Initializes MMKV, applies the saved theme, then sets up networking when the process starts; MMKV
 * is initialized before the theme setting is read.
 */
package com.dalnoren.hulitong

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.tencent.mmkv.MMKV
import com.dalnoren.hulitong.net.http.NetworkManager
import com.dalnoren.hulitong.util.MMKVStore

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        applySavedThemeMode()
        NetworkManager.init(this)
    }

    companion object {
        /**
         * "light" and "dark" force a night mode; any other stored value, including the "system"
         * default, follows the system setting.
         */
        fun applySavedThemeMode() {
            val mode = MMKVStore.getString("theme_mode", "system")
            AppCompatDelegate.setDefaultNightMode(
                when (mode) {
                    "light" -> AppCompatDelegate.MODE_NIGHT_NO
                    "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
            )
        }
    }
}
