// Stand-in for the ads SDK (an ad service, not rebuilt here): only what AppOpenManager calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
