package cz.calnora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cz.calnora.stubs.Gateway;
import cz.calnora.stubs.PhoneProvider;
import cz.calnora.stubs.Start;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Kazdy test zacina jako novy proces aplikace (staticka pole maji vychozi hodnoty) na telefonu
 * se zaskoky ze stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Job
{
	private static final Map<Field, Object> DEFAULTS = new HashMap<Field, Object>();

	static
	{
		Class<?>[] classes = { Store.class, Data.class, ListMessages.class, ListConversations.class, Utils.class,
			CommDialogs.class, DialogSearch.class, DialogAbout.class, NotifyingService.class, Oskarek.class, ContactAccessor.class, Log.class };
		try
		{
			// adresa brany se cte pri nacteni trid aplikace
			Gateway.start();
			for (Class<?> c : classes)
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
					{
						f.setAccessible(true);
						DEFAULTS.put(f, f.get(null));
					}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void boot() throws Exception
	{
		for (Map.Entry<Field, Object> e : DEFAULTS.entrySet())
			e.getKey().set(null, e.getValue());
		Start.boot();
	}

	/**
	 * Zapisy do databaze v jinych vlaknech (Data.ThreadDb...) dobehnou jeste v tomto testu.
	 */
	@After
	public void finishDatabaseThreads() throws InterruptedException
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getEnclosingClass() == Data.class)
				thread.join(5000);
	}

	static ListConversations launch() throws Exception
	{
		return (ListConversations) Start.launch(Start.launcher());
	}

	/**
	 * Vytvori aktivitu, kterou aktivita from naposledy spustila.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ceka na vysledek jineho vlakna (HTTP, zapis do databaze), nejdele 5 s.
	 */
	static void waitFor(BooleanSupplier condition)
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Utils.sleep(50);
			idle();
		}
	}

	/**
	 * Ceka, az odpoved brany nahradi dialog s prubehem komunikace.
	 */
	static void waitForReply()
	{
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	/**
	 * Pocet SMS v poskytovateli, ktere splnuji podminku.
	 */
	static int sms(String selection, String... args)
	{
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PhoneProvider.SMS, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Dlouhy stisk radku seznamu a volba polozky kontextove nabidky.
	 * @return text zvolene polozky
	 */
	static String longPress(ListView list, int position, int item)
	{
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = dialog();
		String title = menu.getListView().getAdapter().getItem(item).toString();
		shadowOf(menu).clickOnItem(item);
		idle();
		return title;
	}

	static AlertDialog dialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok()
	{
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Zavre posledni dialog tlacitkem Zpet. */
	static void cancel()
	{
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
	}

	/**
	 * Titulek a text posledniho dialogu ("Info: SMS byla odeslana.").
	 */
	static String dialogText()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(R.id.textResponse);
		return shadowOf(dialog).getTitle() + ": " + (text != null ? text.getText() : shadowOf((AlertDialog) dialog).getMessage());
	}
}
