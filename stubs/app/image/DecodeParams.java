/*
 * Stand-in for the Flutter image-decoding parameters: rotation in degrees and post-processing flags.
 */
package app.image;

public final class DecodeParams {
    public int rotation;
    public int flags;
}
