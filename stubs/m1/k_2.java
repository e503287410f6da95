/*
 * Stand-in for Flutter's MethodChannel.Result (one reply to one method call). d and a are the
 * short names some callers use for success and error.
 */
package m1;

public interface k_2 {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();

    default void d(Object result) {
        success(result);
    }

    default void a(String errorCode, String errorMessage, Object errorDetails) {
        error(errorCode, errorMessage, errorDetails);
    }
}
