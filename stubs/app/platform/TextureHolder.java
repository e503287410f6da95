/*
 * Stand-in for Flutter's image generator handle: textureId is its native address.
 */
package app.platform;

public final class TextureHolder {
    public long textureId;
}
