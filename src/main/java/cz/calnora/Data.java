package cz.calnora;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class Data {

	private static final String TAG = "Data";

	private static final String[] CONTACT_TYPE = { 
		"",
		"Domů", 
		"Mobil", 
		"Práce", 
		"Pracovní fax",
		"Domácí fax", 
		"Pager", 
		"Jiné", };

	
	/**
	 * Written before each provider change to record which kind of change follows: 0 for one
	 * record, 1 for a new message, 9 for everything (the default).
	 */
	public static int  ONCHANGETYPE_THIS       = 0;
	public static int  ONCHANGETYPE_NEW_MSG    = 1;
	public static int  ONCHANGETYPE_ALL        = 9;
	
	
	
	// Kontakty
	public class Contact {
		Bitmap photo;
		String display_name;
		String display_number;
		String display_type;
		String number;
		String search;
		int    starred;
		int    type;
		long   person; // Id v adresari tel. cisel u identifikace fotky
		@Override
		public String toString() {
			return "Contact [photo=" + photo + ", display_name="
					+ display_name + ", type=" + type + ", starred=" + starred
					+ ", number=" + number + "]";
		}
		
	}
	
	private static HashMap<Long, Bitmap> mapPhotos = new HashMap();
	private static HashMap<String,Contact> mapContacts = new HashMap();
	
	public static List<Contact> listContacts = new ArrayList();
	public static List<Contact> listContactsStarred = new ArrayList();
	public static List<Contact> listContactsHistory = new ArrayList();
	public static List<Contact> listContactsGroups = new ArrayList();
	
	public static List<Contact> tmpListContacts;
	public static List<Contact> tmpListContactsStarred;
	public static List<Contact> tmpListContactsHistory;
	

	// Fotografie kontaktu
	public class ContactPhoto {
		Bitmap photo;
		long   id;
		byte[] data;
		@Override
		public String toString() {
			return "ContactPhoto [data=" + data + ", id=" + id + ", photo="
					+ photo + "]";
		}
		
	}
	
	// Zpravy
	public class Message {
		long         id;
		long         date;
		long         thread_id;
		String       address;
		String       body;
		CharSequence display_body;
		CharSequence display_body_searched;
		String       display_date;
		int          read;
		int          type;
		int          delivery_status;
		Contact      contact;
		boolean      mark;
		@Override
		public String toString() {
			return "Message [date=" + date + ", body=" + body + ", read="
					+ read + ", type=" + type + ", id=" + id + ", address="
					+ address + "]";
		}
		
	}
	
	public static List<Message>  listAllMessages = new ArrayList();
	
	// SMS konverzace / historie
	public class Conversation {
		Message last_message;
		int     unread_count;
		int     msg_count;
		String  display_unread;
		String  display_count;
	}

	public static List<Conversation>  listConversations = new ArrayList();
	
	// SMS konverzace / zpravy
	public static List<Message> listMessages = new ArrayList(); // SMS z jedne conversation
	public static List<Message> listMessagesSearched = new ArrayList();
	public static int onChangeType = Data.ONCHANGETYPE_ALL;
	
	
	private static Data instance = null;
	
	private Activity activity;
	private boolean  initialized = false;


	/**
	 * Creates the single instance lazily on the first call.
	 */
	public static Data getInstance() {
		if (instance == null) {
			instance = new Data();
		}
		return instance;
	}

	
	public void init(Activity activity) {
		if (initialized == false) {
			this.activity = activity;
			photoDefault = BitmapFactory.decodeResource(activity.getResources(), R.drawable.contact);
			// Order matters: contacts take their photo from mapPhotos, messages take their contact
			// from mapContacts, and the starred, history and conversation lists are built from the
			// lists loaded before them. Runs only once; later calls with another activity change
			// nothing.
			dbGetPhotos(); // Je treba je nacist jeste pred n. kontaktu
			dbGetContacts();
			dbGetAllMessages();
			getContactsStarred();
			getContactsHistory();
			getConversations();
			initialized = true;
		}
	}
	
	/**
	 * Nacteni fotografii ze systemoveho pole.
	 * @return Vzdy 0.
	 */
	public int dbGetPhotos() {
		Log.d(TAG, "dbGetPhotos()...");
		mapPhotos.clear();
		Uri uri = Uri.parse("content://contacts/photos"); // Fotografie z adresare
		Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
		if (c != null && c.moveToFirst()) {
			final int indexData   = c.getColumnIndex("data");
			final int indexPerson = c.getColumnIndex("person"); // _id Id kontaktu z adresare
			do {
				byte[] data         = c.getBlob(indexData);
				long   person       = c.getLong(indexPerson);
				// Rows without image data are skipped, so those contacts get photoDefault. A later
				// row for the same person replaces the earlier bitmap.
				if (data != null) {
					Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
					mapPhotos.put(person, photo);
				}
			} while (c.moveToNext());
			c.close();
		}
		Log.d(TAG, "dbGetPhotos() nacetlo " + mapPhotos.size() + " obrazku.");
		return 0;
	}

	
	/**
	 * Nacteni cisel ze systemoveho pole.
	 * @return Vzdy 0.
	 */
	public int dbGetContacts() {
		Log.d(TAG, "dbGetContacts()...");
		listContacts.clear();
		mapContacts.clear();
		Uri uri = Uri.parse("content://contacts/phones"); // Telefony
		// Sorted by name ignoring case; listContacts keeps this order.
		Cursor c = activity.getContentResolver().query(uri, null, null, null, "display_name COLLATE NOCASE");
		if (c != null && c.moveToFirst()) {
			final int index_display_name = c.getColumnIndex("display_name");
			final int index_number       = c.getColumnIndex("number");
			final int index_starred      = c.getColumnIndex("starred");
			final int index_type         = c.getColumnIndex("type");
			final int index_person       = c.getColumnIndex("person"); // _id Id kontaktu z adresare
			do {
				Contact contact  = new Contact();
				contact.display_name = c.getString(index_display_name);
				contact.number       = c.getString(index_number);
				contact.starred      = c.getInt(index_starred);
				contact.type         = c.getInt(index_type);
				contact.person       = c.getLong(index_person);
				contact.display_number = contact.number;
				if (contact.display_name == null) // Kontakt bez jmena - jmenem je cislo
					contact.display_name = contact.number;
				// type is used directly as an index, so only values 0 to 7 are accepted; any other
				// value throws.
				contact.display_type = CONTACT_TYPE[contact.type];
				// Upper-cased name plus raw number; filterContacts upper-cases the filter so the
				// name match ignores case.
				contact.search = contact.display_name.toUpperCase() + " " + contact.number; // Pripravena hodnota pro rychle filtrovani
				contact.photo  = mapPhotos.get(contact.person); // Priradi fotku podle Id kontaktu
				if (contact.photo == null) {
					contact.photo = photoDefault;
				}
				Log.d(TAG, contact.toString());
				listContacts.add(contact);
				// Keyed by the last 9 characters, so a later row with the same key replaces the
				// earlier entry in the map but both stay in listContacts.
				mapContacts.put(num2key(contact.number), contact);
			} while (c.moveToNext());
			c.close();
		}
		Log.d(TAG, "getContacts() nacetlo " + listContacts.size() + " cisel.");
		return 0;
	}

	/**
	 * Vraci klic odvozeny od telefonniho cisla - jeho poslednich 9 cislic,
	 * protoze v ruznych databazich je cislo ulozene v ruznem formatu.
	 */
	private String num2key(String number) {
		int    keylen = number.length();
		return (keylen > 9) ? 
				           number.substring(keylen - 9) : // Poslednich 9 cislic
				           number;                       // Nezkracovat kratka cisla
	}
	
	/**
	 * Nacteni SMS ze systemoveho pole.
	 * TODO hold: presun do jineho vlakna 
	 * @return Vzdy 0.
	 */
	public int dbGetAllMessages() {
		Log.d(TAG, "dbGetAllMessages()...");
		long t = System.currentTimeMillis();
		listAllMessages.clear();
		Uri uri = Uri.parse("content://sms"); // Content provider pro SMS zpravy
		// Sorted by date ascending; getConversations and getContactsHistory rely on this order.
		Cursor c = activity.getContentResolver().query(uri, null, null, null, "date");
		if (c != null && c.moveToFirst()) {
			final int index_id         = c.getColumnIndex("_id");
			final int index_thread_id  = c.getColumnIndex("thread_id");
			final int index_address    = c.getColumnIndex("address");
			final int index_body       = c.getColumnIndex("body");
			final int index_date       = c.getColumnIndex("date");
			final int index_read       = c.getColumnIndex("read");
			final int index_type       = c.getColumnIndex("type");
			do {
				Message message = new Message();
				message.id          = c.getLong(index_id);
				message.thread_id   = c.getLong(index_thread_id);
				message.address     = c.getString(index_address);
				message.body        = c.getString(index_body);
				message.date        = c.getLong(index_date);
				message.read        = c.getInt(index_read);
				message.type        = c.getInt(index_type); 
				if (message.address == null) { message.address = ""; } // Zajisteni proti null hodnote u smazanych zprav
				message.display_body = SmileyParser.getInstance().addSmileySpans(message.body); // Implementace smajliku
				message.display_date = Utils.getDateTimeAsString(message.date);
				message.contact = mapContacts.get(num2key(message.address)); 
				if (message.contact == null) { // Neexistuje kontakt ? - vytvorit jednoduchy 
					Contact contact = new Contact();
					contact.number = message.address;
					contact.display_name = message.address;
					contact.display_number = "";
					contact.display_type = "";
					contact.photo = photoDefault;
					message.contact = contact;
				}	
				listAllMessages.add(message); // Kazda zprava je nejprve zde
			} while (c.moveToNext());
			c.close();
		}
		t = System.currentTimeMillis() - t;
		// Shows how long loading took, in milliseconds.
		Toast.makeText(activity, "Cteni zprav trvalo " + t + "ms.", Toast.LENGTH_LONG).show();
		Log.d(TAG, "dbGetAllMessages() nacetlo " + listAllMessages.size() + " zprav.");
		return 0;
	}
	
	/**
	 * Nacist nove SMS zpravy (s _id vetsim nez posledni nactena).
	 */
	public void dbGetNewMessage() {
		Log.d(TAG, "dbGetNewMessage()...");
		Message message = null;
		// The threshold is the highest loaded _id (0 when nothing is loaded), since listAllMessages
		// is sorted by date. Only rows with a larger _id are fetched, in _id order.
		long    lastId  = 0;
		for (Message loaded : listAllMessages) { lastId = Math.max(lastId, loaded.id); }
		Uri uri = Uri.parse("content://sms"); // Content provider pro SMS zpravy
		Cursor c = activity.getContentResolver().query(uri, null, "_id>" + lastId, null, "_id");
		if (c != null && c.moveToFirst()) {
			do {
				final int index_id         = c.getColumnIndex("_id");
				final int index_thread_id  = c.getColumnIndex("thread_id");
				final int index_address    = c.getColumnIndex("address");
				final int index_body       = c.getColumnIndex("body");
				final int index_date       = c.getColumnIndex("date");
				final int index_read       = c.getColumnIndex("read");
				final int index_type       = c.getColumnIndex("type");
				message = new Message();
				message.id          = c.getLong(index_id);
				message.thread_id   = c.getLong(index_thread_id);
				message.address     = c.getString(index_address);
				message.body        = c.getString(index_body);
				message.date        = c.getLong(index_date);
				message.read        = c.getInt(index_read);
				message.type        = c.getInt(index_type); 
				if (message.address == null) { message.address = ""; } // Zajisteni proti null hodnote u smazanych zprav
				message.display_body = SmileyParser.getInstance().addSmileySpans(message.body); // Implementace smajliku
				message.display_date = Utils.getDateTimeAsString(message.date);
				message.contact = mapContacts.get(num2key(message.address)); 
				if (message.contact == null) { // Neexistuje kontakt ? - vytvorit jednoduchy 
					Contact contact = new Contact();
					contact.display_name = message.address;
					contact.display_number = "";
					contact.display_type = "";
					contact.number = message.address;
					contact.photo = photoDefault;
					message.contact = contact;
				}
				listAllMessages.add(message); // Kazda zprava je nejprve zde
			} while (c.moveToNext());
			c.close();
		}
		// message is the last row read, or null when nothing newer was found.
		Log.d(TAG, "dbGetNewMessage() nacetlo zpravu :" + message);
	}
	
	/**
	 * Z databaze kontaktu vytvori seznam oblibenych cisel.
	 */
	private void getContactsStarred() {
		Log.d(TAG, "getContactsStarred()...");
		listContactsStarred.clear();
		for (int i = 0; i < listContacts.size(); i++) {
			Contact contact = listContacts.get(i);
			if (contact.starred == 1) {
				listContactsStarred.add(contact);
			}
		}
		Log.d(TAG, "getContactsStarred() nacetlo " + listContactsStarred.size() + " kontaktu.");
	}
	
	/**
	 * Z databaze SMS zprav vytvori historii.
	 * Ve vysledku je vzdy jeden contact pro kazdou 
	 * adresu odchozich zprav.
	 */
	private void getContactsHistory() {
		Log.d(TAG, "getContactsHistory()...");
		// Seznam vsech cisel konverzaci
		LinkedHashMap<String,Contact> map = new LinkedHashMap(); 
		for (int i = 0; i < listAllMessages.size(); i++) {
			final Message msg = listAllMessages.get(i); 
			// Type 2 marks outgoing messages. Messages are scanned oldest first, so each address
			// keeps the contact of its earliest outgoing message, and the list is ordered by that
			// first send. Keyed by the raw address, not num2key.
			if (msg.type == 2 && map.get(msg.address) == null) { // Odchozi zpravy v conversations
				map.put(msg.address, msg.contact);
			}
		}
		// Nyni vysledky kopirovat do listContactsHistory
		listContactsHistory.clear();
		for (Contact contact : map.values()) {
			listContactsHistory.add(contact);
		}
		Log.d(TAG, "getContactsHistory() nacetlo " + listContactsHistory.size() + " kontaktu.");
	}

	public void getContacts() {
		// Shallow copies: later changes to the source lists do not show here, but the Contact
		// objects are shared.
		tmpListContacts        = new ArrayList(listContacts);
		tmpListContactsStarred = new ArrayList(listContactsStarred);
		tmpListContactsHistory = new ArrayList(listContactsHistory);
	}
	
	public List<Contact> filterContacts(List<Contact> list, List<Contact> listFiltered, String filter) {
		String s = filter.toUpperCase();
		// The output list is cleared first, so passing the same list as list and listFiltered
		// leaves it empty. An empty filter matches every contact, because indexOf("") is 0.
		listFiltered.clear();
		for (int i = 0; i < list.size(); i++) {
			Contact contact = list.get(i);
			if (contact.search.indexOf(s) >= 0) {
				listFiltered.add(contact);
			}
		}
		return listFiltered;
	}
	
	
	
	/**
	 * Vytvorit seznam konverzaci a aktualizovat counter unread.
	 * @return Vzdy 0.
	 */
	public int getConversations() {
		Log.d(TAG, "getConversations()...");
		// Seznam vsech cisel konverzaci
		LinkedHashMap<String,Conversation> map = new LinkedHashMap(); 
		// Procitat vsechny dosavadni zpravy a do mapy vlozit
		for (int i = listAllMessages.size()-1; i >= 0; i--) { // Od nejnovejsich
			final Message msg  = listAllMessages.get(i);
			// Grouped by the num2key of the address, not by thread_id, so "0987654321" and
			// "00421987654321" fall into the same conversation.
			final Conversation conv = map.get(num2key(msg.address));
			if (conv == null) {
				Conversation stat = new Conversation();
				stat.last_message = msg;
				stat.msg_count = 1;
				stat.unread_count = (msg.read==0) ? 1 : 0;
				map.put(num2key(msg.address), stat);
			} else {
				conv.msg_count++;
				conv.unread_count += (msg.read==0) ? 1 : 0;
				// Strictly later only, so on equal dates the message met first in this
				// newest-first pass stays as last_message.
				if (msg.date > conv.last_message.date) {
					conv.last_message = msg;
				}
			}
		}
		// Nyni vysledky kopirovat do listConversations
		listConversations.clear();
		for (Conversation conv : map.values()) {
			conv.display_count  = String.valueOf(conv.msg_count);  
			conv.display_unread = String.valueOf(conv.unread_count);
			listConversations.add(conv); 
			Log.d(TAG, 
					    conv.last_message.contact.display_name + " " +
					    conv.unread_count + "/" + 
					    conv.msg_count + " zpráv.");
		}
		Log.d(TAG, "getConversations() nacetlo " + listConversations.size() + " konverzaci.");
		return 0;
	}

	/**
	 * Inicializovat listMessages ze seznamu vsech zprav.
	 * @param address Cislo kontaktu ktery se ma zpracovat. 
	 * @return Vzdy 0.
	 */
	public int getMessages(String address) {
		Log.d(TAG, "getMessages(" + address + ")...");
		String s = num2key(address);
		listMessages.clear();
		for (int i = 0; i < listAllMessages.size(); i++) {
			final Message msg = listAllMessages.get(i);
			String currentAddress = num2key(msg.address);
			if (s.equals(currentAddress)) {
				// mark starts as the current read state of each message in the conversation.
				msg.mark = (msg.read != 0);
				listMessages.add(msg);
			}
		}
		Log.d(TAG, "getMessages() nacetlo " + listMessages.size() + " zprav.");
		return 0;
	}

	/**
	 * Najit v zadanem seznamu zprav hledany vyraz.
	 * listMessagesSearched obsahuje jen nalezene zpravy.
	 * @param list
	 * @param textSearch
	 */
	public void getMessagesBySearch(List<Message> list, String textSearch) {
		listMessagesSearched.clear();
		for (int i = 0; i < list.size(); i++) {
			final Message msg  = list.get(i); 
			msg.display_body_searched = Utils.findAndMarkText(msg.display_body, textSearch);
			// Only messages where findAndMarkText returns a non-null result are listed as matches.
			if (msg.display_body_searched != null) {
				listMessagesSearched.add(msg);
			}
		}
	}

	/**
	 * Index zpravy se zadanym id v Data.listMessages.
	 * @param id
	 * @return >= 0 ...index v listMessages, -1 ...nenalezeno
	 */
	public int getMessageIndexOfConversation(long id) {
		for (int i = 0; i < listMessages.size(); i++) {
			if (listMessages.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index jedne zpravy v listAllMessages.
	 * @param id
	 * @return >= 0 ..index zpravy, -1 ...nenalezeno
	 */
	public int getMessageIndexOfAllMessages(long id) {
		for (int i = 0; i < listAllMessages.size(); i++) {
			if (listAllMessages.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	
	public Contact getContact(String address) {
		Contact contact = mapContacts.get(num2key(address));
		if (contact == null) {
			contact = new Contact();
			contact.number = address;
			contact.display_name = address;
			contact.display_number = "";
			contact.photo = photoDefault;
		}
		return contact;
	}
	
	
	public String getNameByNumber(String address) {
		Contact contact = mapContacts.get(num2key(address));
		return (contact != null) ?
			contact.display_name :
			address;  // Neni kontakt - vratit cislo jako jmeno
	}
	
	
	/**
	 * V prubehu jenom oznacit SMS a prislusnou konverzaci
	 * @param indexMessage
	 * @param read
	 */
	public void markMessage(int indexMessage, boolean read) {
		Message msg = listMessages.get(indexMessage);
		msg.read = (read) ? 1 : 0;
		msg.mark = read;
		Conversation conv = getConversation(msg.address); // konverzace, ve ktere zprava je
		// Moves the count by one in either direction without checking the message's previous
		// state, so call it only when the read state actually changes.
		conv.unread_count += (read) ? -1 : 1;
		conv.display_unread = String.valueOf(conv.unread_count);
	}

	/**
	 * V databazi oznacit jednu SMS jako read.
	 * @param id
	 * @param read
	 */
	private void dbMarkMessage(long id, boolean read) {
		Log.d(TAG, "dbMarkMessage(" + id + "," + read + ")...");
		// Set before the provider write, so anything that reads onChangeType after the change sees
		// ONCHANGETYPE_THIS.
		Data.onChangeType = Data.ONCHANGETYPE_THIS;
		Uri uri = Uri.parse("content://sms/" + id);
		ContentValues values = new ContentValues();
		values.put("read", read);
		activity.getContentResolver().update(uri, values, null, null);
		Log.d(TAG, "dbMarkMessage(" + id + "," + read + ").");
	}
	
	/**
	 * V prubehu upravit zpravu.
	 * Resi jak zpravu tak listAllMessages.
	 * @param indexMessage Pozice zpravy v listAllMessages.
	 * @param address Tel. cislo odesílatele.
	 * @param body Obsah SMS zpravy.
	 */
	public void updateMessage(int indexMessage, String address, String body) {
		Message msg = listAllMessages.get(indexMessage);
		msg.address = address;
		msg.body = body;
		msg.display_body = SmileyParser.getInstance().addSmileySpans(body); // Implementace smajliku
		// The address may change the num2key group, so the conversation list is rebuilt.
		msg.contact = getContact(address);
		getConversations();
	}

	/**
	 * V databazi zmenit adresu a text zpravy.
	 * @param id
	 * @param address
	 * @param body
	 */
	public void dbUpdateMessage(long id, String address, String body) {
		Log.d(TAG, "dbUpdateMessage(" + id + ")...");
		Data.onChangeType = Data.ONCHANGETYPE_THIS;
		Uri uri = Uri.parse("content://sms/" + id);
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		activity.getContentResolver().update(uri, values, null, null);
		Log.d(TAG, "dbUpdateMessage(" + id + ").");
	}
	
	/**
	 * V prubehu oznacit conversation a jeji zpravy jako ctene.
	 * @param indexConversation
	 * @param read
	 */
	public void markConversation(int indexConversation, boolean read) {
		// Conversation
		Conversation conv = listConversations.get(indexConversation);
		conv.unread_count = 0;
		conv.display_unread = String.valueOf(conv.unread_count);
		String key = num2key(conv.last_message.address);
		// Vsechny zpravy konverzace
		for (int i = 0; i < listAllMessages.size(); i++) {
			Message msg = listAllMessages.get(i);
			if (num2key(msg.address).equals(key)) {
				msg.read = 1;
			}
		}
	}
	
	
	/**
	 * V databazi oznacit vsechny SMS z konkretni konverzace jako ctene / nectene. 
	 * @param thread_id
	 * @param read
	 */
	public void dbMarkConversation(long thread_id, boolean read) {
		Log.d(TAG, "dbMarkConversation(" + thread_id + "," + read + ")...");
		Data.onChangeType = Data.ONCHANGETYPE_THIS;
		Uri uri = Uri.parse("content://sms/conversations/" + thread_id);
		ContentValues values = new ContentValues();
		values.put("read", read);
		// Only rows whose read value is the opposite of the target are updated; marking as read
		// touches rows with read=0 only.
		activity.getContentResolver().update(uri, values, "read=?", new String[]{ read ? "0" : "1" }); // Zmenit jen zpravy s opacnym stavem
		Log.d(TAG, "dbMarkConversation(" + thread_id + "," + read + ").");
	}
	
	/**
	 * Smazat celou konverzaci. 
	 * Ze seznamu listConversation a listAllMessages.
	 * @param indexConversation
	 */
	public void removeConversation(int indexConversation) {
		// Like getConversations, the conversation is identified by the num2key of its address, so
		// messages of every thread with that key are removed from listAllMessages.
		String key = num2key(listConversations.get(indexConversation).last_message.address);
		// Smazat conversation
		listConversations.remove(indexConversation);
		// Najit vsechny zpravy konverzace
		for (int i = 0; i < listAllMessages.size(); i++) {
			Message msg = listAllMessages.get(i);
			if (num2key(msg.address).equals(key)) {
				listAllMessages.remove(i);
				i--; // Po odebrani je na pozici i dalsi zprava
			}
		}
	}
	
	/**
	 * Smazat celou konverzaci - jen v databazi.
	 * @param thread_id
	 */
	public void dbRemoveConversation(long thread_id) {
		Data.onChangeType = Data.ONCHANGETYPE_THIS;
		activity.getContentResolver().delete(Uri.parse("content://sms/conversations/" + thread_id), null, null);
	}
	
	
	/**
	 * V prubehu smazat zpravu. 
	 * Ze seznamu listAllMessages, index je v listMessages.
	 * @param indexMessage
	 */
	public void removeMessage(int indexMessage) {
		// indexMessage points into listMessages, not listAllMessages; id and address are read
		// before removal because both lists are rebuilt afterwards.
		long id = listMessages.get(indexMessage).id;
		String address = listMessages.get(indexMessage).address;
		for (int i = 0; i < listAllMessages.size(); i++) {
			if (listAllMessages.get(i).id == id) {
				// Only the first message with this id is removed.
				listAllMessages.remove(i); // predpoklada se jen prvni nalezena
				break;
			}
		}
		this.getConversations();  // Seznam konverzaci
		this.getMessages(address); // Seznam zprav v konverzaci
	}

	
	/**
	 * V prubehu smazat zpravu.
	 * Ze seznamu listAllMessages.
	 * Funkce predpoklada, ze soucasti seznamu je jen jedna zprava.
	 * @param id
	 */
	public void removeMessage(long id) {
		for (int i = 0; i < listAllMessages.size(); i++) {
			if (listAllMessages.get(i).id == id) {
				listAllMessages.remove(i);
				break;
			}
		}
		this.getConversations();  // Seznam konverzaci
	}

	/**
	 * V databazi smazat zpravu.
	 * @param id
	 */
	public void dbRemoveMessage(long id) {
		Data.onChangeType = Data.ONCHANGETYPE_THIS;
		activity.getContentResolver().delete(Uri.parse("content://sms/" + id), null, null);
	}
	
	/**
	 * Smazat konverzaci z databaze v jinem vlaknu.
	 * @param id
	 */
	public void runThreadDbRemoveConversation(long id) {
		new ThreadDbRemoveConversation(id);
	}
	

	/**
	 * Smazat konverzaci z databaze.
	 */
	public class ThreadDbRemoveConversation extends Thread {
		long id;
		ThreadDbRemoveConversation(long id) {
			this.id = id;
			// The thread starts from its own constructor, so creating the object is enough; run
			// waits 500 ms before the database write.
			this.start();
		}
		public void run() {
			Utils.sleep(500);
			dbRemoveConversation(id); // Smazat z databaze
		}
	}

	/**
	 * Oznacit vsechny zpravy v konverzaci jako ctene.
	 * @param thread_id
	 */
	public void runThreadDbMarkMessages(long thread_id) {
		new ThreadDbMarkMessages(thread_id);
	}
	
	/**
	 * Oznacit vsechny zpravy v konverzaci jako ctene.
	 */
	public class ThreadDbMarkMessages extends Thread {
		long thread_id;
		ThreadDbMarkMessages(long thread_id) {
			this.thread_id = thread_id;
			this.start();
		}
		public void run() {
			Utils.sleep(500);
			dbMarkConversation(thread_id, true); // Oznacit jako ctene
		}
	}

	/**
	 * Oznacit jednu zpravu.
	 * @param id
	 * @param read
	 */
	public void runThreadDbMarkMessage(long id, boolean read) {
		new ThreadDbMarkMessage(id, read);
	}
	
	/**
	 * Oznacit zpravu jako ctenou / necztenou.
	 */
	public class ThreadDbMarkMessage extends Thread {
		long id;
		boolean read;
		ThreadDbMarkMessage(long id, boolean read) {
			this.id = id;
			this.read = read;
			this.start();
		}
		public void run() {
			Utils.sleep(500);
			dbMarkMessage(id, read);
		}
	}
	
	/**
	 * Smazat zpravu z databaze v jinem vlaknu.
	 * @param id
	 */
	public void runThreadDbRemoveMessage(long id) {
		new ThreadDbRemoveMessage(id);
	}
	
	/**
	 * Smazat zpravu z databaze.
	 */
	public class ThreadDbRemoveMessage extends Thread {
		long id;
		ThreadDbRemoveMessage(long id) {
			this.id = id;
			this.start();
		}
		public void run() {
			Utils.sleep(500);
			Data.getInstance().dbRemoveMessage(id); // Smazat z databaze
		}
	}
	
	/**
	 * Zmenit zpravu v databazi v jinem vlaknu.
	 * @param id
	 * @param address
	 * @param body
	 */
	public void runThreadDbUpdateMessage(long id, String address, String body) {
		new ThreadDbUpdateMessage(id, address, body);
	}

	/**
	 * Zmenit zpravu v databazi.
	 */
	public class ThreadDbUpdateMessage extends Thread {
		long   id;
		String address;
		String body;
		ThreadDbUpdateMessage(long id, String address, String body) {
			this.id = id;
			this.address = address;
			this.body = body;
			this.start();
		}
		public void run() {
			Utils.sleep(500);
			Data.getInstance().dbUpdateMessage(id, address, body);
		}
	}
	

	
	
	
	/**
	 * Ziskat konverzaci se zadanym tel. cislem.
	 * @param address
	 * @return Zaznam list conversations nebo null pri cisle 
	 *         ktere nema zaznam v conversations.
	 */
	public Conversation getConversation(String address) {
		String s = num2key(address);
		for (int i = 0; i < listConversations.size(); i++) {
			// Compares against the contact number of the last message. For a fallback contact that
			// number is the message address.
			String currentAddress = num2key(listConversations.get(i).last_message.contact.number);
			if (s.equals(currentAddress)) {
				return listConversations.get(i);
			}
		}
		return null; // Nemá zaznam konverzaci
	}
	
	
	
	//////////////////////////////////////////////////
	// Notifications
	//////////////////////////////////////////////////
	
	// Data o posledni nebo aktualne vykreslenem upozorneni v systemove liste oznameni
	
	static String tickerText;
	static int    unread;
	static String contentTitle;
	static String contentText;
	static long   timeMilis;
	
	
	/**
	 * Vytvorit pocatecni data upozorneni pro jednu novou zpravu.
	 * @param address
	 * @param body
	 */
	public void createNotifyInfo(String address, String body) {
		// Starts the notification for exactly one new message; updateNotifyInfo later rebuilds it
		// from the conversation counts.
		tickerText   = "SMS od " + address + ": " + body;
		unread       = 1;
		contentTitle = address;
		contentText  = body;
		timeMilis    = System.currentTimeMillis();
	}
	
	/**
	 * Vytvorit data upozorneni znovu z neprectenych zprav v konverzacich.
	 */
	public void updateNotifyInfo() {
		tickerText   = null;
		// Only tickerText and unread are reset. When no conversation has unread messages, unread
		// stays 0 and the title, text and time keep their earlier values.
		unread       = 0;
		addOldNotifyInfo();
	}
	
	/**
	 * Prohledat vsechny zaznamy conversations a naplnit notifyInfo 
	 */
	private void addOldNotifyInfo() {
		for (int i = 0; i < listConversations.size(); i++) {
			Conversation stat = listConversations.get(i);
			if (stat.unread_count > 0) {
				// The first conversation with unread messages sets the title to its contact's
				// name. Any further one switches to the summed count under "Zprávy". Example:
				// counts 1 and 4 give 5 and "5 nových zpráv."
				if (unread == 0) {
					unread       = stat.unread_count;
					contentTitle = stat.last_message.contact.display_name;
					if (unread == 1) {
						contentText = stat.last_message.body;
					} else {
						// Czech plural: 2 to 4 use "nové zprávy", 5 and more use "nových zpráv".
						// Example: 3 unread gives "3 nové zprávy."
						contentText = unread + ((unread>=2 && unread<=4) ? " nové zprávy." : " nových zpráv.");
					}
				} else {
					unread += stat.unread_count;
					contentTitle = "Zprávy";
					contentText = unread + ((unread>=2 && unread<=4) ? " nové zprávy." : " nových zpráv.");
				}
				// Ends up with the date of the last conversation in list order that has unread
				// messages.
				timeMilis = stat.last_message.date;
			}
		}
	}


	public Bitmap photoDefault;
	
	public String dbGetSoundName(String sndUri) {
		// Returned when the query gives no cursor, no row, or no "title" column.
		String result = "výchozí";
		Uri snd_uri          = Uri.parse(sndUri);
		ContentResolver crs  = activity.getContentResolver();
		Cursor          cur  = crs.query(snd_uri, null, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				int nameCol = cur.getColumnIndex("title");
				if (nameCol >= 0) {
					result = cur.getString(nameCol);
				}
			}
			cur.close();
		}
		return result;
	}

	public int dbAddMessage(String address, String body, int type) {
		Data.onChangeType = Data.ONCHANGETYPE_NEW_MSG;
		int err = 0;
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		try {
			// Type 3 is written to the draft folder; every other type is written as sent. Returns
			// 0 on success and 1 if the insert throws. onChangeType is set even when the insert
			// fails.
			if (type == 3) {
				activity.getContentResolver().insert(Uri.parse("content://sms/draft"), values);
			} else {
				activity.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
			}
		} catch (Exception e) {
			err = 1;
			Log.d(TAG, "Chyba u ukladani SMS: " + e);
		}
		return err;
	}

	
}
