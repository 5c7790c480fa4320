// Stand-in for the Ogury SDK: an activity its ads use (checked by name).
package io.presage.interstitial.ui;

import android.app.Activity;

public class InterstitialAndroid8TransparentActivity extends Activity {
}
