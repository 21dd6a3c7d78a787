/*
 * Tests a range of app helpers against the Job base, which launches the app and drives dialogs.
 * The helpers cover the recent-number list and text shrinking, Czech counters and dates, contact
 * lookup and notification texts, gateway form pairs, gateway and radio results, smileys and the
 * log buffer. Several tests replace the handler of one path on the shared Gateway.server and then
 * check the dialog the app shows for each reply. Store fields are static and the tests set them
 * directly, so a test relies on the values it assigns itself. restoreGateway runs after each test
 * and reinstalls fresh Gateway handlers, so a replaced handler does not reach the next test.
 */
package cz.calnora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.sun.net.httpserver.HttpHandler;

import cz.calnora.stubs.Gateway;
import cz.calnora.stubs.Radio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntConsumer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RulesTest extends Job
{
	@Test
	public void lastNumbers()
	{
		Store.load(SettingsTest.prefs());
		// A freshly loaded store starts with an empty list of last numbers.
		assertEquals(0, Store.getLastNumbers().length);
		for (String number : new String[] { "a", "b", "c", "d" })
			Store.addLastNumber(number);
		// The newest number comes first.
		assertArrayEquals(new String[] { "d", "c", "b", "a" }, Store.getLastNumbers());
		Store.addLastNumber("b");
		// Adding a number that is already listed moves it to the front and does not duplicate it.
		assertArrayEquals(new String[] { "b", "d", "c", "a" }, Store.getLastNumbers());
		Store.addLastNumber("x");
		// The list holds four entries, so adding x drops the oldest, a.
		assertArrayEquals(new String[] { "x", "b", "d", "c" }, Store.getLastNumbers());
	}

	@Test
	public void shrink()
	{
		// As the asserts show, the letter after a space takes the case opposite to the letter
		// before it. So jak becomes Jak but ABC def keeps d lowercase, and ŽÁ ŘÍ gives ř.
		assertEquals("ahojJakSeMas", Utils.shrink("ahoj jak se mas"));
		assertEquals("ABCdef", Utils.shrink("ABC def"));
		assertEquals("aB", Utils.shrink("a  b"));
		// A leading space capitalises the first letter, as if it followed a lowercase one, and the
		// trailing space is simply dropped.
		assertEquals("Ahoj", Utils.shrink(" ahoj "));
		assertEquals("ahojČau", Utils.shrink("ahoj čau"));
		assertEquals("ŽÁřÍ", Utils.shrink("ŽÁ ŘÍ"));

		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.setText("a b c d");
		edit.setSelection(3);
		// The EditText variant rewrites the text in place.
		Utils.shrink(edit);
		assertEquals("aBcD", edit.getText().toString());
		// The cursor at 3 sits after "a b", and one space before it is removed, so it ends at 2.
		assertEquals(2, edit.getSelectionStart());
	}

	@Test
	public void smsIdentText()
	{
		// Ú loses its accent but Ů is left unchanged, so only some accented letters are mapped.
		assertEquals("Prilis zlutoucky kun upel dabelske ody ZSCRDTNAEEIYOU Ů",
			Utils.removeDiacritics("Příliš žluťoučký kůň úpěl ďábelské ódy ŽŠČŘĎŤŇÁÉĚÍÝÓÚ Ů"));
		Store.dst = "777123456";
		Store.msg = "Čau, přijď";
		// Both the name and the message lose their diacritics and are joined with the destination
		// by semicolons.
		assertEquals("CODE 55500 Jan Novy;777123456;Cau, prijd", Store.createSmsIdData("Jan Nový"));
	}

	@Test
	public void countersAndDates()
	{
		// Czech plurals: 1 gives znak, 2 to 4 give znaky, and 0 or 5 and more give znaků.
		assertEquals("0 znaků", Utils.getCounterAsText(0));
		assertEquals("1 znak", Utils.getCounterAsText(1));
		assertEquals("4 znaky", Utils.getCounterAsText(4));
		assertEquals("5 znaků", Utils.getCounterAsText(5));

		long now = System.currentTimeMillis();
		assertEquals("dnes", Utils.getDateAsString(now));
		assertEquals("včera", Utils.getDateAsString(now - 24 * 3600 * 1000L));
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 5);
		// Setting the month six away within the same year gives a date that is neither today nor
		// yesterday, so only day and month are printed.
		c.set(Calendar.MONTH, (c.get(Calendar.MONTH) + 6) % 12);
		assertEquals("5." + (c.get(Calendar.MONTH) + 1) + ".", Utils.getDateAsString(c.getTimeInMillis()));
		c.add(Calendar.YEAR, -1);
		// A date in another year also gets the year appended.
		assertEquals("5." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR), Utils.getDateAsString(c.getTimeInMillis()));
		// Minutes are zero-padded but the hour is not.
		assertEquals("9:05", Utils.getTimeAsString(new Calendar.Builder().setTimeOfDay(9, 5, 0).build().getTimeInMillis()));
	}

	@Test
	public void filterContactsAndNamesByNumber() throws Exception
	{
		ListConversations activity = launch();
		List<Data.Contact> out = new ArrayList<Data.Contact>();
		// The same out list is passed to every call and the sizes do not add up, so each call
		// starts from an empty result. An empty filter gives all three fixture contacts.
		assertEquals(1, Data.getInstance().filterContacts(Data.listContacts, out, "nov").size());
		assertEquals("Eva Dvořáková", Data.getInstance().filterContacts(Data.listContacts, out, "606").get(0).display_name);
		assertEquals(3, Data.getInstance().filterContacts(Data.listContacts, out, "").size());
		assertEquals(0, Data.getInstance().filterContacts(Data.listContacts, out, "x").size());

		assertEquals("Petr Svoboda", Data.getInstance().getNameByNumber("+420603111222"));
		// A number with no matching contact comes back as the number itself.
		assertEquals("731000999", Data.getInstance().getNameByNumber("731000999"));
		ContactAccessor contacts = ContactAccessor.getInstance();
		assertEquals("Jana Nováková", contacts.getContactNameByPhone("777123456", activity));
		assertEquals("Jana Nováková", contacts.getContactNameByPhone("+420777123456", activity));
		// The lookup matches the number with or without +420, but a leading 0 finds nothing.
		assertNull(contacts.getContactNameByPhone("0777123456", activity));
	}

	@Test
	public void notificationTexts() throws Exception
	{
		launch();
		Data.Conversation jana = Data.listConversations.get(0), other = Data.listConversations.get(1);
		// One unread message shows its text under the contact name. More unread in one
		// conversation show a Czech count (2 to 4 nové zprávy, 5 and more nových zpráv). Unread in
		// two conversations switch the title to Zprávy.
		int[][] counts = { { 1, 0 }, { 3, 0 }, { 5, 0 }, { 1, 4 }, { 1, 1 } };
		String[] titles = { "Jana Nováková", "Jana Nováková", "Jana Nováková", "Zprávy", "Zprávy" };
		String[] texts = { "Přijdeš večer?", "3 nové zprávy.", "5 nových zpráv.", "5 nových zpráv.", "2 nové zprávy." };
		for (int i = 0; i < counts.length; i++)
		{
			jana.unread_count = counts[i][0];
			other.unread_count = counts[i][1];
			Data.getInstance().updateNotifyInfo();
			// The unread total is the sum over both conversations, for example 1 + 4 = 5.
			assertEquals(counts[i][0] + counts[i][1], Data.unread);
			assertEquals(titles[i], Data.contentTitle);
			assertEquals(texts[i], Data.contentText);
		}
	}

	@Test
	public void notificationFollowsSettings() throws Exception
	{
		launch();
		NotifyingService service = NotifyingService.getInstance();
		Store.notifySoundUri = "content://media/internal/audio/media/7";
		Store.notifyLED = false;
		// With the last argument true the notification carries the stored sound URI and the
		// vibrate default. ledARGB stays 0 because notifyLED is off.
		service.setNotification(2, "SMS", "Jana", "2 nové zprávy.", 1000, true);
		Notification n = ConversationsTest.notification();
		assertEquals(Uri.parse(Store.notifySoundUri), n.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(0, n.ledARGB);
		// With the last argument false, neither sound nor defaults are set.
		service.setNotification(2, null, "Jana", "2 nové zprávy.", 1000, false);
		assertNull(ConversationsTest.notification().sound);
		assertEquals(0, ConversationsTest.notification().defaults);
		// A count of zero leaves no notification.
		service.setNotification(0, null, "Jana", "", 1000, false);
		assertNull(ConversationsTest.notification());
		Store.notify = false;
		// With Store.notify off nothing is posted, even when the last argument is true.
		service.setNotification(2, null, "Jana", "2 nové zprávy.", 1000, true);
		assertNull(ConversationsTest.notification());
	}

	/**
	 * Only the tail of the pair list's toString is compared, so the pairs placed before the
	 * credential group do not matter here.
	 */
	static String pairs(int typ)
	{
		Store.typ = typ;
		return Communication.createDataPairs().toString();
	}

	@Test
	public void credentialGroups()
	{
		Store.tus = "t";
		Store.tpw = "p";
		Store.vus = "v";
		Store.vpw = "w";
		Store.ous = "o";
		Store.opw = "q";
		Store.sus = "s";
		// Type 0 carries all three credential groups, and each of types 2, 5, 7 and 1 carries only
		// its own. Type 6 carries none.
		assertTrue(pairs(0).endsWith(", usr=t, psw=p, cfm=1, vus=v, vpw=w, ous=o, opw=q, odc=0]"));
		assertTrue(pairs(2).endsWith(", typ=2, usr=t, psw=p, cfm=1]"));
		assertTrue(pairs(5).endsWith(", typ=5, vus=v, vpw=w]"));
		assertTrue(pairs(7).endsWith(", typ=7, ous=o, opw=q, odc=0]"));
		assertTrue(pairs(1).endsWith(", typ=1, sus=s, spw=]"));
		assertTrue(pairs(6).endsWith(", typ=6]"));
		Store.tpw = "";
		Store.sgi = 4;
		// An empty tpw drops the whole usr/psw group for type 2.
		assertTrue(pairs(2).endsWith(", typ=2]"));
		Store.sgt = "Petr";
		// sgi and sgt are added only once sgt is not empty.
		assertTrue(pairs(2).endsWith(", typ=2, sgi=4, sgt=Petr]"));
	}

	@After
	public void restoreGateway()
	{
		// Fresh Gateway instances also drop any picture codes left by earlier requests.
		gateway("/main.php", new Gateway());
		gateway("/oskarek/main.php", new Gateway());
	}

	static void gateway(String path, HttpHandler handler)
	{
		try
		{
			// HttpServer throws IllegalArgumentException when no context exists for the path,
			// which happens after a null handler was installed.
			Gateway.server.removeContext(path);
		}
		catch (IllegalArgumentException e)
		{
			// brana uz tuto cestu neobsluhuje
		}
		// A null handler leaves the path without a context, and the JDK server then answers 404.
		if (handler != null)
			Gateway.server.createContext(path, handler);
	}

	static HttpHandler reply(int status, byte[] body)
	{
		return exchange -> {
			// The request body is read fully before replying.
			exchange.getRequestBody().readAllBytes();
			// A zero body length makes the JDK server use chunked encoding, and closing the
			// exchange still ends it with an empty body.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
	}

	static byte[] bytes(String text, int... head) throws Exception
	{
		// The head values are cast to byte, so 0xFF is stored as -1 and 128 as -128. For example,
		// bytes("Odesláno", 1, 0, 0, 0) is four header bytes followed by the UTF-8 text.
		byte[] tail = text.getBytes("UTF-8"), data = new byte[head.length + tail.length];
		for (int i = 0; i < head.length; i++)
			data[i] = (byte) head[i];
		System.arraycopy(tail, 0, data, head.length, tail.length);
		return data;
	}

	/**
	 * Pro kazdou odpoved brany odesle zpravu a porovna dialog s vysledkem.
	 */
	static void answers(String path, HttpHandler[] replies, String[] dialogs, IntConsumer send)
	{
		for (int i = 0; i < replies.length; i++)
		{
			gateway(path, replies[i]);
			send.accept(i);
			waitForReply();
			// The actual dialog text is the assertion message, so a failure shows what appeared.
			// Each dialog is confirmed with ok() before the next handler is installed.
			assertTrue(dialogText(), dialogText().startsWith(dialogs[i]));
			ok();
		}
	}

	@Test
	public void gatewayReplies() throws Exception
	{
		// The first four are result replies with codes 0 to 3. Next comes a picture header 0, 1
		// claiming 10x10 but giving only two bitmap bytes, then a PHP timeout page, bytes of no
		// known form, HTTP 500, no context (404), and a handler that closes without any response.
		HttpHandler[] replies = {
			reply(200, bytes("Odesláno", 1, 0, 0, 0)),
			reply(200, bytes("Chybné heslo", 1, 1, 0, 0)),
			reply(200, bytes("Brána mimo provoz", 1, 2, 0, 0)),
			reply(200, bytes("Dnes už jen 2 SMS", 1, 3, 0, 0)),
			reply(200, bytes("", 0, 1, 10, 10, 0xFF, 0xFF)),
			reply(200, bytes("<b>Fatal error</b>: Maximum execution time of 30 seconds exceeded")),
			reply(200, bytes("", 5, 5, 5, 5, 5)),
			reply(500, bytes("")),
			null,
			exchange -> exchange.close() };
		String[] dialogs = {
			"Info: Odesláno", "Chyba: Chybné heslo", "Chyba: Brána mimo provoz", "Upozornění: Dnes už jen 2 SMS",
			"Chyba: Neznámá odezva!", "Chyba: Server nestihl dokončit akci!", "Chyba: Neznámá odezva!",
			"Chyba: Nastala HTTP chyba 500", "Chyba: Nastala HTTP chyba 404", "Chyba: Nastala chyba \"org.apache.http.NoHttpResponseException" };
		ListMessages m = MessagesTest.open(0);
		answers("/main.php", replies, dialogs, i -> MessagesTest.send(m, 1, "Zpráva " + i));
		// Only the first reply reports success, so exactly one sent SMS (type 2) is stored.
		assertEquals(1, sms("type=2 AND body=?", "Zpráva 0"));

		// totez ve starsi verzi, ktera ma vlastni HttpThread
		MessagesTest.back(m);
		Oskarek o = OskarekTest.open();
		answers("/oskarek/main.php", replies, dialogs, i -> OskarekTest.send(o, 1, "Oskarek " + i));
		assertEquals(1, sms("type=2 AND body=?", "Oskarek 0"));
	}

	@Test
	public void pictureHigherThan127() throws Exception
	{
		// vyska 128 radku v bajtu data[3]
		HttpHandler picture = reply(200, bytes("Opište kód:", Arrays.copyOf(new int[] { 0, 1, 1, 128 }, 4 + 128)));
		ListMessages m = MessagesTest.open(0);
		gateway("/main.php", picture);
		MessagesTest.send(m, 1, "Zpráva");
		waitForReply();
		assertEquals("Piktogram: Opište kód:", dialogText());
		// The picture prompt is closed before switching to the Oskarek screen.
		cancel();
		MessagesTest.back(m);
		Oskarek o = OskarekTest.open();
		gateway("/oskarek/main.php", picture);
		OskarekTest.send(o, 1, "Oskarek");
		waitForReply();
		assertEquals("Piktogram: Opište kód:", dialogText());
	}

	@Test
	public void cancelledProgress() throws Exception
	{
		// received signals that the request reached the gateway, and release holds the reply back
		// until the progress dialog has been cancelled.
		CountDownLatch received = new CountDownLatch(1), release = new CountDownLatch(1);
		HttpHandler sent = reply(200, bytes("Odesláno", 1, 0, 0, 0));
		gateway("/main.php", exchange -> {
			received.countDown();
			try
			{
				release.await();
			}
			catch (InterruptedException e)
			{
			}
			// After release, the handler answers with the ordinary success reply.
			sent.handle(exchange);
		});
		ListMessages m = MessagesTest.open(0);
		MessagesTest.send(m, 1, "Zruším to");
		received.await();
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		idle();
		release.countDown();
		// The pause lets the reply arrive and be handled after the cancel.
		Utils.sleep(300);
		idle();
		assertFalse(progress.isShowing());
		// No new dialog appeared for the late reply, and the message text was not cleared.
		assertTrue(ShadowDialog.getLatestDialog() == progress);
		assertEquals("Zruším to", MessagesTest.editor(m).getText().toString());
	}

	@Test
	public void radioErrors() throws Exception
	{
		ListMessages m = MessagesTest.open(0);
		// This send is completed by Radio.sent, not by the HTTP gateway.
		MessagesTest.send(m, 9, "Ahoj");
		Radio.sent(SmsManager.RESULT_ERROR_RADIO_OFF);
		assertEquals("Chyba: Nastala chyba při odesílání SMS: Radio off.", dialogText());
		assertEquals("Ahoj", MessagesTest.editor(m).getText().toString());
		// After the radio error the text stays in the editor and no sent SMS is stored.
		assertEquals(0, sms("type=2 AND body=?", "Ahoj"));
		// chyba zavrena tlacitkem Zpet, dalsi vysledek ma svuj text
		cancel();
		MessagesTest.send(m, 9, "Ahoj");
		// Radio.sent without a code reports success.
		Radio.sent();
		assertEquals("Info: SMS byla odeslána.", dialogText());
	}

	@Test
	public void smileys()
	{
		SmileyParser.init(RuntimeEnvironment.getApplication());
		// In "Ahoj :-) a ;-)<3 :-", :-) spans 5 to 8, ;-) spans 11 to 14 and <3 spans 14 to 16.
		// The trailing :- is incomplete and gets no span.
		Spanned text = (Spanned) SmileyParser.getInstance().addSmileySpans("Ahoj :-) a ;-)<3 :-");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(3, SmileyParser.count);
		assertEquals(3, spans.length);
		assertEquals(5, text.getSpanStart(spans[0]));
		assertEquals(8, text.getSpanEnd(spans[0]));
		assertEquals(16, text.getSpanEnd(spans[2]));
		// The parser's smiley texts equal the default string array from resources.
		assertArrayEquals(SmileyParser.mSmileyTexts,
			RuntimeEnvironment.getApplication().getResources().getStringArray(SmileyParser.DEFAULT_SMILEY_TEXTS));
	}

	@Test
	public void logRingBuffer()
	{
		for (int i = 0; i < 205; i++)
			Log.d("T", "radek " + i);
		String[] lines = Log.getLog().split("\n");
		// 205 lines were logged but only the last 200 are kept, so the first kept line is radek 5.
		assertEquals(200, lines.length);
		assertTrue(lines[0].endsWith(": T.radek 5"));
		assertTrue(lines[199].endsWith(": T.radek 204"));
		Log.println(2, "zacina");
		Log.println("uvnitr");
		Log.println(-2, "konci");
		lines = Log.getLog().split("\n");
		// As the expected lines show, a positive level prints its line and then indents the
		// following ones by two spaces. A negative level removes the indent before printing.
		assertTrue(lines[197].endsWith(": Oskarek.zacina"));
		assertTrue(lines[198].endsWith(": Oskarek.  uvnitr"));
		assertTrue(lines[199].endsWith(": Oskarek.konci"));
	}
}
