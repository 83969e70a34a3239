package com.obvonor.runintest.stubs;

import android.content.ContentResolver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's GPS as the platform the app targets has it: GpsStatus listeners can be
 * added and removed, and switching the GPS provider on or off reports GPS_EVENT_STARTED or
 * GPS_EVENT_STOPPED to them on the main thread.
 */
@Implements(LocationManager.class)
public class GpsStandIn extends ShadowLocationManager {
    private final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<GpsStatus.Listener>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        listeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    void switchProvider(String provider, boolean enabled) {
        boolean changed = isProviderEnabled(provider) != enabled;
        setProviderEnabled(provider, enabled);
        if (changed && LocationManager.GPS_PROVIDER.equals(provider)) {
            final int event = enabled ? GpsStatus.GPS_EVENT_STARTED : GpsStatus.GPS_EVENT_STOPPED;
            Handler main = new Handler(Looper.getMainLooper());
            for (final GpsStatus.Listener listener : listeners) {
                main.post(() -> listener.onGpsStatusChanged(event));
            }
        }
    }

    static GpsStandIn get() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    /** The old location-provider settings, which switch and report the providers above. */
    @Implements(Settings.Secure.class)
    public static class ProviderSettings extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static void setLocationProviderEnabled(ContentResolver cr, String provider, boolean enabled) {
            get().switchProvider(provider, enabled);
        }

        @Implementation
        protected static boolean isLocationProviderEnabled(ContentResolver cr, String provider) {
            return get().isProviderEnabled(provider);
        }
    }
}
