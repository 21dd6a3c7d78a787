/*
 * Asks for a search text, runs the search over a given message list and opens ListLinear with the
 * hits. The shared instance gets its dialog id, activity and list from init before createDialog.
 * On OK the dialog is removed, the text is kept, Data.getMessagesBySearch fills
 * Data.listMessagesSearched, and ListLinear starts only when that list is not empty.
 */
package cz.calnora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

public final class DialogSearch {

	private static DialogSearch instance;
	
	private int dialogId;
	private Activity activity;
	
	private EditText editSearch;
	private List<Data.Message> list;
	/**
	 * Outlives each dialog because the instance is shared, so the next search box opens with the
	 * previous text. It starts empty.
	 */
	private String textSearch = "";
	
	public static DialogSearch getInstance() {
		if (instance == null) {
			instance = new DialogSearch();
		}
		return instance;
	}

	public void init(int dialogId, Activity activity, List<Data.Message> list) {
		this.dialogId = dialogId;
		this.activity = activity;
		this.list = list;
	}
	
	public AlertDialog createDialog() {
		View view = activity.getLayoutInflater().inflate(R.layout.search, null, false);
		// Replaced on every createDialog, so the OK listener reads the field of the latest dialog.
		editSearch = (EditText) view.findViewById(R.id.editSearch);
		editSearch.setText(textSearch);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Hledání");
		builder.setPositiveButton("OK", listenerSearchOK);
		builder.setOnCancelListener(listenerCancel);
		builder.setView(view);
		return builder.create();
	}
	
	private void searchMessages(String textSearch) {
		Data.getInstance().getMessagesBySearch(list, textSearch);
		// When nothing matches, no activity opens and the user gets no message.
		if (Data.listMessagesSearched.size() > 0) {
			activity.startActivity(new Intent(activity, ListLinear.class));
		}
	}
	
	DialogInterface.OnClickListener listenerSearchOK = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int id) {
			activity.removeDialog(dialogId);
			textSearch = editSearch.getText().toString();
			searchMessages(textSearch);
		}
	};
	
    DialogInterface.OnCancelListener listenerCancel = new DialogInterface.OnCancelListener() {
    	@Override
		public void onCancel(DialogInterface dialog) {
			activity.removeDialog(dialogId);
		}
	};
	

}
