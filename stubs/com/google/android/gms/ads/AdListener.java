// Stand-in for Google's ad SDK (a service that is not rebuilt here): callbacks that the stand-in never fires, since no ad fills.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
