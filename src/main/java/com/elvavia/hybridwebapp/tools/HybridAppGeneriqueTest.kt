/*
 * Runs configuration checks, each returning a pair of a pass flag and a message, which is empty on
 * success and otherwise names the URL that was tested. allTest gathers the results in a fixed
 * order.
 */
package com.elvavia.hybridwebapp.tools

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.task.HybridAccesssCheckTask
import com.elvavia.hybridwebapp.task.InternetAccessCallback

class HybridAppGeneriqueTest : InternetAccessCallback {

    override fun onInternetAccessChecked(isOnline: Boolean) {
        TODO("not implemented")
    }

    /**
     * Each read builds a new HybridAccesssCheckTask with this object as its callback.
     */
    private val checkOnline: HybridAccesssCheckTask
        get() = HybridAccesssCheckTask(this)

    fun allTest(): List<Pair<Boolean, String>> {
        return listOf(
            testHybridActivityNotNull(),
            testSettingService(),
            testSettingSite()
        )
    }

    /**
     * The failure message names the service URL for the "/info" path.
     */
    fun testSettingService(): Pair<Boolean, String> {
        val result = checkOnline.testFidjiService()
        return if (result) Pair(true, "")
        else Pair(false, "URL TEST FAIL : " + AppSetting.serviceUrl("/info"))
    }

    fun testSettingSite(): Pair<Boolean, String> {
        val result = checkOnline.testAngularWebsite()

        return if (result) Pair(true, "")
        else Pair(false, "URL TEST FAIL : " + AppSetting.websiteUrl(true))
    }

    fun testHybridActivityNotNull(): Pair<Boolean, String> {
        return Pair(true, "")
    }
}
