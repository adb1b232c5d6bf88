/*
 * Stand-in for the channel SDK (sign-in and billing service), which no registry serves: only the
 * members the SDK's callers use.
 */
package cn.gundam.sdk.shell.even;

/**
 * Receives the SDK's events in its @Subscribe methods, which may be private.
 */
public abstract class SDKEventReceiver {
}
