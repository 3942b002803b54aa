package com.peltevex.hamsphere;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web and text helpers shared by the skins, the codecs and the settings.
 */
public class Utility {

	/**
	 * Opens the URL in the system browser: java.awt.Desktop where it can browse, else xdg-open.
	 */
	public void showInBrowser(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				new ProcessBuilder("xdg-open", url).inheritIO().start();
			}
		} catch (Exception e) {
			System.out.println("Cannot open browser: " + e.getMessage());
		}
	}

	/**
	 * Turns form data such as a=1&b=2 into a map; names and values are URL-decoded.
	 */
	public Map<String, String> getQueryMap(String data) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : data.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			map.put(URLDecoder.decode(pair.substring(0, eq)), URLDecoder.decode(pair.substring(eq + 1)));
		}
		return map;
	}

	/**
	 * GETs url with data as its query and returns the body, or "" when the request fails.
	 */
	public String simpleHTMLGet(String url, String data) {
		if (data.length() > 0) url = url + (url.indexOf('?') != -1 ? "&" : "?") + data;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			return read(con.getInputStream());
		} catch (Exception e) {
			return "";
		}
	}

	private final static Pattern NUMERIC_ENTITY = Pattern.compile("&#(\\d+);");

	public String decodeHtmlEntities(String s) {
		Matcher m = NUMERIC_ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
		}
		m.appendTail(sb);
		// &amp; goes last, so "&amp;lt;" becomes "&lt;" and not "<".
		return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * Sends data to url as the body of a POST; its only caller, Settings, posts.
	 */
	public void submitForm(String url, String method, String data) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(data.getBytes("UTF-8"));
			os.close();
			read(con.getInputStream());
		} catch (Exception e) {
			System.out.println("Cannot submit form: " + e.getMessage());
		}
	}

	private String read(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		is.transferTo(bos);
		is.close();
		return bos.toString("UTF-8");
	}
}
