/*
 * An immutable pair that keeps an FlutterEngine together with the Context it belongs to, so both travel
 * as one value.
 */
package app.bridge;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Пара «движок» + «его контекст».
 */
public final class EngineHolder {
    public final Context context;
    public final FlutterEngine engine;

    public EngineHolder(Context context, FlutterEngine engine) {
        this.context = context;
        this.engine = engine;
    }
}
