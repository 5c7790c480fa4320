// Stand-in for the myTarget SDK: the activity that full-screen ads are shown in (checked by name).
package com.my.target.common;

import android.app.Activity;

public class MyTargetActivity extends Activity {
}
