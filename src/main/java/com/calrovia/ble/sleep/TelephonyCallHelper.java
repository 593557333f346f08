/*
 * Ends or answers the current phone call by looking up the telephony service through reflection on
 * ServiceManager and wrapping the returned binder as ITelephony. Each public call fetches a fresh
 * ITelephony. Lookup failures and every hang-up attempt are reported as warnings to both Logger
 * and LogDispatcher, with the CALL_PHONE permission state added to failure messages.
 */
package com.calrovia.ble.sleep;

import android.Manifest;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.internal.telephony.ITelephony;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;

import java.lang.reflect.Method;

public class TelephonyCallHelper {

    // 获取ITelephony对象
    private static ITelephony getTelephony(Context context) {
        // Declared outside the try so the catch block can report which lookup steps were reached
        // before the failure.
        Method getServiceMethod = null;
        IBinder iBinder = null;
        ITelephony telephony = null;
        try {
            // 反射ServiceManager类中的getService方法
            Class<?> clazzServiceManager = Class
                    .forName("android.os.ServiceManager");
            getServiceMethod = clazzServiceManager.getMethod("getService",
                    String.class);

            // getService is static, so invoke takes null as its receiver.
            iBinder = (IBinder) getServiceMethod.invoke(null,
                    Context.TELEPHONY_SERVICE);

            telephony = ITelephony.Stub.asInterface(iBinder);
            return telephony;
        } catch (Exception e) {
            e.printStackTrace();
            String exceptionName = null;
            if (e.getClass() != null)
                exceptionName = e.getClass().getName();
            logWarning("failed to get ITelephony obj,has exception >>" + exceptionName + buildDebugInfo(context, iBinder, getServiceMethod, telephony), false);
        }

        // Reached only after an exception, and callers treat null as no telephony access.
        return null;
    }

    /**
     * isSuccess is passed only to the dispatcher, while Logger always receives level 1.
     */
    private static void logWarning(String msg, boolean isSuccess) {

        Logger.log(null, msg, 1);
        LogDispatcher.getInstance().dispatch(null, LogLevel.Warning_Message, isSuccess, msg, null);

    }

    /**
     * A failure at getMethod with the permission denied yields
     * "{permission=false,IBinder=null,Method=null,ITelephony=null,}", keeping the trailing comma.
     */
    private static String buildDebugInfo(Context context, IBinder iBinder, Method getServiceMethod, ITelephony telephony) {
        StringBuffer msgBuffer = new StringBuffer();
        msgBuffer.append("{");
        msgBuffer.append("permission=" + PermissionChecker.hasPermission(context, Manifest.permission.CALL_PHONE) + ",");
        if (iBinder == null)
            msgBuffer.append("IBinder=null,");
        if (getServiceMethod == null)
            msgBuffer.append("Method=null,");
        if (telephony == null)
            msgBuffer.append("ITelephony=null,");

        msgBuffer.append("}");
        return msgBuffer.toString();

    }

    // 挂断电话
    public static boolean hangUp(Context context) {

        try {
            ITelephony telephony = getTelephony(context);
            if (telephony == null) {
                logWarning("failed to hang up,is null", false);
                return false;
            }
            // The outcome is logged at warning level even on success, with isSuccess taken from
            // the result.
            boolean flag = telephony.endCall();
            logWarning("telephony end call results=" + flag, flag);

            return flag;

        } catch (Exception e) {
            e.printStackTrace();
            String exceptionName = null;
            if (e.getClass() != null)
                exceptionName = e.getClass().getName();
            // The permission state is appended in parentheses after the exception class name.
            boolean permissionState = PermissionChecker.hasPermission(context, Manifest.permission.CALL_PHONE);
            logWarning("failed to hang up,has exception >>" + exceptionName + "(" + permissionState + ")", false);
        }

        return false;

    }

    public static boolean answerCall(Context context) {
        try {
            ITelephony telephony = getTelephony(context);
            if (telephony == null) {
                return false;
            }
            // Unlike hangUp, only RemoteException is caught and this method logs nothing itself,
            // so true means the request was sent, not that a call was answered.
            telephony.answerRingingCall();
            return true;

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;

    }
}
