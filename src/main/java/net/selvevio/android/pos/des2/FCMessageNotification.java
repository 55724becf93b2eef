/*
 * Posts and removes one notification identified by NOTIFICATION_TAG and id 0; since notify and
 * cancel use the same pair, each notify replaces whatever was shown before and cancel removes it.
 */
package net.selvevio.android.pos.des2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Result notification of the terminal. It uses the tag and id of the service's progress
 * notification, so it replaces it; a tap opens the activity it is given.
 */
public class FCMessageNotification {

	/**
	 * Package-visible tag; with id 0 it identifies the one notification this class manages.
	 */
	static final String NOTIFICATION_TAG = "FCMessage";

	public static void notify(final Class<?> actividad, final Context context,
			final String titulo, final String texto, final int numero) {
		final Intent intent = new Intent(context, actividad);
		// numero becomes the notification's count and texto also fills the expanded big-text
		// style. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per activity and
		// updates it on each call; auto-cancel removes the notification when it is tapped.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_fcmessage)
				.setContentTitle(titulo)
				.setContentText(texto)
				.setNumber(numero)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
				.setContentIntent(PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true);
		// Same tag and id as cancel, so a later call replaces this one in place.
		getManager(context).notify(NOTIFICATION_TAG, 0, builder.build());
	}

	public static void cancel(final Context context) {
		getManager(context).cancel(NOTIFICATION_TAG, 0);
	}

	private static NotificationManager getManager(final Context context) {
		return (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
