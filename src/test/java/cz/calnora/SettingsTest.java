/*
 * Tests the Settings screen against the shared preferences file. Values committed to the
 * preferences before the screen opens must appear in its fields, checkboxes, spinner and LED
 * labels. Leaving the screen with back must write the edited values into the same preferences,
 * where the test reads them. LED values that are not among the slider's entries end on the last
 * entry and are saved that way. The signature bitmask sgi is shown as one checkbox per bit and
 * rebuilt from them on save.
 */
package cz.calnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cz.calnora.stubs.Pickers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends Job
{
	static SharedPreferences prefs()
	{
		// RulesTest loads the store from this same file, so values committed here are what the app
		// reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Oskarek.prefs", 0);
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static CheckBox box(Activity a, int id)
	{
		return (CheckBox) a.findViewById(id);
	}

	static Settings open() throws Exception
	{
		ListConversations activity = launch();
		shadowOf(activity).clickMenuItem(R.id.settings);
		// The settings menu item starts Settings, and next returns that started activity.
		return next(activity);
	}

	@Test
	public void savedSettingsShowAndBackSavesThem() throws Exception
	{
		prefs().edit().putString("src", "777111222").putBoolean("saveSent", false).putInt("sgi", 0x24).putString("tus", "petr")
			.putInt("tcf", 2).putBoolean("odc", true).putBoolean("notifyVibra", false)
			.putInt("notifyLEDColor", Color.GREEN).putInt("notifyLEDOn", 500).putInt("notifyLEDOff", 2000).commit();
		Settings s = open();
		assertEquals("777111222", text(s, R.id.src));
		assertEquals("petr", text(s, R.id.tus));
		assertFalse(box(s, R.id.saveSent).isChecked());
		assertTrue(box(s, R.id.odc).isChecked());
		assertFalse(box(s, R.id.checkBox_vibra).isChecked());
		// checkBox_notify was not stored, so it shows its default, checked.
		assertTrue(box(s, R.id.checkBox_notify).isChecked());
		assertEquals(2, ((Spinner) s.findViewById(R.id.tcf)).getSelectedItemPosition());
		assertEquals("Barva: zelená", text(s, R.id.textView_ledColor));
		assertEquals("Doba bliknutí: 500ms", text(s, R.id.textView_ledOn));
		assertEquals("Prodleva :2s", text(s, R.id.textView_ledOff));
		assertEquals("Zvuk: výchozí", text(s, R.id.button_sound));

		((EditText) s.findViewById(R.id.src)).setText("602000111");
		((SeekBar) s.findViewById(R.id.seekBar_ledColor)).setProgress(0);
		assertEquals("Barva: červená", text(s, R.id.textView_ledColor));
		s.findViewById(R.id.button_sound).performClick();
		// Pickers.answer feeds a chosen ringtone URI back as the picker's result and returns the
		// intent the screen started.
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER,
			Pickers.answer(s, Pickers.ringtone("content://media/internal/audio/media/7")).getAction());
		MessagesTest.back(s);
		assertEquals("602000111", prefs().getString("src", ""));
		assertEquals(Color.RED, prefs().getInt("notifyLEDColor", 0));
		// The off time was not edited and is still saved unchanged.
		assertEquals(2000, prefs().getInt("notifyLEDOff", 0));
		assertEquals("content://media/internal/audio/media/7", prefs().getString("notifySoundUri", ""));
		assertFalse(prefs().getBoolean("saveSent", true));
	}

	@Test
	public void signatureBits() throws Exception
	{
		prefs().edit().putInt("sgi", 0x24).commit();
		Settings s = open();
		int[] boxes = { R.id.sgi_ss, R.id.sgi_tm, R.id.sgi_tmfree, R.id.sgi_vf, R.id.sgi_vffree, R.id.sgi_o2, R.id.sgi_o2free };
		int[] bits = { 0x02, 0x04, 0x08, 0x20, 0x40, 0x80, 0x100 };
		for (int i = 0; i < boxes.length; i++)
			assertEquals((0x24 & bits[i]) != 0, box(s, boxes[i]).isChecked());
		box(s, R.id.sgi_vf).setChecked(false);
		box(s, R.id.sgi_o2free).setChecked(true);
		box(s, R.id.sgi_ss).setChecked(true);
		MessagesTest.back(s);
		// 0x24 without 0x20, plus 0x100 and 0x02, gives 0x04 + 0x100 + 0x02 = 0x106.
		assertEquals(0x106, prefs().getInt("sgi", 0));
	}

	@Test
	public void ledValuesOutsideTheTables() throws Exception
	{
		// barva ani doby mimo tabulky: posuvnik skonci na posledni polozce a ta se ulozi
		prefs().edit().putInt("notifyLEDColor", 0xFF123456).putInt("notifyLEDOn", 35).putInt("notifyLEDOff", 1).commit();
		Settings s = open();
		assertEquals("Barva: bílá", text(s, R.id.textView_ledColor));
		assertEquals("Doba bliknutí: 10s", text(s, R.id.textView_ledOn));
		assertEquals("Prodleva :1ms", text(s, R.id.textView_ledOff));
		MessagesTest.back(s);
		assertEquals(Color.WHITE, prefs().getInt("notifyLEDColor", 0));
		// An on time of 35 ms is not a slider entry, so the slider ends on its last entry, 10 s,
		// and 10000 is saved.
		assertEquals(10000, prefs().getInt("notifyLEDOn", 0));
		assertEquals(1, prefs().getInt("notifyLEDOff", 0));
	}
}
