/*
 * Stand-in for the support library's LocalBroadcastManager, which cannot be had here: in-process
 * broadcasts, delivered on the main thread to every registered receiver whose filter matches.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance and drops its registrations,
        // whereas the support library keeps its first instance for the life of the process.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).receiver == receiver) registrations.remove(i);
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> matches = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matches.add(registration);
                }
            }
        }
        if (matches.isEmpty()) return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matches) {
                    boolean registered;
                    synchronized (registrations) {
                        registered = registrations.contains(registration);
                    }
                    // A receiver unregistered after the send no longer gets it.
                    if (registered) registration.receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
