/*
 * Application that supplies the API identifiers and URLs read through DataSetting and, on the
 * first launch only, empties the app's data directory. onCreate runs that cleanup before
 * AppSetting.applySettings, so anything applySettings writes is not removed by it. A boolean in
 * the RETROCOMPATIBILITY preferences makes sure the wipe happens once.
 */
package com.torvitec.application

import android.content.Context
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.DataSetting
import com.elvavia.hybridwebapp.OneSignalApplication
import java.io.File

class MarianneApplication : OneSignalApplication(), DataSetting {
    // API information
    override val pressDataAppId: Int?
        get() = 42
    override val appId: Int
        get() = 361
    override val phenixUrl: String
        get() = "https://webapp.example/api/v1/app/"
    override val apiKey: String
        get() = "YOUR_API_KEY"
    override val angularUrl: String
        get() = "https://webapp.example/app/news/prod/android/v1/"

    override fun onCreate() {
        super.onCreate()

        removeOldFiles()

        AppSetting.applySettings(this, this)
    }

    private fun removeOldFiles() {
        val sharedPrefs = getSharedPreferences("RETROCOMPATIBILITY", Context.MODE_PRIVATE)
        if (!sharedPrefs.getBoolean("oldFilesRemoved", false)) {
            // This clears the whole data directory, including the preference files, so the flag is
            // written only after the deletion.
            deleteContent(File(applicationInfo.dataDir))
            // Apply boolean value used to know old files status
            sharedPrefs.edit().putBoolean("oldFilesRemoved", true).apply()
        }
    }

    /**
     * Recurses into each subdirectory first so it is empty before its own delete; the folder
     * passed in is kept.
     */
    private fun deleteContent(folder: File) {
        folder.listFiles().forEach { file ->
            if (file.isDirectory) deleteContent(file)
            file.delete()
        }
    }
}
