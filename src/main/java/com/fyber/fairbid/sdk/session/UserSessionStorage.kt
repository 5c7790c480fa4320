/*
 * Keeps user session counters in SharedPreferences. The current session is stored as separate flat
 * keys written by the save methods, and past sessions are stored as a string set of JSON objects
 * under one key. The save methods share one editor and do nothing while persistence is disabled,
 * but reads, resets and the past-session setter ignore that flag. getLastSession rebuilds the
 * current session from the flat keys, and resetLastSession clears those keys while keeping the
 * past sessions.
 */
package com.fyber.fairbid.sdk.session

import android.content.Context
import android.content.SharedPreferences
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import org.json.JSONObject
import java.util.EnumMap

class UserSessionStorage(storagePrefs: SharedPreferences) : Storage {

    private val preferences = storagePrefs
    /**
     * Created once and reused by every save method and by resetAllData. Each call applies its own
     * single change, so writes reach disk asynchronously, one key at a time.
     */
    private val editor = preferences.edit()
    private var persistenceEnabled = true

    companion object {
        const val PREFERENCES_FILE_NAME = "com.fyber.fairbid.user_sessions"
        const val START = "start"
        const val DURATION = "duration"
        const val REW_CLICKS = "rew_clicks"
        const val INT_CLICKS = "int_clicks"
        const val BAN_CLICKS = "ban_clicks"
        const val REW_IMPRESSIONS = "rew_impressions"
        const val INT_IMPRESSIONS = "int_impressions"
        const val BAN_IMPRESSIONS = "ban_impressions"
        const val REW_COMPLETIONS = "rew_completions"
        /**
         * Key for the set of JSON strings, one per past session; each JSON object reuses the flat
         * key names above.
         */
        const val PAST_SESSIONS = "past_sessions"

        @JvmStatic
        fun sharedPrefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
    }

    override fun enablePersistence() {
        persistenceEnabled = true
    }

    override fun disablePersistence() {
        persistenceEnabled = false
    }

    fun getLastSession(): UserSessionState? =
        if (preferences.contains(START)) {
            val intClicks = preferences.getInt(INT_CLICKS, 0)
            val rewClicks = preferences.getInt(REW_CLICKS, 0)
            val banClicks = preferences.getInt(BAN_CLICKS, 0)
            val intImpressions = preferences.getInt(INT_IMPRESSIONS, 0)
            val rewImpressions = preferences.getInt(REW_IMPRESSIONS, 0)
            val banImpressions = preferences.getInt(BAN_IMPRESSIONS, 0)
            val start = preferences.getLong(START, 0)
            val duration = preferences.getLong(DURATION, 0)
            val rewCompletions = preferences.getInt(REW_COMPLETIONS, 0)

            UserSessionState(
                start,
                duration,
                clicks = EnumMap(
                    mapOf(
                        AdType.INTERSTITIAL to intClicks,
                        AdType.REWARDED to rewClicks,
                        AdType.BANNER to banClicks
                    )
                ),
                impressions = EnumMap(
                    mapOf(
                        AdType.INTERSTITIAL to intImpressions,
                        AdType.REWARDED to rewImpressions,
                        AdType.BANNER to banImpressions
                    )
                ),
                completions = rewCompletions
            )
        } else {
            null
        }

    /**
     * A missing set yields an empty list. Each string must be a JSON object with a start field, or
     * JSONObject or parseSession throws and no list is returned.
     */
    fun getStoredSessions(): List<UserSessionState> =
        preferences.getStringSet(PAST_SESSIONS, null)
            .orEmpty()
            .map {
                JSONObject(it)
            }.map {
                parseSession(it)
            }

