/*
 * Cancels the notification with the given ID through the system NotificationManager taken from the
 * context.
 */
package com.oblevex.commons.util;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils
{
	public static void clearOutNotification(Context context, int notificationID) {
		NotificationManager notificationManager = null;

		if (Context.NOTIFICATION_SERVICE != null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationID);
		}
	}
}
