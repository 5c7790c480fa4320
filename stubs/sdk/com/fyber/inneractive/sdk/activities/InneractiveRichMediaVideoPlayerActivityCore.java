// Stand-in for the marketplace ad SDK's InneractiveRichMediaVideoPlayerActivityCore: an empty activity the
// marketplace adapter lists for the host manifest.
package com.fyber.inneractive.sdk.activities;

import android.app.Activity;

public class InneractiveRichMediaVideoPlayerActivityCore extends Activity {
}
