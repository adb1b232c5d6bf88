/*
 * Stand-in for the channel SDK (sign-in and billing service), which no registry serves: only the
 * members the SDK's callers use.
 */
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
    public AliNotInitException() {
        super("sdk not initialised");
    }
}
