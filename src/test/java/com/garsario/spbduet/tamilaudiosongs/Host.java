/*
 * Test harness that stands in for the Android system around the app's services and activity. The
 * constructor clears the LocalBroadcastManager singleton and sends AsyncTask work to one
 * single-thread executor. It also binds the cache service to the same instance that service()
 * returns. start and send queue intents through the shadow application. deliver takes them off the
 * queue and calls onStartCommand on the one cached instance per class. run repeats idling the
 * loopers, delivering and draining the executor until a pass changes nothing. record, names, last
 * and extra read the collected local broadcasts back as short action names and string extras.
 */
package com.garsario.spbduet.tamilaudiosongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host's part under Robolectric: hands each service that the app starts or binds to one
 * instance of the real service class, and runs the loopers and background work until all is done.
 */
class Host {
    /**
     * Prepended to the short action and extra names that tests pass.
     */
    static final String PREFIX = "com.garsario.spbduet.tamilaudiosongs.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One thread, so waiting on an empty task proves that every task submitted earlier has
     * finished.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Incremented before each delivery, so every onStartCommand gets a new id starting at 1.
     */
    private int startId;

    Host() {
        // Each test is a new process: no receivers of an earlier one stay registered
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Routes AsyncTask work onto background, which run() waits on.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // onBind(null) is taken from the instance service() creates, so bound clients and started
        // intents reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /**
     * Creates and caches the controller on first use; later calls return that instance until
     * destroy removes it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    Audioplayer_1593062371_cf158d89a3 launch() {
        // setup() takes the activity through create, start and resume; run() then finishes the
        // work those callbacks start.
        Audioplayer_1593062371_cf158d89a3 activity = Robolectric.buildActivity(Audioplayer_1593062371_cf158d89a3.class).setup().get();
        run();
        return activity;
    }

    /**
     * Delivers the started services' intents and runs every looper and background task until none
     * has work left. A bind intent (no action, for the bound cache service) only binds.
     */
    Host run() {
        // A pass counts as busy if it delivered an intent or left queued work on the main looper.
        // idleFor also advances the clock 50 ms, so delayed posts due in that window run.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            busy = deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            try {
                // Blocks until the single worker has finished all earlier tasks; any failure
                // surfaces as an AssertionError.
                background.submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // |= keeps busy true when deliver() already set it.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
        return this;
    }

    /**
     * Records the local broadcasts of the given actions (names after PREFIX) as they arrive.
     */
    List<Intent> record(String... actions) {
        // Records broadcasts whose actions are PREFIX plus each given name. The receiver stays
        // registered on the shared manager until the next Host clears it.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Sends an intent to a service as a client would, with extras named after PREFIX
     * ("extra.FILENAME", "songs"), and runs it to the end.
     */
    Host send(Class<?> type, String action, Object... extras) {
        return start(type, action, extras).run();
    }

    // Starts a service as send does, without running it
    Host start(Class<?> type, String action, Object... extras) {
        // A null action produces an intent with no action, which deliver() treats as a bind for
        // the cache service.
        Intent intent = new Intent(action == null ? null : PREFIX + action, null, app, type);
        // Extras come in key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        // Keys starting with "com." are used as given and all others get PREFIX. Values that are
        // not Boolean or Integer are cast to String, so any other type throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            String key = extras[i].toString().startsWith("com.") ? extras[i].toString() : PREFIX + extras[i];
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(key, (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(key, (Integer) extras[i + 1]);
            } else {
                intent.putExtra(key, (String) extras[i + 1]);
            }
        }
        app.startService(intent);
        return this;
    }

    /**
     * Destroys a service as the system does once it has stopped itself; a later start gets a new
     * instance.
     */
    Host destroy(Class<? extends Service> type) throws InterruptedException {
        // Throws NullPointerException for a class that service() never created, since remove
        // returns null.
        Service service = services.remove(type).destroy().get();
        // An IntentService's worker ends the request in hand before its thread stops
        if (service instanceof IntentService) {
            ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().join();
        }
        return this;
    }

    static String last(List<Intent> received) {
        // The greedy ".*\." strips everything up to the last dot, so
        // "….AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED". An empty list gives "".
        return received.isEmpty() ? "" : received.get(received.size() - 1).getAction().replaceAll(".*\\.", "");
    }

    // The received actions' last names, in order
    static String names(List<Intent> received) {
        StringBuilder names = new StringBuilder();
        for (Intent intent : received) {
            // Each name is followed by a space, so a single ALREADY_IN_CACHE yields
            // "ALREADY_IN_CACHE " with the trailing space tests compare against.
            names.append(intent.getAction().replaceAll(".*\\.", "")).append(' ');
        }
        return names.toString();
    }

    // The extra of the intent last received of the given action
    static String extra(List<Intent> received, String action, String extra) {
        String value = null;
        // Later matches overwrite earlier ones, so the last broadcast of the action wins; the
        // result is null if none matched.
        for (Intent intent : received) {
            if (intent.getAction().endsWith("." + action)) {
                value = intent.getStringExtra(PREFIX + "extra." + extra);
            }
        }
        return value;
    }

    /**
     * Hands the started services' intents to their services, without waiting for their work.
     */
    boolean deliver() {
        boolean delivered = false;
        // Drains every queued started-service intent, setting delivered after each one handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Intents with no action aimed at AudioCacheService are binds and are not passed
                // to onStartCommand.
                if (intent.getAction() != null || type != AudioCacheService.class) {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return delivered;
    }

    /**
     * The titles that the song grid shows.
     */
    static List<String> titles(Audioplayer_1593062371_cf158d89a3 activity) {
        // The grid is the first child of the content view. Only the children it has laid out are
        // read, each expected to be a TextView.
        RecyclerView grid = (RecyclerView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
