package cz.calnora;

import android.content.SharedPreferences;

/**
 * Settings kept in static fields shared by the whole process. load() fills them from
 * SharedPreferences and save() writes them back.
 */
public class Store {

	// nastaveni
	public static final String PREFS_NAME = "Oskarek.prefs";

	private static final String TAG = "Store"; // for logging

	public static String VERSION_NAME;

	// identifikace rezimu rozeslani SMS
	public static final byte TYPE_SMS_AUTO		 = 0;	// automaticka volba
	public static final byte TYPE_SMS_SLUZBA	 = 1;	// vse pres virtualni sluzbu
	public static final byte TYPE_SMS_TM		 = 2;	// standardni rozesilani SMS pomoci T-Mobile Web SMS
	public static final byte TYPE_SMS_TMFREE	 = 3;	// FREE SMS pomoci T-Mobile Web SMS
	public static final byte TYPE_SMS_VF		 = 5; // standardni rozesilani SMS pomoci Vodafone Web SMS
	public static final byte TYPE_SMS_VFFREE	 = 6; // FREE SMS pomoci Vodafone Web SMS
	public static final byte TYPE_SMS_O2		 = 7;	// standardni rozesilani SMS pomoci O2 Web SMS
	public static final byte TYPE_SMS_O2FREE	 = 8;	// FREE SMS pomoci O2 Web SMS
	public static final byte TYPE_EMAIL		     = 9;	// rozesilani SMS prevedenim na e-mailovou zpravu
	public static final byte TYPE_IMAP_LIST		 = 10;	// cteni "emailovych" SMS typu IMAP_LIST
	public static final byte TYPE_IMAP_READ		 = 11;	// cteni "emailovych" SMS typu IMAP_READ

	public static final byte TYPE_SMS_ID		 = 20;	// SMS IDENT
	public static final byte TYPE_SMS_NORMAL	 = 21;

	// Osobni SMS
	public static String  PRSMS_DST_ID = "9002020";	// cislo (adresa) prijimace technologie SMS IDENT
	public static String  PRSMS_TXT_ID = "CODE 55500";// ID prijimace pouzivane v tele SMS pro SMS IDENT



	// ---------------------------------------------------------

	public static int 	typ = TYPE_SMS_AUTO;
	public static String src = "";
	public static String frm = "";

	public static String dst = ""; 	// adresa prijemce SMS
	public static String msg = ""; 	// text SMS zpravy

	// Web SMS
	public static String tus = "";	// T-mobile login
	public static String tpw = "";  // T-mobile heslo
	public static int    tcf = 1; 	// T-mobile default
	public static String vus = ""; 	// Vodafone login
	public static String vpw = ""; 	// Vodafone password
	public static String ous = ""; 	// O2 login
	public static String opw = ""; 	// O2 password
	public static boolean odc = false; // O2 default

	// SMS SLUZBA:
	public static String sus = ""; 	// Sluzba SMS login
	public static String spw = ""; 	// Sluzba SMS password
	public static String sgt = ""; 	// Sluzba SMS gateway
	public static int    sgi = 0; 	// Sluzba SMS identificator operatora (index)

	// NASTAVENI: nastaveni s udrzovanim (ukladanim) seznamu cilovych adresatu
	public static boolean saveDst = true;	// zapnut/vypnut seznam (default je zapnuto)
	public static int maxDests = 10;	// max. velikost seznamu cilovych adresatu

	public static String autoSign = "";	// automaticky podpis

	// ukladat odeslane SMS
	public static boolean saveSent = true;

	// posledni pouzita cisla
	private static int lastCount = 4;
	/**
	 * After load() this always has lastCount slots; slot 0 is the most recent number.
	 */
	public static String[] lastNumber;

	// Notifikace:
	public static boolean notify = true;
	public static boolean notifyLED = true;
	public static boolean notifyVibra = true;
	public static boolean notifySound = true;
	public static String notifySoundUri = "";

	public static int notifyLEDColor = 0xFFFF00FF;
	public static int notifyLEDOn = 30;
	public static int notifyLEDOff = 70;


	/**
	 * A field keeps its current value when its key is absent, so the initializers above act as
	 * first-run defaults. Key names must match those used in save().
	 */
	public static void load(SharedPreferences settings) {

		Log.d(TAG, "Store.load() zacina...");
		// typ holds one of the TYPE_* values and is saved as an int under "typ", so renumbering
		// the constants changes the meaning of settings already saved.
		typ = settings.getInt("typ", typ);

		src = settings.getString("src", src);
		dst = settings.getString("dst", dst);
		msg = settings.getString("msg", msg);
		frm = settings.getString("frm", frm);

		tus = settings.getString("tus", tus);  // T-Mobile Web SMS
		tpw = settings.getString("tpw", tpw);
		tcf = settings.getInt("tcf", tcf);

		vus = settings.getString("vus", vus);  // Vodafone Web SMS
		vpw = settings.getString("vpw", vpw);

		ous = settings.getString("ous", ous);  // O2 Web SMS
		opw = settings.getString("opw", opw);
		odc = settings.getBoolean("odc", odc);

		sus = settings.getString("sus", sus);  // Sluzba SMS
		spw = settings.getString("spw", spw);
		sgt = settings.getString("sgt", sgt);
		sgi = settings.getInt("sgi", sgi);

		saveDst 	= settings.getBoolean("saveDst", saveDst);
		maxDests 	= settings.getInt("maxDests", maxDests);

		autoSign	= settings.getString("autoSign", autoSign);
		saveSent 	= settings.getBoolean("saveSent", saveSent);

		// notifikace
		notify 		= settings.getBoolean("notify", notify);		// hlavni vypinac
		notifyVibra = settings.getBoolean("notifyVibra", notifyVibra);	// vibra?
		notifySound = settings.getBoolean("notifySound", notifySound);	// zvuk?
		notifyLED 	= settings.getBoolean("notifyLED", notifyLED);

		notifyLEDColor	= settings.getInt("notifyLEDColor", notifyLEDColor);
		notifyLEDOn		= settings.getInt("notifyLEDOn", notifyLEDOn);
		notifyLEDOff	= settings.getInt("notifyLEDOff", notifyLEDOff);
		notifySoundUri	= settings.getString("notifySoundUri", notifySoundUri);

		// nacteni poslednich pouzitych cisel
		lastNumber = new String[lastCount];
		// The array is rebuilt on every load with lastCount slots. Missing keys become "", which
		// getLastNumbers() treats as the end of the list.
		for (int i=0;  i<lastCount;  i++) {
			lastNumber[i] =  settings.getString("lastNumber"+i,"");
		}


		Log.d(TAG, "dst="+dst+" msg="+msg);
		Log.d(TAG, "Store.load() konci");
	}


