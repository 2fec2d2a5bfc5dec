// Stand-in for Google Mobile Ads (not served by the registry): only the members the app calls; no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
