/*
 * Thin static wrappers that create a WindowInsets.Builder and set the metered flag on a
 * VpnService.Builder.
 */
package app.tunnel;

import android.net.VpnService;
import android.view.WindowInsets;

/** Обёртки над билдерами платформы. */
public abstract class NetworkBuilders {

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setUnmetered(VpnService.Builder builder) {
        // VPN-канал помечаем как не тарифицируемый.
        builder.setMetered(false);
    }
}
