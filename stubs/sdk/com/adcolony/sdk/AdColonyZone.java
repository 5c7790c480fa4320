// Stand-in for the AdColony SDK zone handed to the "not filled" callback.
package com.adcolony.sdk;

public class AdColonyZone {

    AdColonyZone() {
    }
}
