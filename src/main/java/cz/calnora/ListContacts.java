/*
 * Lets the user pick a recipient, either by tapping a contact or by typing an address and pressing
 * the use button. An intent extra picks which pair of full and filtered lists from Data to use.
 * Each text change passes both lists and the typed text to Data.filterContacts and refreshes the
 * adapter. A chosen address is resolved to a contact, then written with its conversation into
 * ListMessages' static state before the activity finishes.
 */
package cz.calnora;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

public class ListContacts extends Activity implements
	AdapterView.OnItemClickListener,
	View.OnClickListener,
	TextWatcher {

	private ListView list;
	private ArrayAdapter<Data.Contact> adapter;
	private EditText editAddress;
	private Button buttonUse;
	private ImageView imageDelete;
	
	private List<Data.Contact> listContactsFull, listContactsFiltered;
	
	/**
	 * Read from the intent extra, with 0 as the default when the extra is missing. Values 0, 2 and
	 * 3 select the full, starred and history lists.
	 */
	int type;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		View view = getLayoutInflater().inflate(R.layout.list_contacts, null, false);
		list = (ListView) view.findViewById(R.id.listView_contacts);
		setContentView(view);
		
		editAddress = (EditText) findViewById(R.id.editText_address);
		buttonUse = (Button) findViewById(R.id.button_use);
		imageDelete = (ImageView) findViewById(R.id.imageView_delete);
		
		editAddress.addTextChangedListener(this);
		buttonUse.setOnClickListener(this);
		imageDelete.setOnClickListener(this);
		
		type = getIntent().getIntExtra("cz.calnora.oskarek.contacts.type", 0);
		// pick the full and filtered contact lists for the requested type
		switch (type) {
		case 0:
			listContactsFull = Data.listContacts;
			listContactsFiltered = Data.tmpListContacts;
			break;
		case 2:
			listContactsFull = Data.listContactsStarred;
			listContactsFiltered = Data.tmpListContactsStarred;
			break;
		case 3:
			listContactsFull = Data.listContactsHistory;
			listContactsFiltered = Data.tmpListContactsHistory;
			break;
		}

		// The adapter is bound to listContactsFiltered, the same list onTextChanged hands to
		// filterContacts before calling notifyDataSetChanged.
		adapter = new ArrayAdapterContacts(this, listContactsFiltered);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		String address = listContactsFiltered.get(position).number;
		goBack(address);
	}
	
	/**
	 * Both the tap path and the use button end here. The conversation is looked up by the resolved
	 * contact's number rather than the raw address.
	 */
	private void goBack(String address) {
		Data.Contact contact = Data.getInstance().getContact(address);
		ListMessages.instance.setViewContact(contact);
		
		Data.Conversation conversation = Data.getInstance().getConversation(contact.number);
		if (conversation != null) {
			// Messages are loaded before setAdapter and notifyDataSetChanged run on ListMessages.
			Data.getInstance().getMessages(contact.number);
			ListMessages.conversation = conversation;
			ListMessages.instance.setAdapter();
			ListMessages.adapter.notifyDataSetChanged();
		} else {
			ListMessages.conversation = null;
			// With no conversation, ListMessages' list is detached from any adapter, so it shows
			// nothing.
			ListMessages.list.setAdapter(null);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == buttonUse) {
			String address = editAddress.getText().toString();
			goBack(address);
		} else if (v == imageDelete) {
			// setText fires this activity's TextWatcher, so clearing the field also re-filters
			// with an empty filter.
			editAddress.setText("");
		}
	}
	
	@Override
	public void afterTextChanged(Editable text) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The whole field text is read rather than the changed fragment passed in.
		String filter = editAddress.getText().toString();
		Data.getInstance().filterContacts(listContactsFull, listContactsFiltered, filter);
		adapter.notifyDataSetChanged();
	}

}
