/*
 * Per-instance state of CoreService that outlives a stop: the stats snapshot stop leaves behind.
 */
package app.core;

import app.holder.CallbackRef;

public final class CoreState {
    /** Снимок статистики последней остановки; null — читать живые счётчики. */
    public volatile CallbackRef callbackRef;
}
