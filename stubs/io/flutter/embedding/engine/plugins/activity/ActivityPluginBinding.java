/*
 * Stand-in for Flutter's ActivityPluginBinding (marker).
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityPluginBinding {
}
