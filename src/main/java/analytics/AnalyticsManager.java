/*
 * Builds one process-wide AnalyticsApi that wraps a measurement client, and hands it out through
 * getInstance. Each call passes its arguments to Checks.checkNotNull. Only the first call that
 * finds no instance creates one, using double-checked locking; later calls return that same
 * object. The constructor keeps the client as the delegate and starts with an empty
 * ConcurrentHashMap as the cache.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.s2_2;
import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.Checks;

import events.EventSubscriber;

public class AnalyticsManager implements AnalyticsApi {
    final measurement.MeasurementClient delegate;

    final Map cache;
    /**
     * Volatile, so a thread that reads a non-null value outside the lock also sees a fully built
     * object.
     */
    private static volatile AnalyticsApi instance;

    AnalyticsManager(measurement.MeasurementClient appMeasurement) {
        Checks.checkNotNull(appMeasurement);
        this.delegate = appMeasurement;
        this.cache = new ConcurrentHashMap();
    }

    public static AnalyticsApi getInstance(FirebaseApp firebaseApp, Context context, EventSubscriber subscriber) {
        Checks.checkNotNull(firebaseApp);
        Checks.checkNotNull(context);
        Checks.checkNotNull(subscriber);
        Checks.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                // Checked again inside the lock, because another thread may have created the
                // instance after the first check.
                if (instance == null) {
                    // Sized for one entry, since at most dataCollectionDefaultEnabled is put into
                    // it.
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.r()) {
                        subscriber.subscribe(com.google.firebase.a_2.class, Runnable::run, event -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.q());
                    }
                    instance = new AnalyticsManager(s2_2.s(context, null, null, null, bundle).p());
                }
            }
        }
        return instance;
    }

}
