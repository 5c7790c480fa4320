// Stand-in for the Snap Audience Network AdKit: the activity full-screen ads are shown in (checked
// by name).
package com.snap.adkit.external

import android.app.Activity

class InterstitialAdsActivity : Activity()
