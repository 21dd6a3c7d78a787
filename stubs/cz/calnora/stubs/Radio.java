/*
 * Zaskok (stand-in) za radio telefonu: posledni SMS, kterou prevzal SmsManager, "odesle"
 * a vrati aplikaci jeji sentIntent s vysledkem, jak to dela Android.
 */
package cz.calnora.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

public class Radio
{
	/**
	 * @return posledni odeslana SMS (cislo, text)
	 */
	public static ShadowSmsManager.TextSmsParams last()
	{
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/**
	 * @param resultCode Activity.RESULT_OK nebo SmsManager.RESULT_ERROR_*
	 */
	public static void sent(int resultCode)
	{
		Intent intent = shadowOf(last().getSentIntent()).getSavedIntent();
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void sent()
	{
		sent(Activity.RESULT_OK);
	}
}
