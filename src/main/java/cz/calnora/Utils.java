/*
 * Static helpers: Czech-aware space removal with recasing, Czech character-count wording,
 * diacritics removal, a 1-bit bitmap decoder, date and time formatting, speech recognition and
 * search-match highlighting. The formatters share one static Calendar. The voice helpers keep the
 * Activity passed to initVoiceRecognizer, so that call must precede startVoiceRecognitionActivity.
 */
package cz.calnora;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.speech.RecognizerIntent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	
	/**
	 * The exception is swallowed, so an interrupt can end the sleep early without the caller
	 * learning of it.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			// preruseni se ignoruje
		}				
	}

	
	// Podpora zmeny velikosti znaku za mezerami (vcetne ceskych znaku).

	private static String uppers = "ÁÉĚÍÝÓÚŽŠČŘĎŤŇ";
	/**
	 * Both strings list the same letters in the same order, so an index found in one picks the
	 * other case in the other.
	 */
	private static String lowers = "áéěíýóúžščřďťň";


	private static boolean isUpperCase(char c) {
		return Character.isUpperCase(c) || uppers.indexOf(c) >= 0;
	}

	private static char toUpperCase(char c) {
		int i = lowers.indexOf(c);
		return i >= 0 ? uppers.charAt(i) : Character.toUpperCase(c);
	}

	private static char toLowerCase(char c) {
		int i = uppers.indexOf(c);
		return i >= 0 ? lowers.charAt(i) : Character.toLowerCase(c);
	}


	/**
	 * Deletes every space and recases the character after it: upper case when the character before
	 * the space is not upper case, otherwise lower case. For example, "ahoj svete" gives
	 * "ahojSvete", and "ABC def" gives "ABCdef".
	 */
	public static String shrink(String txt) {
		StringBuffer str = new StringBuffer(txt);
		char c, cPrev=0;
		int i, len = str.length();
		
		for (i = 0;  i < len;  i++) {
			if (str.charAt(i) != ' ') 
				continue;

			// smaz mezeru
			str.deleteCharAt(i);

			// len still holds the length before the deletion, so this catches a space that was the
			// last character, which has nothing after it to recase.
			if (i == len-1) break;// posledni je mezera, ukoncit     

			// zmen znak za mezerou
			c = str.charAt(i); //na pozici i uz je novy znak
			if (i > 0) cPrev = str.charAt(i-1);

			if (!isUpperCase(cPrev)) 
				c = toUpperCase(c);
			else
				c = toLowerCase(c);

			len--;
			str.setCharAt(i,c);
			// Stepping i back rechecks the recased character, so runs of spaces all go. For
			// example, "a  b" first becomes "a b" and then "aB".
			i--;
		}

		return str.toString();
	}

	
	
	public static void shrink(EditText edit) {
		// stejne jako shrink(String), navic se udrzuje pozice kurzoru
		StringBuffer str = new StringBuffer(edit.getText());
		char c, cPrev=0;
		int i, len = str.length();
		int cursorPos = edit.getSelectionStart();

		for (i = 0;  i < len;  i++) {
			if (str.charAt(i) != ' ') continue;

			// smaz mezeru
			str.deleteCharAt(i);
			// Each space deleted before the cursor shifts it one place left, so the caret stays
			// beside the same character after setText.
			if (cursorPos > i) cursorPos--;

			if (i == len-1) break; // posledni je mezera, ukoncit     

			// zmen znak za mezerou
			c = str.charAt(i); //na pozici i uz je novy znak
			if (i > 0) cPrev = str.charAt(i-1);

			if (!isUpperCase(cPrev)) 
				c = toUpperCase(c);
			else
				c = toLowerCase(c);

			len--;
			str.setCharAt(i,c);
			i--;
		}

		edit.setText(str);
		edit.setSelection(cursorPos);
	}

	
	/**
	 * Picks the Czech plural form: 1 gives "1 znak", 2 to 4 give, for example, "3 znaky", and 0 or
	 * 5 and up give "5 znaků".
	 */
	public static String getCounterAsText(int n) {
		return n + (n == 1 ? " znak" : 
			(n > 1 && n < 5) ? " znaky" : " znaků");
	}
	
	
	// data[2] = sirka v bajtech, data[3] = vyska, od data[4] bity pixelu po radcich
	public static Bitmap createBitmapByData(byte bitmap[]) {
		
		// Width and height are unsigned bytes (0 to 255). The array needs at least 4 + w*h bytes.
		int w = bitmap[2] & 0xFF;
		int h = bitmap[3] & 0xFF;
		
		// Each data byte holds 8 horizontal pixels with the most significant bit leftmost, hence a
		// width of 8*w. Set bits are drawn white and the rest stay transparent. For example, with
		// w=2, data[4]=0x80 lights pixel (0,0) and data[5]=0x01 lights pixel (15,0).
		Bitmap bitmapCode = Bitmap.createBitmap(8*w, h, Bitmap.Config.ARGB_8888);
		Canvas  c = new Canvas(bitmapCode);    

		Paint paint = new Paint();
		paint.setColor(0xFFFFFFFF);

		for (int y=0;  y<h;  y++)
			for (int x=0;  x<w;  x++)
				for (int n=0;  n<8;  n++)
					if ((bitmap[x+4+y*w] & (0x80 >> n)) != 0)
						c.drawPoint((x<<3)+n, y, paint);

		return bitmapCode;
	}


	/**
	 * Replaces each listed Czech accented letter with its base letter and copies every other
	 * character unchanged, so the length is kept. For example, "Žluťoučký" becomes "Zlutoucky".
	 */
	public static String removeDiacritics(String str) {
		StringBuffer out = new StringBuffer();
		char c;
		for (int i=0; i< str.length(); i++) {
			c = str.charAt(i);
			switch (c) {          
			case 'é' : c = 'e'; break;
			case 'á' : c = 'a'; break;
			case 'ů' : c = 'u'; break;
			case 'š' : c = 's'; break;
			case 'č' : c = 'c'; break;
			case 'í' : c = 'i'; break;
			case 'ý' : c = 'y'; break;
			case 'ž' : c = 'z'; break;
			case 'ř' : c = 'r'; break;
			case 'ď' : c = 'd'; break;
			case 'ť' : c = 't'; break;
			case 'ň' : c = 'n'; break;
			case 'ú' : c = 'u'; break;
			case 'ě' : c = 'e'; break;
			case 'ó' : c = 'o'; break;
			case 'Ž' : c = 'Z'; break;
			case 'Š' : c = 'S'; break;
			case 'Á' : c = 'A'; break;
			case 'É' : c = 'E'; break;
			case 'Ě' : c = 'E'; break;
			case 'Í' : c = 'I'; break;
			case 'Ý' : c = 'Y'; break;
			case 'Ó' : c = 'O'; break;
			case 'Ú' : c = 'U'; break;
			case 'Č' : c = 'C'; break;
			case 'Ř' : c = 'R'; break;
			case 'Ď' : c = 'D'; break;
			case 'Ň' : c = 'N'; break;
			case 'Ť' : c = 'T'; break;
			}
			out.append(c);
		} 
		return out.toString();
	}


	/**
	 * Each formatter below sets this calendar's time before reading any field, so no value carries
	 * over from an earlier call.
	 */
	final static Calendar cal = Calendar.getInstance();

	public static String getDateAsString(long t) {
		
		Calendar tmpCal = Calendar.getInstance();   
		int todayYear = tmpCal.get(Calendar.YEAR);
		int todayDay = tmpCal.get(Calendar.DAY_OF_YEAR);
		// Stepping back one day lets Calendar handle month and year rollover, so on the first day
		// of a year "yesterday" falls in the previous year.
		tmpCal.add(Calendar.DATE,-1);
		int yesterdayYear = tmpCal.get(Calendar.YEAR);
		int yesterdayDay = tmpCal.get(Calendar.DAY_OF_YEAR);

		cal.setTime(new Date(t));	
		StringBuffer s = new StringBuffer();

		// podpora pro Dnes a Vcera
		int year, day;
		year = cal.get(Calendar.YEAR);
		day = cal.get(Calendar.DAY_OF_YEAR);

		// Today gives "dnes" and yesterday gives "včera". Any other day gives day.month. with the
		// zero-based month raised by one, and the year is appended only when it differs from the
		// current one.
		if ((year == todayYear) && (day == todayDay))
			s.append("dnes");
		else
			if ((year == yesterdayYear) && (day == yesterdayDay))
				s.append("včera");
			else {
				s.append(cal.get(Calendar.DAY_OF_MONTH));
				s.append('.'); 
				s.append(cal.get(Calendar.MONTH) + 1);
				s.append('.');
				// rok jen pokud neni letosni
				if (year != todayYear)
					s.append(year);
			}
		return s.toString();
	}


	public static StringBuffer getDateAsStringBuffer(long t) {

		StringBuffer s = new StringBuffer();
		cal.setTime(new Date(t));	
		s.append(cal.get(Calendar.DAY_OF_MONTH));
		s.append('.');
		s.append(cal.get(Calendar.MONTH) + 1);
		s.append('.');
		s.append(cal.get(Calendar.YEAR));
		return s;
	}

	/**
	 * Hours are not padded but minutes are, so 9 h 5 min gives "9:05".
	 */
	public static String getTimeAsString(long t) {
		StringBuffer s = new StringBuffer();
		cal.setTime(new Date(t));
		s.append(cal.get(Calendar.HOUR_OF_DAY));
		s.append(':'); 
		
		int min = cal.get(Calendar.MINUTE);
		if (min < 10) s.append('0');
		s.append(min);

		return s.toString();
	}	

	public static String getMiliTimeAsString(long t) {

		cal.setTime(new Date(t));
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		int msec = cal.get(Calendar.MILLISECOND);

		// Every field is zero-padded to a fixed width, for example "09:05:03.007".
		return String.format("%02d:%02d:%02d.%03d", hour,min,sec,msec); 
	}

	public static String getDateTimeAsString(long t) {
		StringBuffer s = new StringBuffer();
		s.append(getDateAsString(t));
		s.append(' ');
		s.append(getTimeAsString(t));
		return s.toString();
	}

	
	// voice recognition
	static boolean voiceRecognizer = false;
	static Activity activity;
	
	public static void initVoiceRecognizer(Activity _activity) {
		// dostupnost rozpoznavani se zjistuje jen dokud neni nalezeno
		activity = _activity;
		// Once a recognizer has been found, the flag stays true and the package query is skipped.
		// While none is found, every call queries again.
		if (!voiceRecognizer) {
			PackageManager pm = _activity.getPackageManager(); 
			List<ResolveInfo> activities = pm.queryIntentActivities( 
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0); 
			voiceRecognizer = activities.size() != 0; 
		}
	}
	

	public static void startVoiceRecognitionActivity (int requestCode) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); 
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,  
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); 
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Rozpoznávání mluveného textu"); 
		// The result goes to onActivityResult of the Activity from the latest initVoiceRecognizer
		// call, tagged with requestCode.
		activity.startActivityForResult(intent,requestCode); 
	}

	
	
	public static String getVoiceRecognitionResult(Intent data) {
		
		// The results extra must be present, otherwise matches is null. The candidates are
		// alternatives of one utterance, so only the first (most likely) one is used.
		ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); 
		String text = "";
		if (matches.size() > 0)
			text = matches.get(0); 

		return text;
	}
	

	// vraci null, pokud text nebyl nalezen
	public static CharSequence findAndMarkText(CharSequence text, String searchText) {
        
		SpannableStringBuilder ssbb = null;
        
		// Pokusi se najit zadany text
		Pattern p = Pattern.compile( searchText,
				Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.LITERAL );
		// LITERAL makes searchText match as plain text, so characters such as '.' or '(' have no
		// regex meaning.
		Matcher m = p.matcher(text);
		
		boolean needCreateSSB = true;

		while (m.find()) {
			// The builder is created lazily on the first match, so null is returned when nothing
			// matches. Each match then gets a green background span over its range.
			if (needCreateSSB) {
				ssbb = new SpannableStringBuilder(text);
				needCreateSSB = false;
			}

			ssbb.setSpan(new BackgroundColorSpan(0xFF008000), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return ssbb;
	}
	
	
}
