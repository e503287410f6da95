/*
 * Stand-in for androidx.profileinstaller.ProfileInstallerInitializer: the type is used by
 * ProbeStartupTask's constructor for the startup chain; Handler28Impl.createAsync gives an async
 * Handler on the looper.
 */
package androidx.profileinstaller;

import android.os.Handler;
import android.os.Looper;

public class ProfileInstallerInitializer {
    public static final class Handler28Impl {
        private Handler28Impl() {
        }

        public static Handler createAsync(Looper looper) {
            return Handler.createAsync(looper);
        }
    }
}
