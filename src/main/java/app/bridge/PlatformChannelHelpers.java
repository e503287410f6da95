/*
 * Static helpers behind a platform method channel. They check a content-URI-trigger worker quota
 * before enqueueing, answer autostart and clock queries with small result maps, start an image
 * pick and read the picked content, and merge execution contexts. State is shared through two
 * static fields. handlePickImage sets readLimit and pendingResult, and readUriBytes later uses
 * readLimit, so a read is capped by the limit of the most recent pick request. The map-returning
 * handlers return null for a method name they don't recognise, and handlePickImage returns false,
 * so a caller can try other handlers in turn.
 */
package app.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.work.impl.WorkDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import collections.ArrayCollection;
import coroutines.ContextMerger;
import coroutines.EmptyExecutionContext;
import coroutines.ExecutionContext;
import androidx.concurrent.futures.AbstractFuture;
import androidx.room.RoomSQLiteQuery;
import kotlin.io.CloseableKt;
import androidx.work.impl.model.WorkSpecDao;
import kotlin.Pair;
import androidx.work.WorkRequest;
import androidx.work.Configuration;
import androidx.work.impl.WorkContinuationImpl;

import app.tunnel.JournalLog;
import app.tunnel.TunnelUtil;

import ru.talrovo.app.MainActivity;
import kotlin.collections.MapsKt;

public abstract class PlatformChannelHelpers {
    /**
     * Byte cap for readUriBytes. The default is 16 * 512 * 1024 + 1 = 8,388,609. Every
     * handlePickImage call overwrites it, either with the caller's value or with this default.
     */
    public static long readLimit = 16L * 512L * 1024L + 1L;
    /**
     * Channel result of the pick still waiting for an answer. handlePickImage answers any earlier
     * one with picked=false before replacing it, so only one pick is outstanding at a time.
     */
    public static MethodChannel.Result pendingResult;

