/*
 * Provides the SDK's process-wide entry point: a singleton instance held in the companion, a
 * shared AdsConfig, chainable switches and a synchronized start sequence. configureForAppId
 * creates the instance once. start(activity) then initializes adapters, checks manifest
 * permissions and the minimum Android version, and prepares logging, analytics and mediation
 * before marking the instance started. hasStarted gates later entry points such as showTestSuite
 * and the muted setter, and the chainable switches only take effect before start.
 */
package com.fyber

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.webkit.CookieSyncManager
import android.widget.Toast
import com.fyber.fairbid.AdapterInitializer
import com.fyber.fairbid.AnalyticsManager
import com.fyber.fairbid.ErrorMessages
import com.fyber.fairbid.SdkComponents
import com.fyber.fairbid.SdkConfig
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.sdk.testsuite.TestSuiteActivity
import java.util.ArrayList
import java.util.Arrays

class FairBid(appId: String?) {
    val sdkVersionRules: SdkConfig
    val utils: Utils
    private val components = SdkComponents

    init {
        // Writes to the companion-level config that every instance shares, so the app id is global
        // state rather than per object.
        config.appId = appId
        sdkVersionRules = components.createSupportedSdkConfig()
        utils = components.createUtils()
    }

    /**
     * Set only at the end of a successful start; hasStarted also requires a configured instance
     * and a config that is not disabled.
     */
    var started = false

    /**
     * Mutable SDK-wide settings. store starts as google and becomes amazon during start on Amazon
     * devices, and nothing here sets disabled back to false once disableSDK has run.
     */
    class AdsConfig {
        var appId: String? = null
        var store = "google"
        var autoRequesting = true
        var disabled = false

        fun disableSDK() {
            disabled = true
        }

        fun isAutoRequestingEnabled(): Boolean = autoRequesting
    }

    /**
     * Returns this so calls can be chained; once the SDK has started the change is silently
     * ignored, and enableLogs below follows the same rule.
     */
    fun disableAutoRequesting(): FairBid {
        if (!hasStarted()) {
            config.autoRequesting = false
        }
        return this
    }

    fun enableLogs(): FairBid {
        if (!hasStarted()) {
            Logger.setDebugLogging(true)
        }
        return this
    }

    /**
     * Call this method to start FairBid.
     */
    @Synchronized
    fun start(activity: Activity) {
        // Repeat calls return here, and so does every call after a failed validation, because that
        // path disables the config.
        if (instance!!.started || config.disabled) {
            return
        }

        try {
            val executorPool = components.executorPool

            AdapterInitializer.initialize(
                activity,
                executorPool,
                components.scheduledExecutor
            )

            // Both the permission check and the minimum API level fold into hasValidConfig; either
            // failure disables the SDK before any further setup runs.
            var hasValidConfig = utils.packageHasPermissions(
                activity,
                ArrayList(Arrays.asList(*Constants.REQUIRED_PERMISSIONS))
            )

            if (!hasValidConfig) {
                Logger.error("FairBid not started! You must add the following permissions to your AndroidManifest.xml <uses-permission android:name=\"android.permission.INTERNET\" /><uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />")
            } else if (Build.VERSION.SDK_INT < sdkVersionRules.minSdkVersion) {
                Logger.error(ErrorMessages.SDK_VERSION_NOT_SUPPORTED)
                hasValidConfig = false
            }

            if (!hasValidConfig) {
                config.disableSDK()
                return
            }

            // Before API 21, WebView cookies need an explicit CookieSyncManager; from Lollipop on
            // this step is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Make sure we have a cookie sync manager instance
                CookieSyncManager.createInstance(activity)

                // Start synchronizing cookies between WebView and CookieManager
                CookieSyncManager.getInstance().startSync()
            }

            utils.load(activity)

            Logger.init(activity)

            if (utils.isRunningOnAmazonDevice()) {
                config.store = "amazon"
                Logger.info("App is running in Amazon AppStore mode. Amazon version of app will provide credentials and configuration.")
            }

            val analyticsManager = AnalyticsManager.getInstance()
            analyticsManager.onSdkStart()

            val mediationManager = MediationManager.getInstance()
            mediationManager.start(activity)
            // started is set after mediation starts but before the stored mute state is applied;
            // an exception from mediationManager.start leaves it false.
            started = true
            mediationManager.setMuted(Settings.muted)
            Logger.debug("SDK has been started: auto-requesting = " + config.isAutoRequestingEnabled())
        } catch (e: RuntimeException) {
            Logger.error(
                String.format(
                    "FairBid encountered a runtime exception and is now disabled. Error: %s", e.message
                )
            )
            utils.sendFatalErrorAnalyticsEvent(e)
            throw e
        }
    }

    class Settings {

        companion object {
            @JvmStatic
            var muted = false
                set(value) {
                    // The value is always stored but is only pushed to mediation once started;
                    // before that, start applies it after mediation starts.
                    field = value
                    if (isConfigured()) {
                        if (hasStarted()) {
                            MediationManager.getInstance().setMuted(value)
                        }
                    }
                }
        }
    }

    companion object {
        const val SDK_VERSION = "3.13.0"

        @JvmField
        var instance: FairBid? = null

        @JvmField
        val config = FairBid.AdsConfig()

        /**
         * Configure FairBid without starting it.
         *
         * Call start(<publisher_id>, activity) at an appropriate time to start it.
         *
         * @param appId Publisher ID.
         */
        @JvmStatic
        @Synchronized
        fun configureForAppId(appId: String?): FairBid {
            // Only the first call builds the instance; later calls ignore their appId and return
            // the existing one. The method is synchronized so concurrent callers cannot create two
            // instances.
            if (!isConfigured()) {
                instance = FairBid(appId)
            }
            return instance!!
        }

        /**
         * Call to configure FairBid with your publisher_id and start it.
         *
         * @param appId    Publisher ID.
         */
        @JvmStatic
        fun start(appId: String?, activity: Activity) {
            configureForAppId(appId).start(activity)
        }

        /**
         * Indicates whether [start] has been called.
         */
        @JvmStatic
        fun hasStarted(): Boolean {
            return isConfigured() && instance!!.started && !config.disabled
        }

        /**
         * Asserts FairBid has been correctly started and logs warning if not.
         */
        @JvmStatic
        fun assertStarted(): Boolean {
            if (!hasStarted()) {
                Logger.warn("FairBid needs to be started. Call FairBid.start('<publisher_id>', activity) from either the onCreate or onResume methods in your Activity.")
            }

            return hasStarted()
        }


        /**
         * Opens the Test Suite if FairBid has been started, otherwise logs a warning and shows a toast.
         */
        @JvmStatic
        fun showTestSuite(activity: Activity) {
            if (!hasStarted()) {
                Logger.warn("You need to start the SDK before presenting the Test Suite")
                // The toast is posted to the UI thread, so this path works when called from a
                // background thread.
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "You need to start the SDK before presenting the Test Suite",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return
            }

            // Checks that the manifest declares the activity, since starting an undeclared
            // activity throws.
            if (!Utils.activityExistsInPackage(activity, TestSuiteActivity::class.java)) {
                Logger.error("You need to add the test activity manifest to your AndroidManifest.xml: <activity android:name=\"com.fyber.fairbid.sdk.testsuite.TestSuiteActivity\" />")
                return
            }

            activity.startActivity(Intent(activity, TestSuiteActivity::class.java))
        }

        /**
         * Indicates whether [configureForAppId] has been called.
         */
        @JvmStatic
        fun isConfigured(): Boolean = instance != null
    }
}
