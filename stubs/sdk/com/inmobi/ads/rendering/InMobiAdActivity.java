// Stand-in for the InMobi SDK: the activity that full-screen ads are shown in (checked by name).
package com.inmobi.ads.rendering;

import android.app.Activity;

public class InMobiAdActivity extends Activity {
}