    fun setStoredSessions(value: List<UserSessionState>) {
        // Each session becomes one JSON string. For example, start 1000 and duration 60 give an
        // object holding start:1000 and duration:60 plus the seven count fields.
        val storedSessions = value.map {
            JSONObject().apply {
                put(START, it.startTimestamp)
                put(DURATION, it.duration)
                put(REW_CLICKS, it.clicksFor(AdType.REWARDED))
                put(INT_CLICKS, it.clicksFor(AdType.INTERSTITIAL))
                put(BAN_CLICKS, it.clicksFor(AdType.BANNER))
                put(REW_IMPRESSIONS, it.impressionsFor(AdType.REWARDED))
                put(INT_IMPRESSIONS, it.impressionsFor(AdType.INTERSTITIAL))
                put(BAN_IMPRESSIONS, it.impressionsFor(AdType.BANNER))
                put(REW_COMPLETIONS, it.completions)
            }.toString()
        }.toSet()

        // The whole set replaces the previous one. Two sessions that serialise to the same JSON
        // are kept once and list order is lost. This write uses a fresh editor and ignores
        // persistenceEnabled.
        preferences
            .edit()
            .putStringSet(PAST_SESSIONS, storedSessions)
            .apply()
    }

    /**
     * Inverse of the mapping in setStoredSessions. A missing start throws JSONException, while
     * every other field falls back to 0.
     */
    private fun parseSession(json: JSONObject) =
        UserSessionState(
            startTimestamp = json.getLong(START),
            duration = json.optLong(DURATION, 0),
            clicks = EnumMap(
                mapOf(
                    AdType.INTERSTITIAL to json.optInt(
                        INT_CLICKS,
                        0
                    ),
                    AdType.REWARDED to json.optInt(
                        REW_CLICKS,
                        0
                    ),
                    AdType.BANNER to json.optInt(
                        BAN_CLICKS,
                        0
                    )
                )
            ),
            impressions = EnumMap(
                mapOf(
                    AdType.INTERSTITIAL to json.optInt(
                        INT_IMPRESSIONS,
                        0
                    ),
                    AdType.REWARDED to json.optInt(
                        REW_IMPRESSIONS,
                        0
                    ),
                    AdType.BANNER to json.optInt(
                        BAN_IMPRESSIONS,
                        0
                    )
                )
            ),
            completions = json.optInt(REW_COMPLETIONS, 0)
        )

    /**
     * Clears every key in the file through the shared editor, including the past sessions.
     */
    fun resetAllData() {
        editor.clear().apply()
    }

    fun resetLastSession() {
        // Past sessions must be read before the clear because resetAllData also wipes
        // PAST_SESSIONS. Writing them back removes only the current session's keys, so
        // getLastSession then returns null.
        val sessions = getStoredSessions()
        resetAllData()
        setStoredSessions(sessions)
    }

    override fun saveStart(startTimestamp: Long) {
        // Writes its key only while persistence is enabled. A disabled call is dropped, not
        // queued, so enabling persistence later does not restore it.
        if (persistenceEnabled)
            editor.putLong(START, startTimestamp).apply()
    }

    override fun saveDuration(duration: Long) {
        if (persistenceEnabled)
            editor.putLong(DURATION, duration).apply()
    }

    override fun saveCompletions(number: Int) {
        // Only one completion count exists, stored under the rewarded completions key.
        if (persistenceEnabled)
            editor.putInt(REW_COMPLETIONS, number).apply()
    }

    override fun saveImpressions(
        adType: AdType,
        number: Int
    ) {
        if (persistenceEnabled)
            // Only interstitial, rewarded and banner have keys; any other AdType is logged as an
            // error and nothing is stored.
            when (adType) {
                AdType.INTERSTITIAL -> {
                    editor.putInt(INT_IMPRESSIONS, number).apply()
                }
                AdType.REWARDED -> {
                    editor.putInt(REW_IMPRESSIONS, number).apply()
                }
                AdType.BANNER -> {
                    editor.putInt(BAN_IMPRESSIONS, number).apply()
                }
                else -> {
                    Logger.error(
                        "Cannot save impression for $adType"
                    )
                }
            }
    }

    override fun saveClicks(adType: AdType, number: Int) {
        if (persistenceEnabled)
            // Uses the same mapping as saveImpressions but with the click keys. The count replaces
            // the stored value rather than adding to it.
            when (adType) {
                AdType.INTERSTITIAL -> {
                    editor.putInt(INT_CLICKS, number).apply()
                }
                AdType.REWARDED -> {
                    editor.putInt(REW_CLICKS, number).apply()
                }
                AdType.BANNER -> {
                    editor.putInt(BAN_CLICKS, number).apply()
                }
                else -> {
                    Logger.error(
                        "Cannot save click for $adType"
                    )
                }
            }
    }
}
