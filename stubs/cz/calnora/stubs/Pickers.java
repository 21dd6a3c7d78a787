/*
 * Zaskok (stand-in) za systemove vybery, ktere aplikace spousti pres startActivityForResult:
 * vyber kontaktu (vraci radek content://com.android.contacts/data/&lt;id&gt;), vyber zvuku
 * upozorneni a rozpoznavani reci, ktere lze i "nainstalovat" do spravce balicku.
 */
package cz.calnora.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

public class Pickers
{
	public static void installRecognizer()
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.android.voicesearch";
		info.activityInfo.name = "RecognitionActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	public static Intent contact(long dataId)
	{
		return new Intent().setData(Uri.parse("content://com.android.contacts/data/" + dataId));
	}

	public static Intent ringtone(String uri)
	{
		return new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(uri));
	}

	public static Intent speech(String... texts)
	{
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(texts)));
	}

	/**
	 * Odpovi na posledni vyber, ktery aktivita spustila.
	 * @return zamer, kterym byl vyber spusten
	 */
	public static Intent answer(Activity activity, Intent result)
	{
		Intent started = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}
}
