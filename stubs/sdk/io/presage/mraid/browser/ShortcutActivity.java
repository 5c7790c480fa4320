// Stand-in for the Ogury SDK: an activity its ads use (checked by name).
package io.presage.mraid.browser;

import android.app.Activity;

public class ShortcutActivity extends Activity {
}
