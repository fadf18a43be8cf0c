/*
 * Stand-in for the ad SDK (com.google.android.gms.ads), which no package registry here serves:
 * only the members the app calls. It loads and shows no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
