/*
 * Has two roles. As a call handler it passes each method name to DeviceIdentity and replies with
 * the map it gets back. As an open-helper factory it builds a FrameworkSQLiteOpenHelper from a
 * configuration, and refuses a configuration with no database name.
 */
package app.headless;

import android.content.Context;

import common.FailureLog;

import app.device.DeviceIdentity;

import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugin.common.MethodCall;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;


import java.util.Map;
import java.util.UUID;


/**
 * Отдаёт данные устройства по каналу и создаёт помощник базы в каталоге
 * без резервного копирования.
 */
public final class DatabaseHandler implements MethodChannel.MethodCallHandler, SupportSQLiteOpenHelper.Factory {
    public final Context context;

    public DatabaseHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result reply) {
        // чтение поля загружает DeviceIdentity заранее
        UUID uuid = DeviceIdentity.widevineUuid;
        String kind = (String) call.method;
        // The method name selects the request; a null map is answered with notImplemented rather
        // than success(null).
        Map result = DeviceIdentity.handleIdentityRequest(context, kind);
        if (result != null) reply.success(result);
        else reply.notImplemented();
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        String name = configuration.name;
        SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        // Dereferences callback so that a null callback fails here with a NullPointerException.
        callback.getClass();
        // Null and empty names both end with the message passed to FailureLog.warn and a null helper rather
        // than an exception from this method.
        if (name == null || name.length() == 0) {
            FailureLog.warn("Must set a non-null database name to a configuration that uses the no backup directory.");
            return null;
        }
        return new FrameworkSQLiteOpenHelper(context, name,
                callback, true,
                true);
    }
}
