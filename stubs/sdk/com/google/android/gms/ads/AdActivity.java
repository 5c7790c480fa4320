// Stand-in for the Google Mobile Ads full-screen activity (only its presence is checked).
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
