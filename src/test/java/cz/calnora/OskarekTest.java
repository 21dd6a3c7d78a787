/*
 * Robolectric tests for the Oskarek compose screen, started from a view intent with an sms: URI.
 * Preferences in Oskarek.prefs, set before open(), choose the sender, signature and send type that
 * the screen starts with. Helpers type text, fire a key release and press send at a chosen spinner
 * position. Sends reach either the stubbed radio or the stubbed gateway, and the results are
 * checked in dialogs, the window title and the SMS provider.
 */
package cz.calnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.calnora.stubs.Pickers;
import cz.calnora.stubs.Radio;
import cz.calnora.stubs.Start;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics is needed because the picture-code step reads real bitmap pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OskarekTest extends Job
{
	static Oskarek open() throws Exception
	{
		// The recipient comes from the sms: URI of the view intent.
		Oskarek o = (Oskarek) Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+420777123456")));
		// Window focus is signalled by hand because the test gives the window no focus.
		o.onWindowFocusChanged(true);
		return o;
	}

	static EditText edit(Oskarek o, int id)
	{
		return (EditText) o.findViewById(id);
	}

	/** Napise zpravu tak, jako by ji uzivatel psal na klavesnici. */
	static void type(Oskarek o, String text)
	{
		edit(o, R.id.msg).setText(text);
		// A SHIFT key release is sent after setText so that the screen's key handling runs, as it
		// would for real typing.
		edit(o, R.id.msg).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
	}

	static void send(Oskarek o, int via, String text)
	{
		((Spinner) o.findViewById(R.id.via)).setSelection(via);
		type(o, text);
		o.findViewById(R.id.send).performClick();
	}

	@Test
	public void composeFromSmsLink() throws Exception
	{
		// src fixes the sender number, and typ 5 selects spinner position 3 below.
		SettingsTest.prefs().edit().putString("src", "602000111").putInt("sgi", 4).putString("sgt", "Petr").putInt("typ", 5).commit();
		Oskarek o = open();
		// Stored type 5 maps to spinner position 3.
		assertEquals(3, ((Spinner) o.findViewById(R.id.via)).getSelectedItemPosition());
		assertEquals("+420777123456", edit(o, R.id.dst).getText().toString());
		assertEquals("Pro: Jana Nováková", SettingsTest.text(o, R.id.textDst));
		assertEquals("602000111", edit(o, R.id.src).getText().toString());
		// The sender field stays disabled until a type that needs a sender name is chosen.
		assertFalse(edit(o, R.id.src).isEnabled());
		Utils.sleep(2100); // cena se ukaze az 2 s po startu
		((Spinner) o.findViewById(R.id.via)).setSelection(8);
		idle();
		// Position 8 switches the sender field to an editable name.
		assertEquals("Fantomas", edit(o, R.id.src).getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("cena SMS je 20Kč vč. DPH"));
		assertTrue(edit(o, R.id.src).isEnabled());

		type(o, "ahoj jak se mas");
		// The title counts the 15 characters of text and adds the 4 characters of the signature
		// set in sgt.
		assertEquals("Oskarek - 15 znaků + 4 podpis", o.getTitle().toString());
		o.findViewById(R.id.buttonShrink).performClick();
		// Shrinking drops the spaces and capitalizes each following word, 15 down to 12
		// characters.
		assertEquals("ahojJakSeMas", edit(o, R.id.msg).getText().toString());
		assertEquals("Oskarek - 12 znaků + 4 podpis", o.getTitle().toString());
		o.findViewById(R.id.buttonClr).performClick();
		assertEquals("", edit(o, R.id.msg).getText().toString());
		o.findViewById(R.id.buttonClr).performClick();
		// A second press of the clear button on the empty field brings back the text that was
		// cleared.
		assertEquals("ahojJakSeMas", edit(o, R.id.msg).getText().toString());
	}

	@Test
	public void sendThroughGateway() throws Exception
	{
		Oskarek o = open();
		send(o, 1, "Ahoj z webu");
		waitForReply();
		assertEquals("Info: SMS pro +420777123456 byla odeslána (11 znaků).", dialogText());
		// The address is stored exactly as it came in the sms: URI.
		assertEquals(1, sms("type=2 AND address=? AND body=?", "+420777123456", "Ahoj z webu"));
		cancel();
		// Position 2 asks for a picture code, which the shared helper solves.
		MessagesTest.sendWithPictureCode(() -> send(o, 2, "Zdarma"));
		assertEquals("Info: SMS pro +420777123456 byla odeslána (6 znaků).", dialogText());
		cancel();

		ConnectivityManager network = (ConnectivityManager) o.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : network.getAllNetworkInfo())
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		o.findViewById(R.id.send).performClick();
		assertEquals("Chyba: Není připojení k Internetu!", dialogText());
	}

	@Test
	public void sendSmsIdent() throws Exception
	{
		Oskarek o = open();
		send(o, 8, "Přijď v šest");
		assertEquals("9002020", Radio.last().getDestinationAddress());
		assertEquals("CODE 55500 Fantomas;+420777123456;Prijd v sest", Radio.last().getText());
		Radio.sent();
		assertEquals("Info: SMS byla odeslána.", dialogText());
		// The provider stores the original text with diacritics, not the stripped text that was
		// sent.
		assertEquals(1, sms("type=2 AND address=? AND body=?", "+420777123456", "Přijď v šest"));
		ok();

		String msg = "";
		// The loop builds 144 characters.
		while (msg.length() < 144)
			msg += "a";
		// "CODE 55500 Fantomas;+420777123456;" ma 34 znaku, 34 + 144 je o 18 vic nez 160
		send(o, 8, msg);
		assertEquals("Chyba: SMS je moc dlouhá, zkraťte ji o 18 znaků.", dialogText());
	}

	@Test
	public void savedPlainSmsType() throws Exception
	{
		// Stored type 21 maps to position 9, which sends a plain SMS through the radio.
		SettingsTest.prefs().edit().putInt("typ", 21).commit();
		Oskarek o = open();
		assertEquals(9, ((Spinner) o.findViewById(R.id.via)).getSelectedItemPosition());
		send(o, 9, "Obyčejná SMS");
		assertEquals("+420777123456", Radio.last().getDestinationAddress());
		assertEquals("Obyčejná SMS", Radio.last().getText());
	}

	@Test
	public void contactPickerAndRecentRecipients() throws Exception
	{
		Oskarek o = open();
		o.findViewById(R.id.dir).performClick();
		Pickers.answer(o, Pickers.contact(2));
		// Picker answer 2 fills the recipient number and its name.
		assertEquals("603111222", edit(o, R.id.dst).getText().toString());
		assertEquals("Pro: Petr Svoboda", SettingsTest.text(o, R.id.textDst));
		send(o, 9, "Ahoj");
		edit(o, R.id.dst).setText("731000999");
		send(o, 9, "Ahoj");
		// prazdny prijemce se mezi posledni cisla neulozi
		edit(o, R.id.dst).setText("");
		o.findViewById(R.id.send).performClick();
		// An empty recipient stops the send with an error dialog.
		assertEquals("Chyba: SMS nelze odeslat!", dialogText());

		// novy start nacte posledni prijemce z Oskarek.prefs
		o = open();
		o.findViewById(R.id.quick).performClick();
		ListView recent = (ListView) dialog().findViewById(R.id.listDests);
		assertEquals(2, recent.getCount());
		// The list is newest first: position 0 is the last number sent to, position 1 the picked
		// contact.
		assertEquals("Petr Svoboda", ((java.util.Map<?, ?>) recent.getItemAtPosition(1)).get("NAME"));
		recent.performItemClick(null, 0, 0);
		assertEquals("731000999", edit(o, R.id.dst).getText().toString());
		// A number with no matching contact leaves the label without a name.
		assertEquals("Pro:", SettingsTest.text(o, R.id.textDst));
	}

	@Test
	public void setupAndAboutDialogs() throws Exception
	{
		// The sgi preference is a bit mask; 0x80 ticks the sgi_o2 box only.
		SettingsTest.prefs().edit().putString("src", "602000111").putInt("sgi", 0x80).commit();
		Oskarek o = open();
		shadowOf(o).clickMenuItem(R.id.settings);
		AlertDialog setup = dialog();
		assertEquals("Nastavení", shadowOf(setup).getTitle());
		assertEquals("602000111", ((EditText) setup.findViewById(R.id.src)).getText().toString());
		assertTrue(((CheckBox) setup.findViewById(R.id.sgi_o2)).isChecked());
		assertFalse(((CheckBox) setup.findViewById(R.id.sgi_vf)).isChecked());
		((EditText) setup.findViewById(R.id.src)).setText("602555444");
		((CheckBox) setup.findViewById(R.id.sgi_vf)).setChecked(true);
		setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("602555444", edit(o, R.id.src).getText().toString());
		// Ticking sgi_vf adds bit 0x20, so the saved mask becomes 0x80 | 0x20 = 0xA0.
		assertEquals(0xA0, SettingsTest.prefs().getInt("sgi", 0));

		shadowOf(o).clickMenuItem(R.id.about);
		String about = ((TextView) dialog().findViewById(R.id.about)).getText().toString();
		assertTrue(about.contains("Verze: 2.02.00 FREE"));
	}

	@Test
	public void voiceInput() throws Exception
	{
		Pickers.installRecognizer();
		Oskarek o = open();
		type(o, "Ahoj");
		o.findViewById(R.id.buttonVoice).performClick();
		Pickers.answer(o, Pickers.speech("jak se máš", "jak se máte"));
		// Only the first recognizer candidate is added, on a new line after the typed text.
		assertEquals("Ahoj\njak se máš", edit(o, R.id.msg).getText().toString());
	}
}
