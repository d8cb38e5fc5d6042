/*
 * Stands in for the parts of the Android runtime that Robolectric only records, so app code that
 * starts services and sends local broadcasts runs to completion inside a test. Started intents are
 * drained from the shadow application and replayed into one lazily created service per class.
 * await repeats that delivery, together with idling the main looper, until a condition holds or
 * ten seconds pass. record collects local broadcasts, bind makes bindService return a service's
 * binder, and serve publishes byte bodies from a JDK HttpServer on a free loopback port. close
 * destroys the services, releases paused responses and stops the server, so it belongs in every
 * test's teardown.
 */
package com.valleno.raadkurdi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Android's part, which Robolectric leaves out: each intent that the app starts runs in its
 * service (created once), bindService gets the created service's binder, and local broadcasts are
 * delivered on the main looper. It also serves files on 127.0.0.1 for downloads.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name; insertion order is creation order, which is also the order
     * close destroys them in.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Paused responses of the server ("/slow") go on once this opens. */
    final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Incremented for each delivered intent, so start ids begin at 1 and never repeat within one
     * Host.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Each class is created at most once and only through onCreate; later intents for the
        // class reach the same instance.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Later bindService calls for the type get its binder. */
    <T extends Service> T bind(Class<T> type) {
        T service = service(type);
        // Robolectric hands this binder to bindService calls for this component; the intent passed
        // to onBind only names the class.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Releases any "/slow" handler still waiting, so its thread can finish before the server
        // stops.
        gate.countDown();
        if (server != null) {
            // A delay of 0 stops without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** Starts each recorded intent in its service; returns how many. */
    @SuppressWarnings("unchecked")
    int deliver() throws Exception {
        int count = 0;
        // getNextStartedService removes each intent as it returns it, so the loop drains the
        // queue, including intents that services start during this same loop; each intent must
        // name its component, since the class is looked up from it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type);
            // Passes flags 0 and a fresh start id, as onStartCommand would get them from the
            // system.
            services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
        }
        return count;
    }

    /** Plays the host until the condition holds. */
    void await(BooleanSupplier condition) throws Exception {
        // A ten-second budget measured from the call, after which the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Delivery comes before idling because services may post work or local broadcasts that
            // the idle runs, and those may start more services that the next round delivers.
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after a full round, so await(() -> true) performs
            // exactly one round.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short sleep lets background threads, such as HTTP handlers and worker jobs, make
            // progress between rounds.
            Thread.sleep(5);
        }
    }

    /** Local broadcasts of these actions, as they come. */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories still matches; adding this category also admits broadcasts
        // that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts sent with sendBroadcast are delivered here when the main looper is
                // idled, as await does.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * True when any intent in the list has exactly this action; an intent with a null action never
     * matches.
     */
    static boolean has(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Serves body at path on 127.0.0.1; "/slow" sends its first half, then waits for the gate. */
    String serve(final String path, final int status, final String type, final byte[] body) throws IOException {
        // Started on the first call and reused, so every served path shares one port.
        if (server == null) {
            // Port 0 lets the system pick a free port; the actual port is read back for the
            // returned URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool keeps a paused "/slow" response from blocking other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        // HttpServer refuses a second context for a path it already has, so each path can be
        // served only once per Host; every request to the path gets the same status and body.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The content length is the full body even when the body is sent in two parts.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Any path starting with "/slow" sends half first: for a 200-byte body, bytes 0 to
                // 99 go out, then 100 to 199 after the gate opens; with an odd length the extra
                // byte goes in the second part.
                int half = path.startsWith("/slow") ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (half < body.length) {
                    gate.await();
                    out.write(body, half, body.length - half);
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag; the response is left short.
                Thread.currentThread().interrupt();
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
