// Stand-in for Google's ad SDK (a service that is not rebuilt here): the key under which AdRequest keeps extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