    /**
     * Counts the workers in the chain whose constraints have content URI triggers and adds the
     * already enqueued, unfinished workers of that kind from the database. If the sum exceeds the
     * configured limit, it throws IllegalArgumentException. Example: with limit 8 and 6 already
     * enqueued, a request of 3 gives 9 > 8 and throws, while a request of 2 gives exactly 8 and
     * passes.
     */
    public static final void checkContentUriTriggerWorkersLimit(WorkDatabase database, Configuration settings, WorkContinuationImpl chain) {
        WorkContinuationImpl[] chains = {chain};
        // Worklist seeded with the single chain and popped from the end. Nothing is pushed back,
        // so the loop body runs once per seeded chain.
        ArrayList pending = new ArrayList<>(new ArrayCollection(1, chains));
        int enqueuedCount = 0;
        int requestedCount = 0;
        while (!pending.isEmpty()) {
            if (pending.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            List items = ((WorkContinuationImpl) pending.remove(pending.size() - 1)).workItems;
            int withTriggers;
            if (items.isEmpty()) {
                withTriggers = 0;
            } else {
                Iterator iterator = items.iterator();
                withTriggers = 0;
                while (iterator.hasNext()) {
                    // Only workers with a non-empty contentUriTriggers set count. The ++ < 0 test
                    // turns int wraparound into an ArithmeticException instead of a negative
                    // count.
                    if (!((WorkRequest) iterator.next()).workSpec.constraints.contentUriTriggers.isEmpty() && ++withTriggers < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
            requestedCount += withTriggers;
        }
        // If no requested worker has triggers, the database is not queried and no limit check
        // happens.
        if (requestedCount != 0) {
            // Count workers with content URI triggers that are already enqueued and not finished
            WorkSpecDao queries = database.workSpecDao();
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                    "Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)", 0);
            WorkDatabase queryDatabase = queries.database;
            queryDatabase.assertNotSuspendingTransaction();
            Cursor cursor = queryDatabase.query(query);
            // The finally block closes the cursor and releases the query even when reading fails.
            // If the cursor has no row, enqueuedCount stays 0.
            try {
                if (cursor.moveToFirst()) {
                    enqueuedCount = cursor.getInt(0);
                }
            } finally {
                cursor.close();
                query.release();
            }
            int limit = settings.contentUriTriggerWorkersLimit;
            if (enqueuedCount + requestedCount > limit) {
                throw new IllegalArgumentException("Too many workers with contentUriTriggers are enqueued:\ncontentUriTrigger workers limit: "
                        + limit + ";\nalready enqueued count: " + enqueuedCount + ";\ncurrent enqueue operation count: " + requestedCount
                        + ".\nTo address this issue you can: \n1. enqueue less workers or batch some of workers with content uri triggers together;\n2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\nPlease beware that workers with content uri triggers immediately occupy slots in JobScheduler so no updates to content uris are missed.");
            }
        }
    }

    /**
     * Dispatches on the method string. Preference writes use commit(), which is synchronous, and
     * exceptions in every branch are swallowed so each branch still returns a map.
     */
    public static Map handleAutostart(final String method, final Map arguments, final Activity activity) {
        if (method.equals("autostart.markDecided")) {
            Context context = activity.getApplicationContext();
            try {
                // The commit result is not checked here, so this branch always reports ok=true.
                context.getSharedPreferences("talrovo.autostart", 0).edit().putBoolean("decided", true).commit();
            }
            catch (Throwable ex)
            {
            }
            return Collections.singletonMap("ok", Boolean.TRUE);
        }

        if (method.equals("autostart.write")) {
            final Context context = activity.getApplicationContext();
            // Only a value equal to Boolean.TRUE enables. Missing arguments, null, or a string
            // such as "true" all give false.
            boolean enabled = arguments != null ? Intrinsics.areEqual(arguments.get("enabled"), Boolean.TRUE) : false;
            boolean ok = false;
            try {
                // Storing a request also sets decided, so any write marks the choice as made.
                ok = context.getSharedPreferences("talrovo.autostart", 0).edit()
                        .putBoolean("requested", enabled)
                        .putBoolean("decided", true)
                        .commit();
            }
            catch (Throwable ex)
            {
            }
            return Collections.singletonMap("ok", ok);
        }

        if (method.equals("autostart.setBootStart")) {
            final Context context = activity.getApplicationContext();
            boolean enabled = arguments != null ? Intrinsics.areEqual(arguments.get("enabled"), Boolean.TRUE) : false;
            boolean ok = false;
            try {
                ok = context.getSharedPreferences("talrovo.autostart", 0).edit()
                        .putBoolean("bootStart", enabled)
                        .commit();
            }
            catch (Throwable ex)
            {
            }
            return Collections.singletonMap("ok", ok);
        }

        if (method.equals("autostart.getBootStart")) {
            final Context context = activity.getApplicationContext();
            boolean enabled;
            try {
                // Defaults to true both when the key was never stored and when reading throws.
                // Boot start therefore reads as disabled only after an explicit false was stored.
                enabled = context.getSharedPreferences("talrovo.autostart", 0).getBoolean("bootStart", true);
            }
            catch (Throwable ex)
            {
                enabled = true;
            }
            return Collections.singletonMap("enabled", enabled);
        }

        if (method.equals("autostart.read")) {
            final Context context = activity.getApplicationContext();
            final SharedPreferences prefs = context.getSharedPreferences("talrovo.autostart", 0);
            Boolean consent;
            consent = null;
            try {
                SharedPreferences userPrefs = context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0);
                // The contains() check keeps "never stored" (null) apart from "stored false",
                // because these lead to different reason strings below.
                consent = userPrefs.contains("consentGranted") ? Boolean.valueOf(userPrefs.getBoolean("consentGranted", false)) : null;
            }
            catch (Throwable throwable)
            {
                JournalLog.logThrowable("store consent read", throwable);
                consent = null;
            }
            Boolean alwaysOn = null;
            try {
                SharedPreferences userPrefs = context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0);
                alwaysOn = userPrefs.contains("alwaysOnSelf") ? Boolean.valueOf(userPrefs.getBoolean("alwaysOnSelf", false)) : null;
            }
            catch (Throwable throwable)
            {
                JournalLog.logThrowable("store alwaysOn read", throwable);
                alwaysOn = null;
            }
            Boolean hasA = Intrinsics.areEqual(TunnelUtil.isAlwaysOnLockdown(context), Boolean.TRUE);
            String reason;
            // Checked in this order: the lockdown result first, then consent stored false, consent
            // missing, and finally alwaysOn. An empty string means none of these applied. Example:
            // consent true with alwaysOn missing gives "always_on_unknown", and a true lockdown
            // result overrides everything.
            reason = hasA
                ? "always_on_foreign"
                : Intrinsics.areEqual(consent, Boolean.FALSE)
                    ? "no_consent"
                    : consent == null
                        ? "consent_unknown"
                        : Intrinsics.areEqual(alwaysOn, Boolean.TRUE)
                            ? ""
                            : Intrinsics.areEqual(alwaysOn, Boolean.FALSE)
                                ? "always_on_off"
                                : "always_on_unknown";
            return MapsKt.mapOf(new Pair[] {
                new Pair("requested", Boolean.valueOf(prefs.getBoolean("requested", false))),
                new Pair("decided", Boolean.valueOf(prefs.getBoolean("decided", false))),
                new Pair("systemAllows", Intrinsics.areEqual(consent, Boolean.TRUE) && Intrinsics.areEqual(alwaysOn, Boolean.TRUE)),
                new Pair("reason", reason)
            });
        }

        if (method.equals("autostart.openVpnSettings")) {
            boolean opened = false;
            // Tries the VPN settings screen first and falls back to the general settings screen
            // when it is missing or not permitted. opened is false only if both fail, and other
            // exceptions propagate.
            Intent v = new Intent("android.settings.VPN_SETTINGS");
            try {
                activity.startActivity(v);
                opened = true;
            }
            catch (ActivityNotFoundException | SecurityException ignored)
            {
                Intent generic = new Intent("android.settings.SETTINGS");
                try {
                    activity.startActivity(generic);
                    opened = true;
                }
                catch (ActivityNotFoundException | SecurityException e)
                {
                    opened = false;
                }
            }
            return Collections.singletonMap("opened", opened);
        }

        return null; // unsupported
    }

    /**
     * Each global setting maps 1 to true and 0 to false. Any other value, including the -1 default
     * for an absent key, maps to null, as does a failed read. canSet is always false, and other
     * method names get null.
     */
    public static Map getClockInfo(final Context context, final String method) {
        if (method.equals("clock.info")) {
            Boolean time = null;
            Boolean zone = null;
            try {
                int v = Settings.Global.getInt(context.getContentResolver(), "auto_time", -1);
                time = v == 1 ? Boolean.TRUE : (v == 0 ? Boolean.FALSE : null);
            }
            catch (Throwable t)
            {
                time = null;
            }
            try {
                int v = Settings.Global.getInt(context.getContentResolver(), "auto_time_zone", -1);
                zone = v == 1 ? Boolean.TRUE : (v == 0 ? Boolean.FALSE : null);
            }
            catch (Throwable t)
            {
                zone = null;
            }
            return MapsKt.mapOf(new Pair[] {
                new Pair("autoTime", time),
                new Pair("autoTimeZone", zone),
                new Pair("canSet", Boolean.FALSE)
            });
        }
        return null;
    }

    /**
     * Returns false only for a different method name. Otherwise it returns true even if launching
     * fails, and the answer then goes through result with picked=false.
     */
    public static boolean handlePickImage(final String method, final Map arguments, final Activity activity, final MethodChannel.Result result) {
        if (!method.equals("attachments.pickImage")) {
            return false;
        }

        Object mimeObj = arguments != null ? arguments.get("mimeTypes") : null;
        List<?> mimeList = (List<?>) (mimeObj instanceof List ? mimeObj : null);
        String[] mimes;
        if (mimeList != null) {
            List<String> acc = new ArrayList<>();
            for (Object item : mimeList) {
                String s1 = (String) (item instanceof String ? item : null);
                if (s1 != null) {
                    acc.add(s1);
                }
            }
            String[] s2 = acc.toArray(new String[0]);
            mimes = s2.length != 0 ? s2 : new String[] { "image/*" };
        } else {
            mimes = new String[] { "image/*" };
        }

        Object lim = arguments != null ? arguments.get("readLimit") : null;
        Number ln = (Number) (lim instanceof Number ? lim : null);
        // A non-numeric or missing readLimit resets the shared cap to 8,388,609. A number is
        // truncated by longValue(), so 1.5 becomes 1.
        readLimit = ln != null ? ln.longValue() : (16L * 512L * 1024L) + 1L;

        // If another pick is pending, resolve it as not picked
        if (pendingResult != null) {
            pendingResult.success(Collections.singletonMap("picked", Boolean.FALSE));
        }
        pendingResult = result;
        try {
            Intent intent = createPickImageIntent(mimes);
            // The outcome arrives through the activity's result callback under this request code,
            // which must match there.
            activity.startActivityForResult(intent, 37123);
            return true;
        }
            catch (Throwable ex) {
            // The pending result is taken and cleared before it is answered, so it cannot be
            // answered a second time.
            MethodChannel.Result payload = pendingResult;
            pendingResult = null;
            if (payload != null) payload.success(Collections.singletonMap("picked", Boolean.FALSE));
            return true;
        }
    }

    public static Intent createPickImageIntent(final String[] mimes) {
        if (Build.VERSION.SDK_INT >= 33) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            intent.putExtra("android.intent.extra.MIME_TYPES", mimes);
            return intent;
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra("android.intent.extra.MIME_TYPES", mimes);
            return intent;
        }
    }

