/*
 * Makes sure the game controller's service connection is bound. Before API 21 it defers to the
 * controller's own init(). From API 21 on, it reads the controller's private bound flag and
 * connection by reflection, then starts and binds the service itself with an explicit intent.
 * Finally it sets the flag, so the controller treats itself as bound.
 */
package com.zalvevik.gbc.input;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;

import java.lang.reflect.Field;
import java.util.List;

public class ControllerBinder {

    /**
     * Initializes the controller, binding its service by hand on API 21 and later if not bound yet.
     */
    public static void forceBind(Controller controller, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            controller.init();
        } else {
            Field isBoundField;
            boolean isBound;
            ServiceConnection conn;
            try {
                // If either field is missing or unreadable, the error is rethrown unchecked,
                // before any binding is attempted.
                Class<?> cls = controller.getClass();
                isBoundField = cls.getDeclaredField("mIsBound");
                isBoundField.setAccessible(true);
                isBound = isBoundField.getBoolean(controller);
                Field connField = cls.getDeclaredField("mServiceConnection");
                connField.setAccessible(true);
                conn = (ServiceConnection) connField.get(controller);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (!isBound && conn != null) {
                // Android 5.0 and later reject binding a service with an implicit intent, so the
                // action intent is made explicit by naming the single matching service; null means
                // no match or more than one.
                Intent intent = resolveService(new Intent(IControllerService.class.getName()), context);
                if (intent == null) {
                    throw new RuntimeException("MOGA pivot app is not installed.");
                }
                context.startService(intent);
                context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
                try {
                    // A failure here is only logged; the bind above has already been requested.
                    isBoundField.setBoolean(controller, true);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Intent resolveService(Intent intent, Context context) {
        List<ResolveInfo> results = context.getPackageManager().queryIntentServices(intent, 0);
        Intent result = null;
        // setClassName changes and returns the same intent, so the caller's intent object is the
        // one made explicit.
        if ((results != null) && (results.size() == 1)) {
            ServiceInfo serviceInfo = results.get(0).serviceInfo;
            result = intent.setClassName(serviceInfo.packageName, serviceInfo.name);
        }
        return result;
    }
}
