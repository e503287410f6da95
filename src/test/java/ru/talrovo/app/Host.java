/*
 * Runs the app inside Robolectric and plays both the system and the Dart side around it. start
 * installs hooks on DartExecutor that print every reply, Java-to-Dart call and entrypoint, then
 * launches MainActivity; command turns one console line into a channel call, an intent, an
 * activity result, a permission answer, a network change or a worker run. pump is the heartbeat:
 * it starts and stops the services the app asked for and idles the main looper in 10 ms steps of
 * real time, and most commands pump 100 ms so their effects print before the next line. printed
 * keeps every line for tests to read back.
 */
package ru.talrovo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;

/**
 * Plays Android's and Dart's part around the app under Robolectric: launches MainActivity as Android
 * does, runs the services the app starts, and sends the console commands (see the README) to the
 * channels, printing every reply, event and Java-to-Dart call. AppConsole and the tests drive it.
 */
public final class Host {
    /**
     * Console stream; every line sent here is also kept in printed.
     */
    public final PrintStream out;
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * One controller per service class, so a second start of a running service reaches the same
     * instance, as on Android.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Reached only through the synchronized print, printedSince and printedCount, since replies
     * and events arrive on other threads.
     */
    public final List<String> printed = new ArrayList<>();
    /** The headless (notice poll) engine's messenger, handed over by DartExecutor.onEntrypoint. */
    public volatile DartExecutor headless;
    /**
     * Counts up from 1 across all services and is passed as onStartCommand's startId.
     */
    private int startId;
    /**
     * The NetworkInfo the device had before network(false), restored when the network comes back.
     */
    private NetworkInfo lostInfo;

    public Host(PrintStream out) {
        this.out = out;
    }

