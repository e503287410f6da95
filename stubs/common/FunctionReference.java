/*
 * Stand-in for the base of a Kotlin function reference (kotlin.jvm.internal.FunctionReferenceImpl
 * under R8, with one more int than the library's constructor); the reflection data it is given is
 * not used here.
 */
package common;

public abstract class FunctionReference {
    public FunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra) {
    }
}
