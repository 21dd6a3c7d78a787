/*
 * Start aplikace pod Robolectricem misto telefonu (mvn test -Dtest=Start [-Dlink=sms:cislo]):
 * zaskoky z stubs/ (poskytovatel SMS a kontaktu naplneny z phone.txt, SMS brana), aktivita,
 * kterou manifest urci pro spousteci zamer nebo odkaz sms:, a sluzba, kterou aktivita spusti.
 * Vypise texty na obrazovce a ulozi jeji obrazek do target/screen.png.
 */
package cz.calnora.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	/**
	 * Pripravi telefon: poskytovatele SMS a kontaktu a SMS branu.
	 */
	public static void boot() throws Exception
	{
		PhoneProvider.install();
		Gateway.start();
	}

	public static Intent launcher()
	{
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("cz.calnora");
	}

	/**
	 * Spusti aktivitu, kterou manifest urci pro zamer, a vytvori sluzbu, kterou ta spusti.
	 */
	public static Activity launch(Intent intent) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
			.setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null)
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
				.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void start() throws Exception
	{
		boot();
		String link = System.getProperty("link", "");
		Activity activity = launch(link.length() > 0 ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)) : launcher());
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root, "");
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== obrazovka: target/screen.png");
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		else if (view.getContentDescription() != null)
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