	/**
	 * commit() writes to storage before it returns.
	 */
	public static void save(SharedPreferences settings) {

		Log.d(TAG, "Store.save(), dst="+dst+", msg="+msg);

		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("typ", typ);

		editor.putString("src", src);
		editor.putString("dst", dst);
		editor.putString("msg", msg);
		editor.putString("frm", frm);

		// T-Mobile Web SMS
		editor.putString("tus", tus);
		editor.putString("tpw", tpw);
		editor.putInt("tcf", tcf);

		// Vodafone Web SMS
		editor.putString("vus", vus);
		editor.putString("vpw", vpw);

		// O2 Web SMS
		editor.putString("ous", ous);
		editor.putString("opw", opw);
		editor.putBoolean("odc", odc);

		// Sluzba SMS (virtualni agregator)
		editor.putString("sus", sus);
		editor.putString("spw", spw);
		editor.putString("sgt", sgt);
		editor.putInt("sgi", sgi);

		editor.putBoolean("saveDst", saveDst);
		editor.putInt("maxDests", maxDests);

		editor.putString("autoSign", autoSign);
		editor.putBoolean("saveSent", saveSent);

		// notifikace
		editor.putBoolean("notify", notify);
		editor.putBoolean("notifyVibra", notifyVibra);
		editor.putBoolean("notifySound", notifySound);
		editor.putBoolean("notifyLED", notifyLED);

		editor.putInt("notifyLEDColor", notifyLEDColor);
		editor.putInt("notifyLEDOn", notifyLEDOn);
		editor.putInt("notifyLEDOff", notifyLEDOff);
		editor.putString("notifySoundUri", notifySoundUri);

		// ulozeni poslednich pouzitych cisel
		for (int i=0;  i<lastCount;  i++) {
			editor.putString("lastNumber"+i, lastNumber[i]);
		}

		editor.commit();
	}


	/**
	 * Example: from "123" gives PRSMS_TXT_ID, a space, then "123;" + dst + ";" + msg, with
	 * diacritics stripped afterwards. It reads the static dst and msg, so set them before calling.
	 * 160 is only the initial capacity, not a length limit.
	 */
	public static String createSmsIdData(String from) {
		// vytvor datovy retezec pro SMS IDENT
		// format: PRSMS_TXT_ID from;dst;msg (bez diakritiky)

		StringBuffer data = new StringBuffer(160);
		data.append(PRSMS_TXT_ID);
		data.append(' ');
		data.append(from);
		data.append(';');
		data.append(Store.dst);
		data.append(';');
		data.append(Store.msg);
		return Utils.removeDiacritics(data.toString());
	}


	// ulozeni cisla mezi posledni pouzita
	public static void addLastNumber(String number) {
		// Moves the number to slot 0 and shifts the others down; a new number drops the oldest
		// one. Example: [a,b,c,d] plus c gives [c,a,b,d], plus x gives [x,a,b,c]. Needs load()
		// first so no slot is null. If the number sits in two slots, the last match sets pos.
		int pos = lastCount;
		// nove telefonni cislo se ulozi na prvni (0) pozici

		int i;
		// pokud cislo uz existuje, posouva se jen po jeho pozici
		for (i=0;  i<lastCount;  i++) {
			// equals() is called on each slot, so every slot must be non-null; load() fills them
			// all.
			if (lastNumber[i].equals(number))
				pos = i+1; 
		}

		// posun starsich cisel o jednu pozici dal
		for (i=pos-1;  i>0;  i--) {
			// Only slots below pos move, so the slot at pos-1 (the old copy, or the last slot for
			// a new number) is overwritten.
			lastNumber[i] = lastNumber[i-1];
		}	

		// 0 je vzdy nove
		lastNumber[0] = number;
	}



	/**
	 * Returns the leading non-empty entries and stops at the first "", so an empty slot 0 gives an
	 * empty array. Needs load() first.
	 */
	public static String[] getLastNumbers() {
		int n;

		for (n=0;  n<lastCount;  n++) {
			if (lastNumber[n].length() == 0)
				break;
		}	

		// Vyrobit pole
		String[] list = new String[n];
		for (int i=0;  i<n;   i++) {
			list[i] = lastNumber[i];
		}	

		return list;
	}
}
