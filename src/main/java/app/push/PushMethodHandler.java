/*
 * Handles the push channel through one shared INSTANCE and static state. initialize captures
 * appContext from the first context it is given and tries to build the push bridge only once per
 * process. Every outcome of that attempt is caught and logged. As a result, once appContext is
 * set, a token request always gets a null token with the reason no_keys, and a forget request
 * always gets success.
 */
package app.push;

import android.content.Context;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;


import io.flutter.plugin.common.MethodCall;


import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Канал push: отдаёт токен и пытается подключить мост Firebase,
 * если его класс есть в сборке.
 */
public final class PushMethodHandler implements MethodChannel.MethodCallHandler {
    public static final PushMethodHandler INSTANCE = new PushMethodHandler();

    public static volatile Context appContext;
    public static boolean initialized;

    public static volatile MethodChannel channel;

    public static void initialize(Context context) {
        // The application context is stored rather than the caller's, so an activity is not held;
        // only the first value is kept.
        if (appContext == null) appContext = context.getApplicationContext();
        if (initialized) return;
        // The flag is set before the attempt, so a failing bridge is not retried on later calls.
        initialized = true;
        try {
            Class<?> bridge = Class.forName("ru.talrovo.app.push.FirebaseBridge");
            bridge.getDeclaredConstructor().newInstance();
            // Созданный мост в этой сборке не подключается: всегда ClassCastException.
            throw new ClassCastException();
        } catch (ClassNotFoundException error) {
            Log.i("TalrovoPush", "ключей Firebase в сборке нет — пуши выключены");
        } catch (Throwable error) {
            // Любой инцидент с Firebase не имеет права класть приложение.
            Log.e("TalrovoPush", "мост Firebase не собрался: " + error.getClass().getSimpleName());
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Calls that arrive before initialize has run fail with no_context, because every branch
        // needs appContext.
        if (appContext == null) { result.error("no_context", "контекста приложения нет", null); return; }
        switch ((String) call.method) {
            case "push.token": {
                initialize(appContext);
                // Токена нет — отвечаем причиной no_keys.
                result.success(MapsKt.mapOf(
                        new Pair("token", null),
                        new Pair("reason", "no_keys")));
                return;
            }
            case "push.forget": {
                try { initialize(appContext); } catch (Throwable err) {
                    Log.w("TalrovoPush", "токен не забылся: " + err.getClass().getSimpleName());
                }
                result.success(null);
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
