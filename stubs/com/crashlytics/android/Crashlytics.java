// Stand-in for Crashlytics (a crash-report service that is not rebuilt here): the kit handed to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