    /**
     * An empty other context returns context unchanged. Otherwise other's elements are folded onto
     * context using ContextMerger.
     */
    public static ExecutionContext combineContexts(final ExecutionContext context, final ExecutionContext other) {
        if (other == EmptyExecutionContext.INSTANCE) {
            return context;
        }
        return (ExecutionContext) other.fold(context, new ContextMerger(1));
    }

    /**
     * Returns null if the resolver gives no stream or nothing was read. Otherwise it returns at
     * most readLimit bytes, read in 64 KiB chunks. With the default limit, 128 full chunks reach
     * 8,388,608 bytes and the next read is capped at 1 byte, so a result of 8,388,609 bytes shows
     * the source was at least that long.
     */
    public static byte[] readUriBytes(final android.net.Uri uri, final MainActivity activity) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        InputStream ins = resolver.openInputStream(uri);
        if (ins == null) {
            return null;
        }
        byte[] bytes;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            while (total < readLimit) {
                int cap = (int) Math.min(64L * 1024L, readLimit - total);
                int n = ins.read(buf, 0, cap);
                // A read of -1 (end of stream) or 0 bytes ends the loop.
                if (n <= 0) break;
                out.write(buf, 0, n);
                total += n;
            }
            bytes = out.size() == 0 ? null: out.toByteArray();
        }
        catch (Throwable ex) {
            // On failure, the stream and the throwable go to closeFinally and the throwable is
            // rethrown. On success the stream is closed after the loop instead.
            CloseableKt.closeFinally(ins, ex);
            throw ex;
        }
        ins.close();
        return bytes;
    }

    /**
     * Never returns null. A null cursor, no row, a null column or any exception all yield an empty
     * string.
     */
    public static String getDisplayName(final android.net.Uri uri, final MainActivity activity) {
        try {
            Cursor c = activity.getContentResolver().query(
                uri,
                new String[] { "_display_name" },
                null,
                null,
                null);
            try(c) {
                String name = c == null
                    ?null:
                    !c.moveToFirst() || c.isNull(0)
                    ?""
                    :c.getString(0);
                return name != null ? name : "";
            }
        } catch (Throwable ex) {
            return "";
        }
    }

    /**
     * Abstract hooks with no bodies here. A concrete subclass must supply all five, while the
     * static helpers above need no instance.
     */
    abstract public boolean casListeners(AbstractFuture future, AbstractFuture.Listener expect, AbstractFuture.Listener update);

    abstract public boolean casWaiters(AbstractFuture future, AbstractFuture.Waiter expect, AbstractFuture.Waiter update);

    abstract public void putThread(AbstractFuture.Waiter waiter, Thread newValue);

    abstract public boolean casValue(AbstractFuture future, Object expect, Object update);

    abstract public void putNext(AbstractFuture.Waiter waiter, AbstractFuture.Waiter newValue);
}
