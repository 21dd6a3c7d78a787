package cz.calnora;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

/**
 * Sluzba, ktera drzi jedno upozorneni na neprectene SMS v systemove liste.
 * Spousti ji ListConversations, SmsContentObserver ji predava data z Data.
 */
public class NotifyingService extends Service
{
	private static final String TAG = "NotifyingService";

	private static final int ID_NOTIFICATION = 1;

	private static NotifyingService instance;

	private NotificationManager notificationManager;

	/**
	 * Bezici sluzba, null dokud ji Android nevytvori.
	 */
	public static NotifyingService getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Zobrazi, aktualizuje nebo (pri unread 0) odstrani upozorneni.
	 * @param sound true ... upozornit podle Store (zvuk, vibrace), false ... jen aktualizovat; LED vzdy podle Store
	 */
	public synchronized void setNotification(int unread, String tickerText, String title, String text, long when, boolean sound)
	{
		Log.d(TAG, "setNotification(" + unread + ", " + title + ", " + sound + ")");
		if (unread == 0 || !Store.notify)
		{
			notificationManager.cancel(ID_NOTIFICATION);
			return;
		}

		// Klepnuti na upozorneni otevre seznam konverzaci (singleTop, tedy onNewIntent)
		Intent intent = new Intent(this, ListConversations.class);
		Notification.Builder builder = new Notification.Builder(this)
			.setSmallIcon(R.drawable.icon)
			.setTicker(tickerText)
			.setContentTitle(title)
			.setContentText(text)
			.setWhen(when)
			.setNumber(unread)
			.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

		if (sound)
		{
			int defaults = 0;
			if (Store.notifySound)
			{
				if (Store.notifySoundUri.length() > 0)
					builder.setSound(Uri.parse(Store.notifySoundUri));
				else
					defaults |= Notification.DEFAULT_SOUND;
			}
			if (Store.notifyVibra)
				defaults |= Notification.DEFAULT_VIBRATE;
			builder.setDefaults(defaults);
		}
		if (Store.notifyLED)
			builder.setLights(Store.notifyLEDColor, Store.notifyLEDOn, Store.notifyLEDOff);

		notificationManager.notify(ID_NOTIFICATION, builder.build());
	}
}
