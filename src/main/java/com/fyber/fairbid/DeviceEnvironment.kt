/*
 * Reads each fact anew on every property access through the mediation manager's application
 * context, so nothing is cached. A missing context yields null, or false for limit tracking.
 */
package com.fyber.fairbid

import android.content.Context
import android.location.Location
import android.os.Build
import android.telephony.TelephonyManager
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.MediationManager
import java.util.Locale

/**
 * Facts about the device and the app that the exchange auction request reports. Values that
 * cannot be read are null.
 */
object DeviceEnvironment {

    private val app: Context?
        get() = MediationManager.getInstance().contextRef.app

    private val telephonyManager: TelephonyManager?
        get() = app?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    val bundleId: String?
        get() = app?.packageName

    val advertisingId: String?
        get() = app?.let { Utils.getAdvertisingData(it)?.advertisingId }

    /**
     * Without a context or advertising data, tracking is reported as not limited.
     */
    val isLimitTrackingEnabled: Boolean
        get() = app?.let { Utils.getAdvertisingData(it)?.limitAdTracking } ?: false

    val height: Int?
        get() = app?.resources?.displayMetrics?.heightPixels

    val width: Int?
        get() = app?.resources?.displayMetrics?.widthPixels

    val language: String
        get() = Locale.getDefault().language

    val deviceModel: String
        get() = Build.MODEL

    /**
     * One language code per configured locale, in the configuration's order.
     */
    val inputLanguages: List<String>?
        get() = app?.resources?.configuration?.locales?.let { locales ->
            (0 until locales.size()).map { locales[it].language }
        }

    /**
     * The network operator string is the three-digit country code followed by the network code. A
     * string of three characters or fewer gives null for both properties.
     */
    val mobileCountryCode: String?
        get() = telephonyManager?.networkOperator?.takeIf { it.length > 3 }?.substring(0, 3)

    /**
     * Everything after the first three characters. Example: a six-character operator string splits
     * into its first three and last three characters.
     */
    val mobileNetworkCode: String?
        get() = telephonyManager?.networkOperator?.takeIf { it.length > 3 }?.substring(3)

    val carrier: String?
        get() = telephonyManager?.networkOperatorName

    /**
     * "wifi", "mobile" or another connection type name, null when offline or unknown.
     */
    val network: String?
        get() = app?.let { Utils.getConnectionType(it) }

    /**
     * The last known location, if any.
     */
    private val location: Location?
        get() = MediationManager.getInstance().adapterPool.locationProvider.lastLocation

    /**
     * "latitude,longitude".
     */
    val latitudeLongitude: String?
        get() = location?.let { "${it.latitude},${it.longitude}" }

    /**
     * Vertical accuracy exists only from API 26 on, so older devices give null.
     */
    val verticalAccuracy: Float?
        get() = location?.takeIf { Build.VERSION.SDK_INT >= 26 && it.hasVerticalAccuracy() }?.verticalAccuracyMeters

    /**
     * Null when the location carries no horizontal accuracy.
     */
    val horizontalAccuracy: Float?
        get() = location?.takeIf { it.hasAccuracy() }?.accuracy

    /**
     * The age of the location in milliseconds.
     */
    val timeAccuracy: Long?
        get() = location?.let { System.currentTimeMillis() - it.time }

    /**
     * A missing package, or any other failure, gives null rather than an exception.
     */
    val appVersion: String?
        get() = app?.let {
            try {
                it.packageManager.getPackageInfo(it.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
        }
}
