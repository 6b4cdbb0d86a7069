package org.welrodor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.player.Player;
import org.welrodor.settings.Settings;

import stub.OvkStubServer;

/**
 * Base of the app's tests: a fresh stand-in server for each test, the process-wide singletons
 * reset, and waiting for the app's background work while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected OvkStubServer server;
    protected Context app;
    /** The methods of the calls a relay has answered, in order. */
    protected final List<String> relayed = new CopyOnWriteArrayList<>();

    @Before public void startServer() throws Exception {
        for (Class<?> c : new Class<?>[] {Session.class, Settings.class, Player.class}) clear(c, "inst");
        // A stray background exception must not reach the crash handler's System.exit.
        WelrodorApp.crashHandlerDisabled = true;
        server = OvkStubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        Session.get().server = server.url();
        Session.get().save(app);
    }

    @After public void stopServer() {
        server.stop();
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Signs in through the server's token endpoint, as LoginActivity stores the result. */
    protected void signIn(String login, String password) throws Exception {
        JSONObject r = OvkApi.fetchToken(server.url(), login, password, null);
        Session s = Session.get();
        s.token = r.getString("access_token");
        s.userId = r.getLong("user_id");
        s.save(app);
    }

    /** A blocking API call as the signed-in user, for checking what the server now holds. */
    protected JSONObject api(String method, String... keyValues) throws Exception {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) p.put(keyValues[i], keyValues[i + 1]);
        return OvkApi.call(method, p);
    }

    /**
     * Points the app at a relay to the stand-in: each API call's form body goes on as pass gives it
     * back from (method, body). Stop it at the end of the test.
     */
    protected HttpServer relay(BiFunction<String, String, String> pass) throws Exception {
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            String body = pass.apply(method, new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes("UTF-8"));
            byte[] out = c.getInputStream().readAllBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
            relayed.add(method);
        });
        relay.setExecutor(Executors.newCachedThreadPool()); // a held call does not hold the others
        relay.start();
        Session.get().server = "http://127.0.0.1:" + relay.getAddress().getPort();
        return relay;
    }

    /** A relay that holds each call whose "method?body" contains part until the gate opens. */
    protected HttpServer hold(String part, CountDownLatch gate) throws Exception {
        return relay((method, body) -> {
            if ((method + "?" + body).contains(part))
                try { gate.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            return body;
        });
    }

    /** Opens the gate, then runs the main looper until the held call of method has been answered and handled. */
    protected void open(CountDownLatch gate, String method) {
        long before = relayed.stream().filter(method::equals).count();
        gate.countDown();
        idleUntil(() -> relayed.stream().filter(method::equals).count() > before);
        long end = System.currentTimeMillis() + 300;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds (background calls post back to it). */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached in 10 s");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
