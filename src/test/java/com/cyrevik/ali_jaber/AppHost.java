package com.cyrevik.ali_jaber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it creates and binds the services the activity
 * binds, runs the services the app starts, and gives Robolectric's MediaPlayer every track.
 */
class AppHost {
    /**
     * Every track lasts 90,000 ms, which TimeFormat prints as "1:30".
     */
    static final int TRACK_DURATION_MS = 90000;
    final Application app;
    /**
     * One controller per service class, as Android keeps one instance per service.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Raised for each delivered start, as Android numbers start ids.
     */
    private int startId;

    AppHost(Application app) {
        this.app = app;
        // Robolectric's MediaPlayer needs media info for each data source; this gives every source
        // 90 s and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MS, 0);
            }
        });
        // Only START binds alone; a start with PLAY is still delivered to the service.
        bind(AudioService.class, "com.cyrevik.ali_jaber.audio.action.START", "com.cyrevik.ali_jaber.audio.action.PLAY");
        // The cast passes one null action, not a null array, so a bind intent without an action is
        // registered; a start of this service without an action is then skipped as a bind.
        bind(AudioCacheService.class, (String) null);
    }

    /** Creates the service, and hands its binder to whoever binds it with one of the actions. */
    private void bind(Class<? extends Service> cls, String... actions) {
        // Created once with a plain intent; the same instance hands its binder to every action.
        Service service = create(cls, new Intent(app, cls)).get();
        for (int i = 0; i < actions.length; i++) {
            Intent intent = new Intent(actions[i], null, app, cls);
            // Only the first action binds alone; PLAY is also started.
            if (i == 0) bindIntents.add(intent);
            // Robolectric hands this binder to any bindService whose intent equals this one.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Creates only when the class is not running; the intent is used only for the creation.
     */
    private ServiceController<? extends Service> create(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        return controller;
    }

    /** Collects every local broadcast of the prefixed actions (category DEFAULT) as it is delivered. */
    static List<Intent> record(Context context, String prefix, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Hands one started intent to its service, creating the service when it is not running. */
    Service deliver(Intent intent) throws ClassNotFoundException {
        // The intent must name its component, or getComponent() is null.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service previous = get(cls);
        // An IntentService that stopped itself is gone once its queue is done.
        if (previous instanceof IntentService && shadowOf(previous).isStoppedBySelf()) {
            finish((IntentService) previous);
        }
        ServiceController<? extends Service> controller = create(cls, intent);
        // The intent replaces the one given at creation, so each start sees its own extras.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** Runs every started service, as Android would, until nothing more is started. */
    void runAll() throws ClassNotFoundException {
        runAll(true);
    }

    /** Without waiting, each IntentService goes on with its queue in the background. */
    void runAll(boolean wait) throws ClassNotFoundException {
        // Idling first lets work posted earlier record its starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until no more starts, including those the delivered services make.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBind(intent)) continue;
            Service service = deliver(intent);
            // With wait, each IntentService's queue is drained and destroyed before the next
            // start.
            if (wait && service instanceof IntentService) {
                finish((IntentService) service);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Robolectric records a bind as a start too; Android does not start the service for it.
    private boolean isBind(Intent intent) {
        // filterEquals compares action, data, type, class and categories, not extras.
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) return true;
        }
        return false;
    }

    /** Waits for an IntentService's queue to empty, then destroys it as Android does. */
    void finish(IntentService service) {
        // The worker looper is private to IntentService, so it is read by its field name.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        // Removed as well as destroyed, so the next deliver creates a fresh instance.
        running.remove(service.getClass()).destroy();
    }
}
