/*
 * Refreshes message lists and the unread notification whenever the observed content changes,
 * steered by the shared flag Data.onChangeType. On the ALL type it first waits up to three seconds
 * on the static condition, giving another thread time to switch the type to NEW_MSG. A THIS change
 * only updates the notification. Every other change posts a refresh of conversations, the open
 * conversation and the notification to the UI thread. The public activity field must be set before
 * any change is delivered.
 */
package cz.calnora;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.ConditionVariable;

class SmsContentObserver extends ContentObserver 
{

	private static final String TAG = "SmsContentObserver"; 

	/** Activita ve ktere je ObserverContent vytvoren */
	public Activity		activity;
	
	/** Condition variable */
	public static ConditionVariable condition = new ConditionVariable(false);
	
	
	public SmsContentObserver()
	{
		// With a null Handler, onChange runs on the thread that delivers the notification, not the
		// main thread, which is why the wait below can block and UI work is posted through
		// activity.
		super(null);
	}
	
	/**
	 * On change method.
	 */
	public void onChange(boolean selfChange) 
	{
		Log.d(TAG, "OnChange(): onChangeType=" + Data.onChangeType + " zacina (0=THIS, 1=NEW_SMS, 9=ALL)...");
		super.onChange(selfChange);		
		
		// *** ISOLATING INCOMING SMS FROM OTHER CHANGES ***
		// *** ISOLATING INCOMING SMS FROM OTHER CHANGES ***
		if (Data.onChangeType == Data.ONCHANGETYPE_ALL)
		{
			Log.d(TAG, "OnChange(): ONCHANGETYPE_ALL, chvili pockame...");
			// Returns once another thread opens the shared condition or after 3000 ms; close()
			// right after re-arms it, so the next ALL change waits again.
			condition.block(3000);
			condition.close();
			
			if (Data.onChangeType == Data.ONCHANGETYPE_NEW_MSG)
				Log.d(TAG, "OnChange(): prichozi zprava byla notifikovana pozdeji...");
		}
		// *** ISOLATING INCOMING SMS FROM OTHER CHANGES ***
		// *** ISOLATING INCOMING SMS FROM OTHER CHANGES ***
			
			
		if (Data.onChangeType == Data.ONCHANGETYPE_THIS)
		{	
			// The last argument is false here, unlike the UI-thread path, and the type is reset to
			// ALL afterwards.
			Data.getInstance().updateNotifyInfo();
			NotifyingService.getInstance().setNotification(Data.unread, null, Data.contentTitle, Data.contentText, Data.timeMilis, false);
			Data.onChangeType = Data.ONCHANGETYPE_ALL;
			Log.d(TAG, "OnChange() po ONCHANGETYPE_THIS konci.");
		}
		else // INCOMING SMS OR OTHER CHANGES
		{
			Log.d(TAG, "OnChange(): ceka se na UI Thread...");
			// The Runnable reads Data.onChangeType when it runs on the UI thread, not when it is
			// posted, so a change made in between selects its branch.
			activity.runOnUiThread(new Runnable() 
			{                       
				public void run() 
				{               
					Log.d(TAG, "OnChange(): spustil se thread pro refresh listu.");
					
					// A new message loads only the newest message; any other change reloads all
					// messages before conversations are rebuilt.
					if(Data.onChangeType == Data.ONCHANGETYPE_NEW_MSG)		Data.getInstance().dbGetNewMessage();
					else 													Data.getInstance().dbGetAllMessages();
					Data.getInstance().getConversations();
					ListConversations.adapter.notifyDataSetChanged();
	
					if (ListMessages.list != null && ListMessages.contact != null)
					{
						String address = ListMessages.contact.number;
						Data.getInstance().getMessages( address );
						if (ListMessages.list.getAdapter() == null) // prvni zprava nove konverzace
							ListMessages.instance.setAdapter();
						ListMessages.adapter.notifyDataSetChanged();
						ListMessages.list.setSelection(Data.listMessages.size()-1);
					}
					if (Data.onChangeType == Data.ONCHANGETYPE_NEW_MSG)
					{
						Data.getInstance().updateNotifyInfo();
						NotifyingService.getInstance().setNotification(Data.unread, null, Data.contentTitle, Data.contentText, Data.timeMilis, true);
						Data.onChangeType = Data.ONCHANGETYPE_ALL;
					}
					else
					{
						Data.getInstance().updateNotifyInfo();
						NotifyingService.getInstance().setNotification(Data.unread, null, Data.contentTitle, Data.contentText, Data.timeMilis, true);
					}
					Log.d(TAG, "OnChange(): refresh konci.");
				}
			});                     
		}
	}
}
