package cz.calnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class ConversationsTest extends Job
{
	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsConversations() throws Exception
	{
		ListConversations activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.ListView_conversations);
		idle();
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Jana Nováková", text(row, R.id.textView_contact));
		assertEquals("3", text(row, R.id.textView_count));
		assertEquals("1", text(row, R.id.textView_unread));
		assertEquals("Přijdeš večer?", text(row, R.id.textView_snippet));
		assertTrue(text(row, R.id.textView_date).startsWith("dnes "));
		assertNotSame(Data.getInstance().photoDefault, Data.listConversations.get(0).last_message.contact.photo);
		// cislo, ktere neni v kontaktech, a dve podoby jednoho cisla v jedne konverzaci
		assertEquals("731000999", text(list.getChildAt(1), R.id.textView_contact));
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.textView_unread).getVisibility());
		assertEquals("2", text(list.getChildAt(2), R.id.textView_count));
		Spanned snippet = (Spanned) ((TextView) list.getChildAt(2).findViewById(R.id.textView_snippet)).getText();
		assertEquals(1, snippet.getSpans(0, snippet.length(), ImageSpan.class).length);
	}

	@Test
	public void openConversationMarksItRead() throws Exception
	{
		ListConversations activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.ListView_conversations);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ListMessages messages = next(activity);
		ListView rows = (ListView) messages.findViewById(R.id.ListView_messages);
		// prijata prectena, odeslana, prijata neprectena
		assertEquals(0, rows.getAdapter().getItemViewType(0));
		assertEquals(2, rows.getAdapter().getItemViewType(1));
		assertEquals(1, rows.getAdapter().getItemViewType(2));
		assertEquals("Jana Nováková", ((TextView) messages.findViewById(R.id.TextView_displayName)).getText().toString());
		assertEquals(0, Data.listConversations.get(0).unread_count);
		assertEquals(1, sms("read=0 AND address=?", "+420777123456"));
		waitFor(() -> sms("read=0 AND address=?", "+420777123456") == 0);
		assertEquals(0, sms("read=0 AND address=?", "+420777123456"));
	}

	@Test
	public void deleteConversation() throws Exception
	{
		ListConversations activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.ListView_conversations);
		assertEquals("Odstranit konverzaci Jana Nováková", longPress(list, 0, 0));
		assertEquals(2, list.getAdapter().getCount());
		waitFor(() -> sms("address=?", "+420777123456") == 0);
		assertEquals(0, sms("address=?", "+420777123456"));
	}
}
