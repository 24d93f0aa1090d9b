/*
 * Settings screen for the two server URLs kept in AppSetting. onCreate fills the fields and wires
 * the buttons. submitForm validates the fields, applies a new DataSetting and wipes WebView
 * storage, then starts the activity class named in the KIOSK_ACTIVITY_CLASS extra as a fresh task.
 */
package com.elvavia.hybridwebapp.activity

import android.content.Intent
import android.os.Bundle
import android.webkit.WebStorage
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.DataSetting
import com.elvavia.hybridwebapp.R

/**
 * Special Activity needing an intent with the key 'KIOSK_ACTIVITY_CLASS' and the name of the
 * activity class to restart in arguments.
 * It is used to change the settings of the app and restart it
 * */
class SettingsActivity : AppCompatActivity() {
    private lateinit var angularUrl: EditText
    private lateinit var phenixUrl: EditText

    /**
     * Settings snapshot passed to AppSetting.applySettings. Only the two URLs come from the form;
     * appId, apiKey and pressDataAppId are copied unchanged from AppSetting.
     */
    private class TemporaryDataSetting(
        override val appId: Int,
        override val apiKey: String,
        override val phenixUrl: String,
        override val angularUrl: String,
        override val pressDataAppId: Int?
    ):DataSetting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        angularUrl = findViewById(R.id.angularUrl)
        angularUrl.setText(AppSetting.angularUrl)

        phenixUrl = findViewById(R.id.phenixUrl)
        phenixUrl.setText(AppSetting.phenixUrl)


        findViewById<Button>(R.id.applyButton).setOnClickListener {
            submitForm()
        }
        // Throwing from the click listener crashes the app, so the crash reporter receives a
        // CrashTest error.
        findViewById<Button>(R.id.testCrashButton).setOnClickListener {
            throw CrashTest("This is a crash test")
        }
        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            finish()
        }
    }

    private fun submitForm(){
        val angularUrl = angularUrl.text.toString()
        val phenixUrl = phenixUrl.text.toString()
        // Each field is checked on its own, so every empty field shows its own error. For example,
        // an empty angular field with a filled phenix field flags only angular and applies
        // nothing.
        if (phenixUrl.isEmpty()){
            this.phenixUrl.error = getString(R.string.emptyField)
        }
        if (angularUrl.isEmpty()){
            this.angularUrl.error = getString(R.string.emptyField)
        }

        if (angularUrl.isNotEmpty() && phenixUrl.isNotEmpty()){
            if(angularUrl != AppSetting.angularUrl || phenixUrl != AppSetting.phenixUrl) {// Data a changé, il faut recharger le settings
                AppSetting.applySettings(applicationContext, TemporaryDataSetting(
                        AppSetting.appId,
                        AppSetting.apiKey,
                        phenixUrl,
                        angularUrl,
                        AppSetting.pressDataAppId))
                // Clean WebView
                WebStorage.getInstance().deleteAllData()
                // The launching intent must carry a fully qualified class name. A missing extra or
                // an unknown name throws here, after the settings have already been applied.
                val hybridActivity = classLoader.loadClass(intent.extras!!.getString(KIOSK_ACTIVITY_CLASS))
                val intent = Intent(this, hybridActivity)
                // CLEAR_TASK combined with NEW_TASK discards the current task, this screen
                // included, so the app restarts with the new settings.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }else{
                finish()
            }
        }

    }

    companion object{
        const val KIOSK_ACTIVITY_CLASS = "KIOSK_ACTIVITY_CLASS"
    }

}
