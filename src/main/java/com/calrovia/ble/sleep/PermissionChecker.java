/*
 * Checks one runtime permission for the calling process or this app through the given context; a
 * null context counts as not granted.
 */
package com.calrovia.ble.sleep;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permission check of the core.
 */
public class PermissionChecker
{
	public static boolean hasPermission(Context context, String permission)
	{
		return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
