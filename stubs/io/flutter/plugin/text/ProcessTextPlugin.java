/*
 * Stand-in for Flutter's ProcessTextPlugin: requestsByCode holds the pending results by request
 * code.
 */
package io.flutter.plugin.text;

import java.util.HashMap;

import io.flutter.plugin.common.MethodChannel;

public final class ProcessTextPlugin {
    public final HashMap<Integer, MethodChannel.Result> requestsByCode = new HashMap<>();
}
