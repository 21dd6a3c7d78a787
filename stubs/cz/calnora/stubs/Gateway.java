/*
 * Zaskok (stand-in) za SMS branu na internetu, HTTP server na 127.0.0.1. Cte formular, ktery
 * posila Communication.createDataPairs, a odpovida v bajtech, ktere cte HttpThread.run:
 * 1, kod (0 odeslano, 1 chyba), 0, 0, text; nebo u FREE typu (3, 6, 8) nejdriv piktogram
 * 0, 1 (cislice), sirka v bajtech, vyska, radky bitu, vyzva, s cookie. Zprava se odesle, az
 * kdyz "cod" s touto cookie souhlasi s kodem z obrazku. Jine cesty nez /main.php
 * a /oskarek/main.php vraci 404.
 */
package cz.calnora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Gateway implements HttpHandler
{
	public static HttpServer server;

	/** Cislice 3x5 bodu, po radcich, 3 bity na radek. */
	private static final int[] DIGITS = {
		075557, 022222, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717 };

	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Map<String, String>> forms = new HashMap<String, Map<String, String>>();
	private final Random random = new Random();

	/**
	 * Spusti branu (jednou za beh) a nasmeruje na ni CommDialogs.URL a Oskarek.URL.
	 */
	public static synchronized void start() throws IOException
	{
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		Gateway gateway = new Gateway();
		server.createContext("/main.php", gateway);
		server.createContext("/oskarek/main.php", gateway);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("cz.calnora.CommDialogs.URL", url + "/main.php");
		System.setProperty("cz.calnora.Oskarek.URL", url + "/oskarek/main.php");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		byte[] reply;
		if (form.containsKey("cod"))
		{
			String code = codes.remove(cookie);
			if (code == null || !code.equals(form.get("cod")))
				reply = result(1, "Špatně opsaný kód, zkuste to znovu.");
			else
				reply = send(forms.remove(cookie));
		}
		else if (isEmpty(form.get("dst")))
			reply = result(1, "Chybí číslo příjemce (dst).");
		else if (isEmpty(form.get("msg")))
			reply = result(1, "Chybí text zprávy (msg).");
		else if ("3".equals(form.get("typ")) || "6".equals(form.get("typ")) || "8".equals(form.get("typ")))
		{
			String session = "gw=" + Long.toHexString(random.nextLong());
			String code = String.valueOf(1000 + random.nextInt(9000));
			codes.put(session, code);
			forms.put(session, form);
			exchange.getResponseHeaders().add("Set-Cookie", session);
			reply = picture(code);
		}
		else
			reply = send(form);
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	private static Map<String, String> parse(String body) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0)
				form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return form;
	}

	private static byte[] send(Map<String, String> form) throws IOException
	{
		return result(0, "SMS pro " + form.get("dst") + " byla odeslána (" + form.get("msg").length() + " znaků).");
	}

	private static byte[] result(int code, String text) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 1, (byte) code, 0, 0 });
		out.write(text.getBytes("UTF-8"));
		return out.toByteArray();
	}

	/**
	 * Kod nakresleny cislicemi 3x5 bodu s mezerou, 4 body na cislici, 2 cislice na bajt.
	 */
	public static byte[] picture(String code) throws IOException
	{
		int w = (code.length() + 1) / 2, h = 5;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0, 1, (byte) w, (byte) h });
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int b = 0;
				for (int d = 0; d < 2 && 2 * x + d < code.length(); d++)
				{
					int row = (DIGITS[code.charAt(2 * x + d) - '0'] >> (3 * (4 - y))) & 7;
					b |= row << (5 - 4 * d);
				}
				out.write(b);
			}
		out.write("Opište kód z obrázku:".getBytes("UTF-8"));
		return out.toByteArray();
	}
}
