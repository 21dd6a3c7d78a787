package cz.calnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public final class DialogAbout {

	/**
	 * Created lazily by getInstance and shared by every activity that shows the about box.
	 */
	private static DialogAbout instance;
	
	private int dialogId;
	private Activity activity;

	static final String
		ABOUT_TEXT =
			"Aplikace slouží k bezplatnému odesílání SMS do sítí Vodafone, O2 a" +
			" T-Mobile. Odesílá i tzv. aprílové SMS, kde lze určit jméno odesílatele" +
			" namísto vašeho telefonního čísla. Jsou podporovány i levné a" +
			" garantované SMS portálu sms.sluzba.cz.\n\n",
			
		ABOUT_TEXT_FREE =
			"Placená verze navíc obsahuje:\n" +
			" - zobrazení jména u čísla příjemce\n" +
			" - rychlý výběr posledních čísel\n" +
			" - o polovinu levnější aprílové SMS\n" +
			" - integrace v menu 'Dokončit pomocí'\n \n" +
			
			"Zakoupením placené verze podpoříte další vývoj aplikace!\n" +
			"\n",
	
		COPYRIGHT = "Copyright © 2005-2011 smsapp.example.";
	
	public static DialogAbout getInstance() {
		if (instance == null) {
			instance = new DialogAbout();
		}
		return instance;
	}

	/**
	 * A later call replaces the activity, and the listeners read the field when clicked, so they
	 * act on whichever activity was set last.
	 */
	public void init(int dialogId, Activity activity) {
		this.dialogId = dialogId;
		this.activity = activity;
	}
	
	public AlertDialog createDialog() {
		View view = activity.getLayoutInflater().inflate(R.layout.about, null, false);
		TextView about = (TextView) view.findViewById(R.id.about);
		// Store.VERSION_NAME is read only when the dialog is built, so it must already be set, as
		// ListConversations.onCreate does.
		about.setText(
					   ABOUT_TEXT +
					   "Verze: " + Store.VERSION_NAME +
					   "\n\n" +
					   COPYRIGHT
						);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("O aplikaci...");
		builder.setIcon(R.drawable.icon);
		builder.setPositiveButton("OK", listenerOK);
		builder.setOnCancelListener(listenerCancel);
		builder.setView(view);
		return builder.create();
	}
	
	DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			activity.removeDialog(dialogId);
		}
	};
	
    DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener() {
    	@Override
		public void onCancel(DialogInterface dialog) {
			activity.removeDialog(dialogId);
		}
	};
	

}
