/*
 * Stand-in for Flutter's ActivityPluginBinding (marker).
 */
package k1;

public interface b_2 {
}
