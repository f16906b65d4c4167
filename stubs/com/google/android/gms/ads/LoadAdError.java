// Stand-in for the ads SDK (an ad service, not rebuilt here): only what AppOpenManager calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
