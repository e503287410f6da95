/*
 * An immutable pair that keeps an Engine together with the Context it belongs to, so both travel
 * as one value.
 */
package app.bridge;

import android.content.Context;

import app.platform.Engine;

/**
 * Пара «движок» + «его контекст».
 */
public final class EngineHolder {
    public final Context context;
    public final Engine engine;

    public EngineHolder(Context context, Engine engine) {
        this.context = context;
        this.engine = engine;
    }
}
