/*
 * Robolectric tests for the message screen, ListMessages, opened from a freshly launched
 * conversation list. Helpers open a row or a new message, type into whichever editor is visible,
 * and press the matching send button after choosing a spinner position. Sends go either through
 * the stubbed radio, confirmed by Radio.sent(), or through the stubbed HTTP gateway, awaited with
 * waitForReply(). Results are checked in dialogs, the message ListView, Data.listConversations and
 * the SMS provider, and provider writes made on other threads are polled with waitFor.
 */
package cz.calnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import cz.calnora.stubs.Gateway;
import cz.calnora.stubs.PhoneProvider;
import cz.calnora.stubs.Pickers;
import cz.calnora.stubs.Radio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes bitmaps hold real pixels, which readCode compares with getPixel.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest extends Job
{
	/**
	 * The list activity from the last open() call, kept static so the helpers can start from it.
	 */
	static ListConversations conversations;

	/** Otevre konverzaci v danem radku seznamu, -1 ... nova zprava. */
	static ListMessages open(int row) throws Exception
	{
		// Each call launches a new list activity.
		conversations = launch();
		ListView list = (ListView) conversations.findViewById(R.id.ListView_conversations);
		if (row < 0)
			conversations.findViewById(R.id.LinearLayout_newMessage).performClick();
		else
			list.performItemClick(list.getChildAt(row), row, row);
		// Returns the ListMessages that the row click or the new-message button started.
		return next(conversations);
	}

	static EditText editor(ListMessages m)
	{
		// The static minimized flag decides which of the two editors is on screen; the send helper
		// uses the same flag to pick its button.
		return (EditText) m.findViewById(ListMessages.minimized ? R.id.editText_msgMinimized : R.id.editText_msgMaximized);
	}

	/** Napise text a odesle ho pres polozku via. */
	static void send(ListMessages m, int via, String text)
	{
		((Spinner) m.findViewById(R.id.spinner_via)).setSelection(via);
		editor(m).setText(text);
		m.findViewById(ListMessages.minimized ? R.id.button_sendMinimized : R.id.button_sendMaximized).performClick();
	}

	static void back(android.app.Activity a)
	{
		// Only ACTION_DOWN is dispatched; idle() then runs whatever the Back press queued on the
		// main looper.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static ListView messages(ListMessages m)
	{
		return (ListView) m.findViewById(R.id.ListView_messages);
	}

	static String header(ListMessages m)
	{
		return ((TextView) m.findViewById(R.id.TextView_displayName)).getText().toString();
	}

	@Test
	public void chooseRecipient() throws Exception
	{
		ListMessages m = open(-1);
		// A new message with no recipient shows a placeholder header.
		assertEquals("Příjemce", header(m));
		m.findViewById(R.id.LinearLayout_contact).performClick();
		TabActivity tabs = next(m);
		// Robolectric nespousti obsah zalozek: kazda zalozka se spusti jako aktivita ze sveho zameru
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// Arrays are parallel: tag, label and expected contact count for each tab.
		String[] tags = { "tab1", "tab3", "tab4" }, labels = { "Kontakty", "Oblíbené", "Předchozí" };
		int[] counts = { 3, 1, 2 };
		ListContacts contacts = null;
		// The loop runs backwards so that after it contacts holds the activity of the first tab,
		// used below.
		for (int i = 2; i >= 0; i--)
		{
			TabHost.TabSpec tab = shadowOf(host).getSpecByTag(tags[i]);
			assertEquals(labels[i], shadowOf(tab).getIndicatorLabel());
			// Each tab's content intent is built as its own activity, since the tab host does not
			// start them.
			contacts = Robolectric.buildActivity(ListContacts.class, shadowOf(tab).getContentAsIntent()).setup().get();
			assertEquals(counts[i], ((ListView) contacts.findViewById(R.id.listView_contacts)).getCount());
		}
		ListView list = (ListView) contacts.findViewById(R.id.listView_contacts);
		((EditText) contacts.findViewById(R.id.editText_address)).setText("jana");
		// Typing in the address field filters the contact list down to one match.
		assertEquals(1, list.getCount());
		list.performItemClick(list, 0, 0);
		// Picking a contact updates the header and loads that contact's existing conversation of
		// three messages.
		assertEquals("Jana Nováková", header(m));
		assertEquals(3, messages(m).getCount());

		((EditText) contacts.findViewById(R.id.editText_address)).setText("777888999");
		// A number not in the contacts is accepted through the use button, and the header shows
		// the bare number.
		contacts.findViewById(R.id.button_use).performClick();
		assertEquals("777888999", header(m));
		// With no conversation for this number the message list has no adapter at all.
		assertNull(messages(m).getAdapter());
		// prvni zprava novemu prijemci zalozi jeho konverzaci
		send(m, 9, "Ahoj");
		Radio.sent();
		assertEquals(1, messages(m).getCount());
	}

	@Test
	public void sendOverGsm() throws Exception
	{
		ListMessages m = open(0);
		send(m, 9, "Ahoj GSM");
		// Position 9 sends through the radio to the number of the conversation in row 0.
		assertEquals("+420777123456", Radio.last().getDestinationAddress());
		assertEquals("Ahoj GSM", Radio.last().getText());
		// The confirmation dialog, cleared editor, stored sent row (type=2) and list growth from 3
		// to 4 all wait for the simulated sent event.
		Radio.sent();
		assertEquals("Info: SMS byla odeslána.", dialogText());
		assertEquals("", editor(m).getText().toString());
		assertEquals(1, sms("type=2 AND body=?", "Ahoj GSM"));
		assertEquals(4, messages(m).getCount());
		// ostatni konverzace maji tolik zprav, kolik jich drzi poskytovatel
		for (Data.Conversation c : Data.listConversations)
			assertEquals(sms("substr(address, -9)=substr(?, -9)", c.last_message.address), c.msg_count);

		back(m);
		m = open(-1);
		send(m, 9, "Komu?");
		// Sending with no recipient chosen fails with an error dialog instead of reaching the
		// radio.
		assertEquals("Chyba: SMS nelze odeslat!", dialogText());
	}

	@Test
	public void sendThroughGateway() throws Exception
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Oskarek.prefs", 0);
		// Gateway login and password are stored under the keys vus and vpw in the Oskarek.prefs
		// file.
		prefs.edit().putString("vus", "jana").putString("vpw", "heslo").commit();
		ListMessages m = open(0);
		send(m, 3, "Ahoj z webu");
		waitForReply();
		// The reported 11 characters are the length of the message text.
		assertEquals("Info: SMS pro +420777123456 byla odeslána (11 znaků).", dialogText());
		assertEquals(1, sms("type=2 AND body=?", "Ahoj z webu"));
		// ulozeny typ 5 (Vodafone) se pri dalsim otevreni vybere znovu
		back(m);
		// The chosen send position is remembered and preselected when a conversation opens again.
		assertEquals(3, ((Spinner) open(0).findViewById(R.id.spinner_via)).getSelectedItemPosition());
	}

	/**
	 * Precte kod z piktogramu: kazdou cislici porovna s piktogramem brany ze stejnych cislic.
	 */
	static String readCode(Bitmap picture) throws Exception
	{
		// Digit i sits in columns 4i to 4i+2 across rows 0 to 4; for i=1 that is columns 4, 5 and
		// 6.
		String code = "";
		for (int i = 0; i < 4; i++)
			for (char d = '0'; d <= '9'; d++)
			{
				// A reference picture of four equal digits holds digit d in every position, so
				// position i can be compared directly.
				Bitmap digits = Utils.createBitmapByData(Gateway.picture("" + d + d + d + d));
				boolean same = true;
				for (int y = 0; y < 5; y++)
					for (int x = 4 * i; x < 4 * i + 3; x++)
						same &= digits.getPixel(x, y) == picture.getPixel(x, y);
				// A digit is appended for every full match, so a position may add zero or several
				// characters to the code.
				if (same)
					code += d;
			}
		return code;
	}

	/**
	 * Odesle zpravu pres FREE typ: prvni piktogram zavre tlacitkem Zpet, odesle znovu a opise kod.
	 */
	static void sendWithPictureCode(Runnable send) throws Exception
	{
		send.run();
		waitForReply();
		// The first picture dialog is dismissed with Back, and the send is then repeated to get a
		// new picture.
		cancel();
		send.run();
		waitForReply();
		AlertDialog code = dialog();
		assertEquals("Piktogram", shadowOf(code).getTitle());
		assertEquals("Opište kód z obrázku:", ((TextView) code.findViewById(R.id.textResponse)).getText().toString());
		Bitmap picture = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.imageCode)).getDrawable()).getBitmap();
		((EditText) code.findViewById(R.id.editCode)).setText(readCode(picture));
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		waitForReply();
	}

	@Test
	public void sendFreeWithPictureCode() throws Exception
	{
		ListMessages m = open(0);
		sendWithPictureCode(() -> send(m, 4, "Zdarma"));
		assertEquals("Info: SMS pro +420777123456 byla odeslána (6 znaků).", dialogText());
	}

	@Test
	public void smsIdent() throws Exception
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("Oskarek.prefs", 0).edit().putString("frm", "Fantomas").commit();
		ListMessages m = open(0);
		// Position 8 sends a coded request through the radio using the sender name from the frm
		// preference.
		send(m, 8, "Přijď v šest");
		assertEquals("9002020", Radio.last().getDestinationAddress());
		// The forwarded text has its diacritics removed and is prefixed with the code, sender and
		// recipient.
		assertEquals("CODE 55500 Fantomas;+420777123456;Prijd v sest", Radio.last().getText());
	}

	@Test
	public void tooLongSmsIdent() throws Exception
	{
		ListMessages m = open(0);
		String msg = "";
		// The loop stops at 131 characters; adding the eight-character name gives 139.
		while (msg.length() < 139 - 8)
			msg += "a";
		// "CODE 55500 ;+420777123456;" ma 26 znaku, 26 + 139 je o 5 vic nez 160
		send(m, 8, msg + "Fantomas");
		assertEquals("Chyba: SMS je moc dlouhá, zkraťte ji o 5 znaků.", dialogText());
	}

	@Test
	public void composeHelpers() throws Exception
	{
		ListMessages m = open(0);
		EditText edit = editor(m);
		edit.setText("ahoj jak se mas");
		// The character count counts all 15 characters, spaces included.
		assertEquals("15 znaků", ((TextView) m.findViewById(R.id.textView_charsMinimized)).getText().toString());
		edit.setSelection(4);
		m.findViewById(R.id.imageButton_smiles).performClick();
		Dialog smiles = ShadowDialog.getLatestDialog();
		smiles.findViewById(R.id.imageButton_wink).performClick();
		// The emoticon is inserted at the cursor (4), not at the end.
		assertEquals("ahoj;-) jak se mas", edit.getText().toString());
		// The cursor moves past the three inserted characters, from 4 to 7.
		assertEquals(7, edit.getSelectionStart());
		Spanned text = edit.getText();
		// The inserted characters carry an ImageSpan, so the emoticon is shown as a picture.
		assertTrue(text.getSpans(4, 7, ImageSpan.class).length > 0);

		m.findViewById(R.id.imageButton_shrink).performClick();
		// Shrinking drops the spaces and capitalizes each following word, so 18 characters become
		// 15.
		assertEquals("ahoj;-)JakSeMas", edit.getText().toString());
		assertEquals(7, edit.getSelectionStart());
		// The emoticon span and the cursor survive the shrink, since nothing before position 7
		// changed.
		assertTrue(edit.getText().getSpans(4, 7, ImageSpan.class).length > 0);

		m.findViewById(R.id.ImageButton_maximize).performClick();
		EditText big = editor(m);
		assertEquals(View.VISIBLE, m.findViewById(R.id.LinearLayout_sendMaximized).getVisibility());
		// Switching to the large editor carries over both the text and the cursor position.
		assertEquals("ahoj;-)JakSeMas", big.getText().toString());
		assertEquals(7, big.getSelectionStart());
		m.findViewById(R.id.ImageButton_minimize).performClick();
		assertEquals(View.GONE, m.findViewById(R.id.LinearLayout_sendMaximized).getVisibility());

		m.findViewById(R.id.imageButton_clear).performClick();
		assertEquals("", editor(m).getText().toString());
	}

	@Test
	public void voiceInput() throws Exception
	{
		Pickers.installRecognizer();
		ListMessages m = open(0);
		editor(m).setText("Ahoj");
		m.findViewById(R.id.imageButton_voice).performClick();
		Pickers.answer(m, Pickers.speech("přijdu v osm", "přijdu v osm?"));
		// Of the recognizer's candidates only the first is used, added on a new line after the
		// existing text.
		assertEquals("Ahoj\npřijdu v osm", editor(m).getText().toString());
	}

	@Test
	public void voiceWithoutRecognizer() throws Exception
	{
		ListMessages m = open(0);
		m.findViewById(R.id.imageButton_voice).performClick();
		// Without an installed recognizer the voice button shows an error dialog.
		assertTrue(dialogText().startsWith("Chyba: Podpora rozpoznávání mluveného textu nebyla nalezena."));
	}

	@Test
	public void draftToNumberOutsideContacts() throws Exception
	{
		ListMessages m = open(1);
		editor(m).setText("Koncept");
		back(m);
		assertTrue(m.isFinishing());
		// Leaving with unsent text stores it as a draft (type=3) addressed to the number of the
		// conversation in row 1.
		assertEquals(1, sms("type=3 AND address=? AND body=?", "731000999", "Koncept"));
		m = open(1);
		// Reopening shows the stored draft as one of the conversation's three messages.
		assertEquals(3, messages(m).getCount());

		back(m);
		m = open(-1);
		editor(m).setText("Nikomu");
		back(m);
		// Leaving a new message that has no recipient still finishes the activity.
		assertTrue(m.isFinishing());
	}

	@Test
	public void editAndDeleteDrafts() throws Exception
	{
		ListMessages m = open(1);
		ListView list = messages(m);
		// Clicking the draft row loads its text into the editor.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("Kdy přesně?", editor(m).getText().toString());
		editor(m).setText("Kdy přesně přijdete?");
		back(m);
		// The edited draft is saved on another thread after Back, so the test waits for the new
		// body.
		waitFor(() -> sms("body=?", "Kdy přesně přijdete?") == 1);
		assertEquals(1, sms("type=3 AND address=? AND body=?", "731000999", "Kdy přesně přijdete?"));

		m = open(1);
		list = messages(m);
		// Context menu item 1 on the draft row edits it.
		assertEquals("Editovat koncept", longPress(list, 1, 1));
		send(m, 9, "Zítra v deset");
		// After the send the list shows a single row.
		assertEquals(1, messages(m).getCount());
		assertEquals("Odstranit zprávu", longPress(list, 0, 0));
		assertEquals(0, messages(m).getCount());
		// Deleting the last message empties the list at once; the provider delete is awaited
		// separately.
		waitFor(() -> sms("address=?", "731000999") == 0);
		assertEquals(0, sms("address=?", "731000999"));
	}

	/** Vybere prijemce v zalozce Kontakty. */
	static void pick(ListMessages m, int position) throws Exception
	{
		m.findViewById(R.id.LinearLayout_contact).performClick();
		// The contacts tab content intent is built as an activity, as in chooseRecipient, and the
		// given position is clicked in it.
		TabHost host = (TabHost) next(m).findViewById(android.R.id.tabhost);
		ListView list = (ListView) Robolectric.buildActivity(ListContacts.class, shadowOf(shadowOf(host).getSpecByTag("tab1")).getContentAsIntent())
			.setup().get().findViewById(R.id.listView_contacts);
		list.performItemClick(list, position, position);
		idle();
	}

	@Test
	public void firstDraftOnEmptyPhone() throws Exception
	{
		// Deleting every SMS makes the draft below create the first and only conversation.
		RuntimeEnvironment.getApplication().getContentResolver().delete(PhoneProvider.SMS, null, null);
		ListMessages m = open(-1);
		pick(m, 1);
		editor(m).setText("Koncept");
		back(m);
		assertEquals(1, Data.listConversations.size());
		assertEquals("Koncept", Data.listConversations.get(0).last_message.body);
	}

	@Test
	public void markReceivedMessageUnread() throws Exception
	{
		ListMessages m = open(-1);
		pick(m, 2);
		assertEquals("Petr Svoboda", header(m));
		// View type 0 is the received message before marking, and it becomes 1 after the context
		// menu action.
		assertEquals(0, messages(m).getAdapter().getItemViewType(0));
		assertEquals("Označit jako nepřečtenou", longPress(messages(m), 0, 1));
		assertEquals(1, messages(m).getAdapter().getItemViewType(0));
		// Jana Novakova, 731000999 a Petr Svoboda
		int[] unread = { 1, 1, 1 };
		for (int i = 0; i < unread.length; i++)
			assertEquals(unread[i], Data.listConversations.get(i).unread_count);
		waitFor(() -> sms("read=0 AND body=?", "Zítra v 8 u nádraží.") == 1);
		assertEquals(1, sms("read=0 AND body=?", "Zítra v 8 u nádraží."));
	}
}
