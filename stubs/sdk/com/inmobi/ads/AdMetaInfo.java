// Stand-in for the InMobi SDK: the meta info handed to load and display callbacks.
package com.inmobi.ads;

public class AdMetaInfo {
}
