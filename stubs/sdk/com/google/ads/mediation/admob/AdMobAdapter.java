// Stand-in for the Google Mobile Ads mediation adapter class, used only as the key of the
// network extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
