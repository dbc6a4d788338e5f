package app.zalvetia.reader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import app.zalvetia.reader.MainActivity;
import app.zalvetia.reader.ReadAloudService;
import app.zalvetia.reader.host.Device;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Plays the web app, which is not in this repository: starts MainActivity under Robolectric, posts
 * each call through Capacitor's MessageHandler as the web app's bridge does, and reads back every
 * reply and event that Capacitor sends to the WebView. It also plays the system's part for the
 * service that the app starts: ReadAloudService runs on each start intent and stops on stopService.
 */
public class WebApp {
    public final ActivityController<MainActivity> controller;
    /** Every reply and event, in order; an event has the field "event" with its name. */
    public final List<JSONObject> messages = new ArrayList<>();
    public ServiceController<ReadAloudService> service;
    private final Consumer<String> out;
    private final Map<String, String> listeners = new HashMap<>();
    private MessageHandler handler;
    private int callbacks, scriptsRead, startId;

    private WebApp(Intent launch, Consumer<String> out) {
        this.out = out;
        Device.install();
        controller = launch == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, launch);
        controller.setup();
    }

    /** Starts the app, launched with {@code launch} when it is not null; {@code out} gets each line. */
    public static WebApp start(Intent launch, Consumer<String> out) {
        return new WebApp(launch, out);
    }

    /** Posts a call as the web app does and returns its callback id. */
    public String post(String method, String options) {
        String id = String.valueOf(++callbacks);
        if (handler == null) {
            ShadowWebView web = shadowOf(controller.get().getBridge().getWebView());
            handler = (MessageHandler) web.getJavascriptInterface("androidBridge");
        }
        if (options == null) options = "{}";
        String message = "{\"callbackId\":\"" + id + "\",\"pluginId\":\"Zalvetia\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}";
        out.accept("call " + method + " " + options);
        handler.postMessage(message);
        return id;
    }

    /** Registers a listener for an event, as the web app's addListener does. */
    public void listen(String event) {
        listeners.put(post("addListener", "{\"eventName\":\"" + event + "\"}"), event);
    }

    /** Turns the system's night mode on or off, as a configuration change reaches the activity. */
    public void nightMode(boolean on) {
        RuntimeEnvironment.setQualifiers(on ? "+night" : "+notnight");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    /** Posts a call and waits for its reply: {success, data} or {success: false, error}. */
    public JSONObject call(String method, String options) {
        String id = post(method, options);
        return await(m -> id.equals(m.optString("callbackId")) && !m.has("event"), 60_000);
    }

    /** The first event of that name whose data holds every field of {@code fields}. */
    public JSONObject awaitEvent(String event, JSONObject fields, long millis) {
        return await(m -> event.equals(m.optString("event")) && holds(m.optJSONObject("data"), fields), millis);
    }

    private static boolean holds(JSONObject data, JSONObject fields) {
        if (data == null) return false;
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String k = keys.next();
            if (!String.valueOf(fields.opt(k)).equals(String.valueOf(data.opt(k)))) return false;
        }
        return true;
    }

    /** Runs the app until a message, old or new, matches; fails after {@code millis}. */
    public JSONObject await(Predicate<JSONObject> wanted, long millis) {
        long end = System.currentTimeMillis() + millis;
        for (int seen = 0; ; ) {
            for (; seen < messages.size(); seen++) {
                if (wanted.test(messages.get(seen))) return messages.remove(seen);
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("Nothing came in time; got " + messages);
            run(20);
        }
    }

    /** Runs the app's main thread for about {@code millis}, reading what it sends. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            playSystem();
            read();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    private void read() {
        synchronized (Device.scripts) {
            for (; scriptsRead < Device.scripts.size(); scriptsRead++) {
                String js = Device.scripts.get(scriptsRead);
                String head = "window.Capacitor.fromNative(";
                if (!js.startsWith(head)) continue;
                JSONObject m;
                try {
                    m = new JSONObject(js.substring(head.length(), js.length() - 1));
                    String event = listeners.get(m.optString("callbackId"));
                    if (event != null) m.put("event", event);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                out.accept(m.has("event") ? "event " + m.optString("event") + " " + m.opt("data")
                        : "reply " + m.optString("methodName") + " " + m);
                messages.add(m);
            }
        }
    }

    /** The system's part: runs the service the app starts and stops it when the app asks. */
    private void playSystem() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(ReadAloudService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            StringBuilder actions = new StringBuilder();
            for (Notification.Action a : n.actions) actions.append(actions.length() > 0 ? ", " : "").append(a.title);
            out.accept("notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" [" + actions + "]");
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service == null) continue;
            service.destroy();
            service = null;
            out.accept("service stopped");
        }
    }
}