    /** Launches MainActivity from the launcher; the system has not yet granted VPN consent. */
    public Host start() {
        // Probes go to the local generate_204 endpoint; ProbeTargets reads this once, at load.
        if (System.getProperty("talrovo.probe.target") == null) {
            try {
                // The first Host in a JVM starts the endpoint; later ones find the property set
                // and reuse it.
                System.setProperty("talrovo.probe.target", "127.0.0.1:" + probe.ProbeEndpoint.start());
            } catch (java.io.IOException e) {
                // Without an endpoint the probes would have no target, so start refuses to go on.
                throw new IllegalStateException(e);
            }
        }
        // A non-null prepare intent means VpnService.prepare reports that consent is still needed.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // Registers PickedFiles under its authority so content URIs for it resolve.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        // The device starts on its default network, working and validated.
        System.clearProperty("talrovo.probe.offline");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only when a default network exists: its capabilities follow its NetworkInfo type, Wi-Fi
        // or cellular, and are marked validated.
        if (cm.getActiveNetwork() != null) shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated(
                cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR));
        // Replies print as reply, error or notImplemented lines, a success's value as JSON.
        DartExecutor.onReply = reply -> {
            if ("success".equals(reply.kind)) {
                print("reply " + reply.channel + " " + reply.method + " " + toJson(reply.value));
            } else if ("error".equals(reply.kind)) {
                print("error " + reply.channel + " " + reply.method + " " + reply.code + " " + reply.message);
            } else {
                print("notImplemented " + reply.channel + " " + reply.method);
            }
        };
        DartExecutor.onSend = sent -> print("dart " + sent.channel + " " + sent.method + " " + toJson(sent.arguments));
        // The headless executor is kept so call lines for talrovo/poll go to it instead of the UI
        // engine.
        DartExecutor.onEntrypoint = ex -> {
            headless = ex;
            print("dart entrypoint " + ex.entrypoint.function);
        };
        // The launcher intent, as a tap on the app icon sends it.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A short pump lets startup work queued on the main looper run before start returns.
        pump(50);
        return this;
    }

    /** Android starts MainActivity with this intent (the launcher's, a link, a notification tap). */
    public void launch(Intent intent) {
        // setup() takes the activity through create, start and resume; a new controller replaces
        // the old, so activity names the latest launch.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClassName(app, MainActivity.class.getName())).setup();
        activity = controller.get();
    }

    public synchronized void print(String line) {
        printed.add(line);
        out.println(line);
        out.flush();
    }

    /** What was printed from line `from` on, one line each; replies and events print from other threads. */
    public synchronized String printedSince(int from) {
        // from equal to the count gives an empty string; a larger from throws from subList.
        return String.join("\n", printed.subList(from, printed.size()));
    }

    public synchronized int printedCount() {
        return printed.size();
    }

    /** Pumps until done holds, for at most maxMs of real time; answers whether it came. */
    public boolean until(long maxMs, BooleanSupplier done) {
        // done is checked before each pump, so true comes back at once if it already holds; maxMs
        // is wall-clock time, not the looper's.
        long end = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            pump(10);
        }
        return true;
    }

    /** A method call from Dart, given up to 10 s to be answered. */
    public DartExecutor.Reply call(String channel, String method, Object arguments) {
        // The call returns at once with a pending Reply; if no answer comes within 10 s the
        // unfinished Reply is returned anyway.
        DartExecutor.Reply reply = messenger().call(channel, method, arguments);
        until(10_000, () -> reply.done);
        return reply;
    }

    public DartExecutor messenger() {
        // FlutterEngine.main is used when set, otherwise the current activity's engine.
        return FlutterEngine.main != null ? FlutterEngine.main.executor : activity.engine.executor;
    }

    /** Runs one console line; false for an unknown command. */
    public boolean command(String line) throws Exception {
        // At most 4 words, so a call's JSON argument stays whole despite spaces: call ch m {"a":
        // 1} gives w[3] = {"a": 1}.
        String[] w = line.trim().split("\\s+", 4);
        switch (w[0]) {
            case "call": {
                // A call with no fourth word sends null arguments.
                String json = w.length > 3 ? w[3] : null;
                ("talrovo/poll".equals(w[1]) && headless != null ? headless : messenger()).call(w[1], w[2], json == null ? null : fromJson(new JSONTokener(json).nextValue()));
                break;
            }
            case "listen":
                // Each event on the stream prints as event, the channel and the event as JSON.
                messenger().listen(w[1], event -> print("event " + w[1] + " " + toJson(event)));
                break;
            case "cancel":
                messenger().cancel(w[1]);
                break;
            case "intent": {
                Intent intent = new Intent(w[1]).setClassName(app, MainActivity.class.getName());
                // Splitting the trimmed line again into 3 keeps the whole data URI, spaces
                // included, as the third word.
                if (w.length > 2) intent.setData(Uri.parse(line.trim().split("\\s+", 3)[2]));
                controller.newIntent(intent);
                break;
            }
            case "result": {
                int request = Integer.parseInt(w[1]);
                int code = Integer.parseInt(w[2]);
                Intent data = w.length > 3 ? new Intent().setData(Uri.parse(w[3])) : null;
                // Accepting request 37121 with -1 (Activity.RESULT_OK) clears the prepare result,
                // so later prepare calls report consent as granted.
                if (request == 37121 && code == -1) ShadowVpnService.setPrepareResult(null);
                activity.onActivityResult(request, code, data);
                break;
            }
            case "permission": {
                // Answers the permissions the activity last requested; with no request on record
                // it answers POST_NOTIFICATIONS.
                String[] perms = shadowOf(activity).getLastRequestedPermission() != null
                        ? shadowOf(activity).getLastRequestedPermission().requestedPermissions
                        : new String[] {android.Manifest.permission.POST_NOTIFICATIONS};
                // Any word other than granted counts as a denial.
                boolean granted = "granted".equals(w[2]);
                if (granted) shadowOf(app).grantPermissions(perms);
                else shadowOf(app).denyPermissions(perms);
                int[] results = new int[perms.length];
                // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
                java.util.Arrays.fill(results, granted ? 0 : -1);
                // The answer comes back as Android sends it, closing the activity's open request.
                Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
                // Called by reflection with setAccessible; w[1] is the request code the activity
                // matches the answer against.
                java.lang.reflect.Method dispatch = android.app.Activity.class.getDeclaredMethod(
                        "dispatchRequestPermissionsResult", int.class, Intent.class);
                dispatch.setAccessible(true);
                dispatch.invoke(activity, Integer.parseInt(w[1]), answer);
                break;
            }
            case "broadcast":
                // A bare broadcast carrying only the action.
                app.sendBroadcast(new Intent(w[1]));
                break;
            case "feature":
                // The device has the system feature (android.software.leanback: an Android TV).
                shadowOf(app.getPackageManager()).setSystemFeature(w[1], true);
                break;
            case "notifications": {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                for (StatusBarNotification n : nm.getActiveNotifications()) {
                    Notification no = n.getNotification();
                    // One line per posted notification: id, channel, title and text.
                    print("notification " + n.getId() + " " + no.getChannelId() + " "
                            + no.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                            + no.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                break;
            }
            case "tap": {
                // The user taps a posted notification (by id or tag): its content intent reaches
                // the running singleTop MainActivity as a new intent.
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                for (StatusBarNotification n : nm.getActiveNotifications()) {
                    // The word is matched against the id or the tag; only the first match is
                    // tapped.
                    if (w[1].equals(String.valueOf(n.getId())) || w[1].equals(n.getTag())) {
                        controller.newIntent(new Intent(shadowOf(n.getNotification().contentIntent).getSavedIntent()));
                        // Only auto-cancel notifications are removed after the tap.
                        if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(n.getTag(), n.getId());
                        break;
                    }
                }
                break;
            }
            case "network":
                network("on".equals(w[1]));
                break;
            case "work":
                // Runs the work that is due now; nothing is enqueued here.
                WorkManagerImpl.runDue();
                break;
            case "finish":
                // The user leaves the app: MainActivity finishes and is destroyed (the UI engine too).
                activity.finish();
                // After finish the controller takes the activity through pause, stop and destroy;
                // activity and controller keep pointing at the destroyed instance until launch.
                controller.pause().stop().destroy();
                break;
            case "launch":
                // The user opens the app again.
                launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
                break;
            case "poll":
                // The system runs NoticePollWorker once, as WorkManager would.
                new WorkContinuationImpl(WorkManagerImpl.getInstance(app), "notice-poll", 1, java.util.Collections.singletonList(
                        new OneTimeWorkRequest.Builder(ru.talrovo.app.poll.NoticePollWorker.class).build()), 0).enqueue();
                // Runs due work, including the continuation just enqueued under the name
                // notice-poll.
                WorkManagerImpl.runDue();
                break;
            case "wait":
                // wait returns before the 100 ms pump below, so it pumps exactly the given ms.
                pump(Long.parseLong(w[1]));
                return true;
            case "serve": {
                // Optional words give ServedFile's first argument (default 0) and its data size
                // (default 1 << 20 = 1,048,576 bytes).
                ServedFile served = new ServedFile(w.length > 1 ? Integer.parseInt(w[1]) : 0, w.length > 2 ? Integer.parseInt(w[2]) : 1 << 20);
                Map<String, Object> spec = new LinkedHashMap<>();
                spec.put("url", served.url);
                spec.put("version", "2.0");
                spec.put("sha256", served.sha256);
                spec.put("size", served.data.length);
                spec.put("dir", new java.io.File(app.getFilesDir(), "updates").getPath());
                spec.put("fileName", "update.apk");
                // toJson escapes each slash as a backslash and slash; the replace prints the URL
                // and dir with plain slashes.
                print("served " + toJson(spec).replace("\\/", "/"));
                return true;
            }
            default:
                // An unknown first word runs and pumps nothing.
                return false;
        }
        // Every other command pumps 100 ms so its replies and events print before the next line.
        pump(100);
        return true;
    }

    /** The device loses or regains its default network, reported to every registered callback. */
    public void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The probe offline property mirrors the change: true while the network is down.
        System.setProperty("talrovo.probe.offline", String.valueOf(!on));
        if (!on) {
            Network lostNetwork = cm.getActiveNetwork();
            // The current info is saved so network(true) brings back the same NetworkInfo.
            lostInfo = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            shadowOf(cm).setDefaultNetworkActive(false);
            if (lostNetwork != null) {
                // Iterates a copy, so a callback that unregisters during onLost does not disturb
                // the loop.
                for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) cb.onLost(lostNetwork);
            }
            return;
        }
        // With no saved info, as when network(true) comes before any loss, a connected Wi-Fi info
        // is made.
        NetworkInfo info = lostInfo != null ? lostInfo : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setDefaultNetworkActive(true);
        Network net = cm.getActiveNetwork();
        // The restored network is reported as Wi-Fi whatever type lostInfo had.
        NetworkCapabilities caps = validated(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(net, caps);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            // Each callback hears onAvailable first, then the validated capabilities.
            cb.onAvailable(net);
            cb.onCapabilitiesChanged(net, caps);
        }
    }

    /**
     * INTERNET plus VALIDATED on the given transport: a working network whose connectivity has
     * been checked.
     */
    private static NetworkCapabilities validated(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return caps;
    }

    /** Lets the main looper, the clock and background threads run for ms of real time. */
    public void pump(long ms) {
        // do-while, so even pump(0) runs one 10 ms step; pump(50) runs about five.
        long end = System.currentTimeMillis() + ms;
        do {
            runServices();
            // idleFor moves the paused main looper's clock 10 ms on, running what falls due, while
            // the sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt the final services pass and idle are skipped.
                return;
            }
        } while (System.currentTimeMillis() < end);
        // A last pass and a full idle run whatever the final step queued.
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs started services as Android would, and destroys the stopped ones. */
    @SuppressWarnings("unchecked")
    public void runServices() {
        Intent intent;
        // Each started-service intent goes to its class's existing controller, or a new one is
        // built and created first; startId grows on every start.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> sc = services.get(cls);
                if (sc == null) {
                    sc = Robolectric.buildService(cls, intent).create();
                    services.put(cls, sc);
                }
                // onStartCommand is called directly, with flags 0.
                sc.get().onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                print("host: no service " + intent.getComponent());
            }
        }
        // Stop intents destroy the matching controller; a stop for a service not running does
        // nothing.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                if (cls.getName().equals(intent.getComponent().getClassName())) services.remove(cls).destroy();
            }
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            // Services that stopped themselves are destroyed too, so a later start builds a fresh
            // instance.
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) services.remove(cls).destroy();
        }
    }

    /**
     * Turns org.json values into Maps, Lists and plain values, recursively; JSONObject.NULL
     * becomes null, and LinkedHashMap keeps the order keys() gives.
     */
    public static Object fromJson(Object v) throws Exception {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(fromJson(((JSONArray) v).get(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    public static String toJson(Object v) {
        // Strings are quoted by hand because String.valueOf would print them bare.
        if (v == null) return "null";
        Object w = JSONObject.wrap(v);
        if (w instanceof String) return JSONObject.quote((String) w);
        return String.valueOf(w);
    }
}
