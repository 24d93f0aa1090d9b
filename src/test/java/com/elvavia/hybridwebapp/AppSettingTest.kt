/*
 * Checks AppSetting's address helpers after applying a DataSetting built in place, with app id
 * 361, a key, a service address and a website address. websiteUrl(true) and websiteUrl(false) are
 * compared side by side, and versions extracted from page URLs are seen to reach only the second.
 * Each settings() call applies a fresh DataSetting, so a test can switch website midway.
 */
package com.elvavia.hybridwebapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The addresses the shell loads and calls: website by connectivity and stored version, service. */
@RunWith(RobolectricTestRunner::class)
class AppSettingTest {
    private fun settings(angularUrl: String) = AppSetting.applySettings(RuntimeEnvironment.getApplication(), object : DataSetting {
        override val appId = 361
        override val apiKey = "key"
        override val phenixUrl = "https://service.example/api/"
        override val angularUrl = angularUrl
        override val pressDataAppId: Int? = null
    })

    /**
     * Index 0 holds websiteUrl(true) and index 1 holds websiteUrl(false).
     */
    private fun websiteUrls() = listOf(true, false).map { AppSetting.websiteUrl(it) }

    @Test
    fun websiteIsTheStoredVersionOnlyOfflineAndNeverOnALocalNetwork() {
        settings("https://site.example/app/")
        assertEquals(listOf("https://site.example/app/", "https://site.example/app/"), websiteUrls())

        AppSetting.extractWebsiteVersionFromUrl("https://site.example/app/1.4.2/index.html")
        assertEquals(listOf("https://site.example/app/", "https://site.example/app/1.4.2/"), websiteUrls())

        settings("http://192.168.1.20/app/")
        // For a private-network address, both stay the base address even though a version is
        // stored.
        assertEquals(listOf("http://192.168.1.20/app/", "http://192.168.1.20/app/"), websiteUrls())
    }

    @Test
    fun versionComesFromPagesUnderTheWebsiteOnlyAndServiceUrlAddsTheAppId() {
        settings("https://site.example/v2.0.1/")
        // Neither the base address's digits nor a page elsewhere give a version.
        AppSetting.extractWebsiteVersionFromUrl("https://site.example/v2.0.1/index.html")
        AppSetting.extractWebsiteVersionFromUrl("https://other.example/3.0.0/index.html")
        assertNull(AppSetting.currentVersion)
        // The version is the first path segment after the base address, "1.5.0", and not the
        // digits in the file name.
        AppSetting.extractWebsiteVersionFromUrl("https://site.example/v2.0.1/1.5.0/main.4.5.6.js")
        assertEquals("1.5.0", AppSetting.currentVersion)

        // App id 361 is inserted after the service address and before the given path; with no
        // path, none is added.
        assertEquals("https://service.example/api/361/info", AppSetting.serviceUrl("/info"))
        assertEquals("https://service.example/api/361", AppSetting.serviceUrl())
    }
}
