/*
 * Robolectric tests for the conversation list, built on Job, so each test starts from reset static
 * fields and the stubbed phone. A test first edits provider rows through the content resolver,
 * then launches ListConversations and acts on its ListView rows. It checks both the row text and
 * the static Data.listConversations. The app writes to the provider on other threads, so in-memory
 * state is asserted at once and provider state only after waitFor has polled sms() counts.
 */
package cz.calnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.calnora.stubs.PhoneProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConversationsTest extends Job
{
	/**
	 * Reads one child TextView of a list row as a plain String; the row must contain a TextView
	 * under that id or the cast fails.
	 */
	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsConversations() throws Exception
	{
		// kontakt bez jmena se zobrazi svym cislem
		ContentValues values = new ContentValues();
		values.putNull("display_name");
		// Clearing the contact's display name for this number makes row 2 below fall back to
		// showing the number itself.
		RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse("content://contacts/phones"), values, "number=?", new String[] { "603111222" });
		// The activity is built before idle() runs queued main-looper work, so the row count is
		// only checked after idle().
		ListConversations activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.ListView_conversations);
		idle();
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Jana Nováková", text(row, R.id.textView_contact));
		// Row 0 aggregates three messages, one of them unread; the unread badge is a separate
		// TextView from the total count.
		assertEquals("3", text(row, R.id.textView_count));
		assertEquals("1", text(row, R.id.textView_unread));
		assertEquals("Přijdeš večer?", text(row, R.id.textView_snippet));
		// Only the prefix is fixed, because the rest of the date text depends on the clock.
		assertTrue(text(row, R.id.textView_date).startsWith("dnes "));
		// The newest message's contact carries its own photo object, not the shared default
		// placeholder.
		assertNotSame(Data.getInstance().photoDefault, Data.listConversations.get(0).last_message.contact.photo);
		// cislo, ktere neni v kontaktech, a dve podoby jednoho cisla v jedne konverzaci
		assertEquals("731000999", text(list.getChildAt(1), R.id.textView_contact));
		// A conversation with no unread messages hides its unread badge entirely (GONE) rather
		// than showing zero.
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.textView_unread).getVisibility());
		// Two messages stored under the same number written two ways are counted as one
		// conversation of 2.
		assertEquals("2", text(list.getChildAt(2), R.id.textView_count));
		assertEquals("603111222", text(list.getChildAt(2), R.id.textView_contact));
		Spanned snippet = (Spanned) ((TextView) list.getChildAt(2).findViewById(R.id.textView_snippet)).getText();
		// Exactly one ImageSpan in the snippet, so the list renders part of the preview text as an
		// image.
		assertEquals(1, snippet.getSpans(0, snippet.length(), ImageSpan.class).length);
	}

	/**
	 * Petr Svoboda ma SMS z +420603111222 i na 603111222: prijata je v poskytovateli neprectena.
	 */
	static ListConversations petrUnread() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("read", 0);
		// Only the row whose address carries the +420 prefix is updated, leaving the other form of
		// the same number untouched.
		RuntimeEnvironment.getApplication().getContentResolver().update(PhoneProvider.SMS, values, "address=?", new String[] { "+420603111222" });
		return launch();
	}

	@Test
	public void openConversationMarksItRead() throws Exception
	{
		ListConversations activity = petrUnread();
		ListView list = (ListView) activity.findViewById(R.id.ListView_conversations);
		// Row 2 is the conversation set up by petrUnread; position and id are both passed as 2.
		list.performItemClick(list.getChildAt(2), 2, 2);
		ListMessages messages = next(activity);
		ListView rows = (ListView) messages.findViewById(R.id.ListView_messages);
		// prijata neprectena, odeslana
		assertEquals(1, rows.getAdapter().getItemViewType(0));
		assertEquals(2, rows.getAdapter().getItemViewType(1));
		assertEquals("Petr Svoboda", ((TextView) messages.findViewById(R.id.TextView_displayName)).getText().toString());
		// The in-memory unread count drops to 0 as soon as the conversation opens.
		assertEquals(0, Data.listConversations.get(2).unread_count);
		// The provider still holds the unread row at this point, because the write to it runs on
		// another thread.
		assertEquals(1, sms("read=0 AND substr(address, -9)=?", "603111222"));
		// The match uses the last nine digits, so it covers both the prefixed and the bare form of
		// the number.
		waitFor(() -> sms("read=0 AND substr(address, -9)=?", "603111222") == 0);
		assertEquals(0, sms("read=0 AND substr(address, -9)=?", "603111222"));
	}

	@Test
	public void deleteConversation() throws Exception
	{
		ListView list = (ListView) petrUnread().findViewById(R.id.ListView_conversations);
		// Context menu item 0 on row 2 is the delete action; its label includes the contact name.
		assertEquals("Odstranit konverzaci Petr Svoboda", longPress(list, 2, 0));
		// The row disappears from the adapter immediately, before the provider delete has
		// finished.
		assertEquals(2, list.getAdapter().getCount());
		waitFor(() -> sms("substr(address, -9)=?", "603111222") == 0);
		assertEquals(0, sms("substr(address, -9)=?", "603111222"));
	}

	/**
	 * Prijata SMS z +420603111222 je v jinem vlakne nez odeslana na 603111222: otevreni i smazani
	 * konverzace plati pro obe vlakna i po novem sestaveni seznamu konverzaci.
	 */
	@Test
	public void conversationOverTwoThreads() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put("thread_id", 99);
		// Moving the prefixed-address SMS to thread 99 splits the conversation across two provider
		// threads while the list still groups it as one row.
		RuntimeEnvironment.getApplication().getContentResolver().update(PhoneProvider.SMS, values, "address=?", new String[] { "+420603111222" });
		ListConversations activity = petrUnread();
		ListView list = (ListView) activity.findViewById(R.id.ListView_conversations);
		list.performItemClick(list.getChildAt(2), 2, 2);
		MessagesTest.back(next(activity));
		// Rebuilding the list from the provider proves the read flag was written to both threads,
		// not just kept in memory.
		Data.getInstance().getConversations();
		assertEquals(0, Data.listConversations.get(2).unread_count);
		longPress(list, 2, 0);
		Data.getInstance().getConversations();
		// After the delete and a rebuild only two conversations remain, so messages in both
		// threads were removed.
		assertEquals(2, Data.listConversations.size());
	}

	/**
	 * Hledani z menu nad danou aktivitou.
	 * @return seznam nalezenych zprav nebo null, kdyz se zadny neotevrel
	 */
	static ListLinear search(android.app.Activity activity, String text) throws Exception
	{
		// Opens the search dialog through the options menu, then the text is typed into its
		// EditText and confirmed.
		shadowOf(activity).clickMenuItem(R.id.search);
		((EditText) dialog().findViewById(R.id.editSearch)).setText(text);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A search that starts no activity yields null; otherwise the started ListLinear is built
		// and returned.
		return (shadowOf(activity).peekNextStartedActivity() == null) ? null : (ListLinear) next(activity);
	}

	@Test
	public void searchAllMessagesAndOneConversation() throws Exception
	{
		ListConversations activity = launch();
		// Matching ignores case: "VEčer" finds the message containing "večer", and the hit is
		// marked with a BackgroundColorSpan.
		search(activity, "VEčer");
		assertEquals(1, ListLinear.adapter.getCount());
		Spanned found = (Spanned) ListLinear.adapter.getItem(0).display_body_searched;
		BackgroundColorSpan[] marks = found.getSpans(0, found.length(), BackgroundColorSpan.class);
		assertEquals("večer", found.subSequence(found.getSpanStart(marks[0]), found.getSpanEnd(marks[0])).toString());
		// The same query text can hit more than one message when searching all conversations.
		assertEquals(2, search(activity, ";-)").list.getAdapter().getCount());

		ListView list = (ListView) activity.findViewById(R.id.ListView_conversations);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ListMessages messages = next(activity);
		// Inside a single conversation the search is limited to its messages, so a word found only
		// elsewhere opens nothing.
		assertNull(search(messages, "zásilka"));
		assertEquals(1, search(messages, "ahoj").list.getAdapter().getCount());
	}

	@Test
	public void about() throws Exception
	{
		ListConversations activity = launch();
		// O aplikaci az po zavreni konverzace
		ListView list = (ListView) activity.findViewById(R.id.ListView_conversations);
		// The conversation is opened and closed first, so the About dialog is shown from the list
		// activity after returning.
		list.performItemClick(list.getChildAt(0), 0, 0);
		MessagesTest.back(next(activity));
		shadowOf(activity).clickMenuItem(R.id.about);
		// The dialog's base context must be the list activity itself, not the conversation
		// activity that has just finished.
		assertSame(activity, ((ContextWrapper) dialog().getContext()).getBaseContext());
		TextView about = (TextView) dialog().findViewById(R.id.about);
		assertTrue(about.getText().toString().contains("Verze: 3.00.00 ALPHA3 PLUS\n\nCopyright © 2005-2011"));
	}

	@Test
	public void incomingSmsNotifies() throws Exception
	{
		ListConversations activity = launch();
		ContentValues values = new ContentValues();
		values.put("address", "+420777123456");
		values.put("body", "Jsi tam?");
		// hodiny Robolectricu stoji: 3 s cekani na oznaceni nove zpravy uplynou hned
		SmsContentObserver.condition.open();
		// Inserting into the inbox URI fires the SMS content observer, which rebuilds the list and
		// updates the notification.
		activity.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
		idle();
		ListView list = (ListView) activity.findViewById(R.id.ListView_conversations);
		assertEquals("Jsi tam?", text(list.getChildAt(0), R.id.textView_snippet));
		// The sender's conversation moves to row 0 with the new text as snippet, and its unread
		// count goes from 1 to 2.
		assertEquals("2", text(list.getChildAt(0), R.id.textView_unread));

		Notification n = notification();
		assertEquals("Zprávy", shadowOf(n).getContentTitle());
		// The count 3 is the total of unread messages over all conversations, not only the
		// sender's.
		assertEquals("3 nové zprávy.", shadowOf(n).getContentText());
		assertEquals(3, n.number);
		// With sound requested, setNotification sets DEFAULT_SOUND only when notifySound is on and
		// notifySoundUri is empty, and DEFAULT_VIBRATE when notifyVibra is on.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(Store.notifyLEDColor, n.ledARGB);
		// Tapping the notification targets the conversation list activity.
		assertEquals(ListConversations.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// otevreni konverzace obnovi upozorneni bez zvuku a vibraci, LED zustava
		list.performItemClick(list.getChildAt(0), 0, 0);
		next(activity);
		// Opening the conversation marks its two messages read, so the count falls from 3 to 1;
		// the update arrives asynchronously.
		waitFor(() -> notification().number == 1);
		assertEquals(0, notification().defaults);
		// The update passes sound=false, so defaults are 0, yet setLights still runs because
		// notifyLED is checked independently.
		assertEquals(Store.notifyLEDColor, notification().ledARGB);
	}

	static Notification notification()
	{
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 is the same id under which NotifyingService posts its single notification.
		return shadowOf(manager).getNotification(1);
	}
}
