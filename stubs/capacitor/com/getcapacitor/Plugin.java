/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor.Plugin). Capacitor is the host
 * program that loads this plug-in; its runtime is not built here. This holds only what
 * BackgroundTest calls, plus setContext, through which the host hands the plug-in its Context.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** "granted" when the system grants every permission string of the alias, else "denied". */
    protected String getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                for (String name : permission.strings()) {
                    if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {
                        return "denied";
                    }
                }
                return "granted";
            }
        }
        return null;
    }

    /** No dialog here: the named @PermissionCallback method is called with the call at once. */
    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            call.reject("Permission callback failed: " + callbackName);
        }
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            result.put(permission.alias(), getPermissionState(permission.alias()));
        }
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Unlike Capacitor, which first asks the user, this only reports the current states.
        checkPermissions(call);
    }
}
