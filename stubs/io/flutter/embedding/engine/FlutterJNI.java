/*
 * Stand-in for Flutter's FlutterJNI. There is no native engine, so the image header callback has nobody to tell.
 */
package io.flutter.embedding.engine;

public final class FlutterJNI {
    public static void nativeImageHeaderCallback(long imageGeneratorAddress, int width, int height) {
    }
}
