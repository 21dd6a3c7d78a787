/*
 * Zaskok (stand-in) za poskytovatele SMS a kontaktu v telefonu (autority sms, contacts
 * a com.android.contacts), nad SQLite v pameti. Odpovida jen na to, na co se aplikace pta:
 * content://sms (dotaz), sms/&lt;id&gt; a sms/conversations/&lt;thread_id&gt; (zmena, smazani),
 * vlozeni do sms/inbox, sms/sent a sms/draft; contacts/phones, contacts/photos;
 * com.android.contacts/data a data/&lt;id&gt;. Kazda zmena SMS hlasi content://sms jako Android.
 */
package cz.calnora.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class PhoneProvider extends ContentProvider
{
	public static final Uri SMS = Uri.parse("content://sms");

	private SQLiteDatabase db;

	/**
	 * Vytvori poskytovatele, zaregistruje ho pro vsechny tri autority a naplni ho z phone.txt.
	 */
	public static void install()
	{
		PhoneProvider provider = Robolectric.buildContentProvider(PhoneProvider.class).create("sms").get();
		ShadowContentResolver.registerProviderInternal("contacts", provider);
		ShadowContentResolver.registerProviderInternal("com.android.contacts", provider);
		provider.load("phone.txt");
	}

	@Override
	public boolean onCreate()
	{
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
						+ " body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, number TEXT,"
						+ " starred INTEGER DEFAULT 0, type INTEGER DEFAULT 2, person INTEGER)");
				db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB, person INTEGER)");
				db.execSQL("CREATE VIEW data AS SELECT _id, display_name, number AS data1 FROM phones");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		}.getWritableDatabase();
		return true;
	}

	/**
	 * Nacte kontakty a SMS ze souboru vedle teto tridy (format popisuje jeho prvni radek).
	 */
	private void load(String file)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(file), "UTF-8"));
			String line;
			long now = System.currentTimeMillis();
			for (int person = 1; (line = in.readLine()) != null; )
			{
				String[] f = line.split("\\|", -1);
				if (f[0].equals("contact"))
				{
					ContentValues values = new ContentValues();
					values.put("display_name", f[1]);
					values.put("number", f[2]);
					values.put("type", Integer.parseInt(f[3]));
					values.put("starred", Integer.parseInt(f[4]));
					values.put("person", person);
					db.insert("phones", null, values);
					if (f[5].length() > 0)
						addPhoto(person, read(getClass().getResourceAsStream(f[5])));
					person++;
				}
				else if (f[0].equals("sms"))
					addSms(f[1], f[5], Integer.parseInt(f[2]), Integer.parseInt(f[3]), now - Long.parseLong(f[4]) * 60000);
			}
			in.close();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Nelze nacist " + file, e);
		}
	}

	private static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private void addPhoto(long person, byte[] data)
	{
		ContentValues values = new ContentValues();
		values.put("data", data);
		values.put("person", person);
		db.insert("photos", null, values);
	}

	/**
	 * Jedno vlakno (thread_id) pro kazde cislo: adresy se stejnymi poslednimi 9 znaky (+420603111222
	 * a 603111222) sdileji vlakno jako v telefonu.
	 */
	private long addSms(String address, String body, int type, int read, long date)
	{
		long threadId;
		Cursor c = db.rawQuery("SELECT thread_id FROM sms WHERE substr(address, -9)=substr(?, -9) LIMIT 1", new String[] { address });
		if (c.moveToFirst())
			threadId = c.getLong(0);
		else
			threadId = 1 + db.compileStatement("SELECT IFNULL(MAX(thread_id), 0) FROM sms").simpleQueryForLong();
		c.close();
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("read", read);
		values.put("type", type);
		return db.insert("sms", null, values);
	}

	private String table(Uri uri)
	{
		if (uri.getAuthority().equals("sms"))
			return "sms";
		if (uri.getAuthority().equals("contacts"))
			return uri.getPathSegments().get(0);
		return "data";
	}

	/**
	 * Podminka z cesty URI (sms/<id>, sms/conversations/<thread_id>, data/<id>) spojena se zadanou
	 * podminkou, null pokud cesta zadne id nema.
	 */
	private String where(Uri uri, String selection)
	{
		List<String> path = uri.getPathSegments();
		String table = table(uri);
		if (!(table.equals("sms") ? path.size() > 0 : table.equals("data") && path.size() == 2))
			return selection;
		String where = path.get(0).equals("conversations") ? "thread_id=?" : "_id=?";
		return (selection == null) ? where : where + " AND (" + selection + ")";
	}

	private String[] args(Uri uri, String[] selectionArgs)
	{
		if (where(uri, null) == null)
			return selectionArgs;
		List<String> args = new ArrayList<String>();
		args.add(uri.getLastPathSegment());
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[args.size()]);
	}

	private void notifySms(Uri uri)
	{
		if (table(uri).equals("sms"))
			getContext().getContentResolver().notifyChange(SMS, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String folder = uri.getLastPathSegment();
		// Any folder other than inbox or sent becomes type 3 here, so an insert into sms/outbox is
		// stored as a draft. Android's SMS provider gives outbox messages type 4.
		int type = folder.equals("inbox") ? 1 : folder.equals("sent") ? 2 : 3;
		// Only address and body are taken from values, and the date is always the current time.
		// Android's SMS provider keeps a date that the caller supplies.
		long id = addSms(values.getAsString("address"), values.getAsString("body"), type, (type == 1) ? 0 : 1,
				System.currentTimeMillis());
		notifySms(uri);
		return Uri.withAppendedPath(SMS, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int n = db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
		notifySms(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int n = db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		notifySms(uri);
		return n;
	}

	@Override
	public String getType(Uri uri)
	{
		// Always null in this stub, whereas Android's SMS provider returns a MIME type for its
		// URIs.
		return null;
	}
}
