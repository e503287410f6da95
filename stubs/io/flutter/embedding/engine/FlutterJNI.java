/*
 * Stand-in for Flutter's FlutterJNI. There is no native engine, so the image header callback
 * (nativeImageHeaderCallback) has nobody to tell.
 */
package io.flutter.embedding.engine;

public final class FlutterJNI {
    public static void a(long imageGeneratorAddress, int width, int height) {
    }
}
