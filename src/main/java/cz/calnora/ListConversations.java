/*
 * Main screen: lists the conversations in Data.listConversations and routes to the other screens.
 * onCreate sets the version name, loads preferences into Store, initialises SmileyParser and Data,
 * binds the list, starts NotifyingService and registers one SMS content observer for the process.
 * Tapping a conversation loads its messages and fills ListMessages' static fields before starting
 * it. The new-message row starts ListMessages with no conversation. The context menu removes a
 * conversation, and the options menu opens the about or search dialog by id, or Settings.
 */
package cz.calnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ListConversations extends Activity implements
	AdapterView.OnItemClickListener,
	View.OnClickListener {
	
	private static final String TAG = "ListConversations";

	/**
	 * Public and static so other classes can refresh the list. They refer to the most recently
	 * created instance.
	 */
	public static ArrayAdapter<Data.Conversation> adapter;
	public static ListView list;
	
	static String APP_NAME;
	
	/**
	 * Picks the suffix of Store.VERSION_NAME: with true, VERSION becomes "3.00.00 ALPHA3 PLUS",
	 * otherwise "3.00.00 ALPHA3 FREE".
	 */
	public static boolean EDITION_PLUS = true;
	public static final String VERSION = "3.00.00 ALPHA" + "3";
	
	static final int
		ID_DIALOG_ABOUT = 1,
		ID_DIALOG_SEARCH = 2;
	
	private LinearLayout layoutNewMessage;
	
	private static SmsContentObserver smsContentObserver;
	
	@Override
	public void onNewIntent(Intent newIntent) {
		Log.d(TAG, "onNewIntent()");
		super.onNewIntent(newIntent);
		// Posts the notification again from the unread count, title, text and time kept in Data.
		NotifyingService.getInstance().setNotification(Data.unread, null, Data.contentTitle, Data.contentText, Data.timeMilis, false); 
	}

	@Override
	public void onCreate(Bundle icicle) {
		Log.d(TAG, "onCreate()...");
		super.onCreate(icicle);
		
		APP_NAME = getResources().getString(R.string.app_name);
		// Must come before any about dialog is built, since DialogAbout reads this value.
		Store.VERSION_NAME = VERSION + " " + (EDITION_PLUS ? "PLUS" : "FREE");
		Store.load(getSharedPreferences(ListMessages.PREFS_NAME, MODE_PRIVATE));
		
		SmileyParser.init(this);
		Data.getInstance().init(this);
		
		View view = getLayoutInflater().inflate(R.layout.list_conversations, null, false);
		list = (ListView) view.findViewById(R.id.ListView_conversations);
		setContentView(view);
		
		adapter = new ArrayAdapterConversations(this, Data.listConversations);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		registerForContextMenu(list);

		layoutNewMessage = (LinearLayout) findViewById(R.id.LinearLayout_newMessage);
		layoutNewMessage.setOnClickListener(this);
		
		startService(new Intent(this, NotifyingService.class));
		
		if (smsContentObserver == null) {
			smsContentObserver = new SmsContentObserver();
			getApplicationContext().getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsContentObserver);
		}
		smsContentObserver.activity = this;
		
		// The about dialog is set up here and again before it is shown, since ListMessages points
		// it at itself. The search dialog is set up each time its menu item is chosen.
		DialogAbout.getInstance().init(ID_DIALOG_ABOUT, this);
		
		Log.d(TAG, "onCreate().");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Data.Conversation conv = Data.listConversations.get(position);
		String address = conv.last_message.address;
		Data.getInstance().getMessages(address);
		// Opening an existing conversation sets minimized to true; the new-message path in onClick
		// sets it to false.
		ListMessages.minimized = true;
		ListMessages.conversation = conv;
		ListMessages.contact = conv.last_message.contact;
		ListMessages.indexConversation = position;
		startActivity(new Intent(this, ListMessages.class));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The adapter wraps Data.listConversations, so the row position is also the index into
		// that list.
		int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		String menuText = Data.listConversations.get(index).last_message.contact.display_name;
		
        menu.add(0, 0, 0, "Odstranit konverzaci " + menuText);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
		// thread_id is read before removeConversation changes the list at this index, then passed
		// to the database removal.
		long thread_id = Data.listConversations.get(index).last_message.thread_id;
		switch(menuItem.getItemId()) {
        case 0:
            Data.getInstance().removeConversation(index);
            adapter.notifyDataSetChanged();
            Data.getInstance().runThreadDbRemoveConversation(thread_id);
            return true;
        }
        return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog result;
		switch (id) {
		case ID_DIALOG_ABOUT:
			result = DialogAbout.getInstance().createDialog();
			break;
		case ID_DIALOG_SEARCH:
			result = DialogSearch.getInstance().createDialog();
			break;
		default:
			result = null;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.about:
			DialogAbout.getInstance().init(ID_DIALOG_ABOUT, this);
			showDialog(ID_DIALOG_ABOUT);
			result = true;
			break;
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			result = true;
			break;
		case R.id.search:
			// The search runs over every message in Data.listAllMessages, not just the
			// conversations shown.
			DialogSearch.getInstance().init(ID_DIALOG_SEARCH, this, Data.listAllMessages);
			showDialog(ID_DIALOG_SEARCH);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		ListMessages.minimized = false;
		ListMessages.conversation = null;
		startActivity(new Intent(this, ListMessages.class));
	}

}
