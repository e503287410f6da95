/*
 * Stand-in for Flutter's MethodChannel.MethodCallHandler.
 */
package handler;

import common.BoolSupplier;

public interface CallHandler {
    void onCall(BoolSupplier call, m1.k_2 result);
}
