/*
 * Wraps several one-argument operations behind the h method, chosen by the kind number given at
 * construction. Each branch casts target to a different type, so kind and target must be
 * constructed to match.
 */
package app.reachability;

import android.net.ConnectivityManager;
import android.net.Network;

import app.tunnel.TunnelNode;

import kotlin.jvm.functions.Function1;

import java.util.List;

import ru.talrovo.app.vpn.TalrovoVpnService;
import kotlin.collections.AbstractCollection;

public final class DispatchFunction implements Function1 {
    public final Object target;
    public final int kind;

    public DispatchFunction(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return ((ConnectivityManager) this.target).getNetworkCapabilities((Network) obj);
            case 1:
                // VpnService.protect keeps the socket with the descriptor passed in as an Integer
                // outside the tunnel, and the Boolean it returns is the result.
                TalrovoVpnService talrovoVpnService = (TalrovoVpnService) this.target;
                int intValue = ((Integer) obj).intValue();
                boolean running = TalrovoVpnService.running;
                return Boolean.valueOf(talrovoVpnService.protect(intValue));
            case 2:
                return ((TunnelNode) ((List) this.target).get(((Integer) obj).intValue())).tag;
            default:
                // Any kind other than 0 to 2 lands here. The target itself renders as the fixed
                // marker text instead of going through String.valueOf.
                return obj == ((AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
