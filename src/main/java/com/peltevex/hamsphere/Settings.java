/*
 * Downloads a user's key/value settings as XML from a remote settings.php endpoint when
 * constructed, and keeps them in a map for lookups with defaults and for updates. commit posts the
 * whole map back as XML. The same URL, built from the user's default server and unique ID, serves
 * both reads and writes. The loaded flag links the two: it is set only after a successful parse,
 * so commit sends nothing if the download or the parse failed.
 */
package com.peltevex.hamsphere;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Settings  {
	Utility utility=new Utility();
	UserData ud;
	String settingsURL;
	/** False until the stored settings have been read, so that commit never writes over them unread. */
	boolean loaded=false;

	 private Map<String, String> settingsMap;

	public Settings(UserData ud) {
		this.ud=ud;
		this.settingsURL="http://"+ud.getDefaultServer(3)+"/settings.php?id="+ud.getUniqueID();
		// A failed download yields null; parse then throws inside its try, so the map stays empty
		// and loaded stays false.
		InputStream is=getRemoteSettings(settingsURL);

		this.settingsMap=parse(is);
		try { if (is!=null) is.close(); } catch (IOException e) {}
	}

	/**
	 * Connect and read timeouts are 10 seconds each. Any failure returns null; IO errors are
	 * printed and malformed URLs pass silently.
	 */
	InputStream getRemoteSettings(String url) {
		InputStream webStream=null;
		try {
			URL uri = new URL(url);
			URLConnection uc=uri.openConnection();
			uc.setConnectTimeout(10000);
			HttpURLConnection urlCon=(HttpURLConnection) uc;
			urlCon.setReadTimeout(10000);

			urlCon.connect();
			webStream = urlCon.getInputStream();

		} catch (MalformedURLException mue) {
		} catch (IOException e) {
			System.out.println("Cannot read settings: " + e.getMessage());
		}
		return webStream;

	}

	/**
	 * Collects every setting element under every settings element. A repeated key keeps its last
	 * value, and a missing attribute comes back as an empty string.
	 */
	public Map<String, String> parse(InputStream is) {
		Map<String, String> map=new HashMap<String, String>();

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			/* do not resolve external entities or DTDs from the downloaded document */
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException pce) {
				/* parser does not support these features */
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new ParsingErrorHandler());
			Document doc=db.parse(is);
			doc.getDocumentElement().normalize();
			NodeList texts=doc.getElementsByTagName("settings");
			for(int s=0; s<texts.getLength() ; s++) {
				Node fstNode = texts.item(s);
				if( fstNode.getNodeType()==Node.ELEMENT_NODE) {
					Element fstElmnt = (Element)fstNode;
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("setting");
					for (int q = 0; q < fstNmElmntLst.getLength(); q++) {
						Element fstNmElmnt = (Element) fstNmElmntLst.item(q);
						String key=fstNmElmnt.getAttribute("key");
						String value=fstNmElmnt.getAttribute("value");
						map.put(key, value);
					}
				}
			}

			loaded=true;
			return map;

		}  catch (Exception e) {
			System.out.println("Cannot read settings: " + e.getMessage());
		}
		return map;

	}

	public void commit() {
		if (!loaded) return;
		// CALLSIGN and PASSWORD are taken from the map itself, so they must be among the
		// downloaded settings; every field is URL-encoded as UTF-8.
		String data="callsign="+URLEncoder.encode(this.settingsMap.get("CALLSIGN"),StandardCharsets.UTF_8)+"&password="+URLEncoder.encode(settingsMap.get("PASSWORD"),StandardCharsets.UTF_8)+"&data="+URLEncoder.encode(getSettingsXML(),StandardCharsets.UTF_8);
		utility.submitForm(this.settingsURL, "POST", data);
	
	}

	public String getSettingsXML() {
		String xml="<hamsphere><settings>\n";
		for (Object key : settingsMap.keySet()) {
			// The ampersand is replaced first so the entities added after it are not escaped
			// again: a<b&c becomes a&lt;b&amp;c.
			String value=settingsMap.get(key).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
			xml=xml+"<setting key=\""+key+"\" value=\""+value+"\"/>\n";
		}
		xml=xml+"</settings></hamsphere>\n";
		return xml;
	}
	
	public String getSetting(String key) {
		return this.settingsMap.get(key);
	}

	/**
	 * Null and empty values both fall back to the default. The int and double forms return the
	 * default as text, so getSetting("X", 5) gives "5".
	 */
	public String getSetting(String key,String defaultValue) {
		String s=this.settingsMap.get(key);
		if (s==null) {
			return defaultValue;
		}
		if (s.length()==0) {
			return defaultValue;
		}
		return s;
	}

	public String getSetting(String key,int defaultValue) {
		String s=this.settingsMap.get(key);
		if (s==null) {
			return ""+defaultValue;
		}
		if (s.length()==0) {
			return ""+defaultValue;
		}
		return s;
	}

	public String getSetting(String key,double defaultValue) {
		String s=this.settingsMap.get(key);
		if (s==null) {
			return ""+defaultValue;
		}
		if (s.length()==0) {
			return ""+defaultValue;
		}
		return s;
	}

	/**
	 * Null is stored as an empty string, which the getters that take a default treat as unset and
	 * which getSettingXML can escape.
	 */
	public void setSetting(String key,String value) {
		if (value!=null) {
			this.settingsMap.put(key,value);
		} else {
			this.settingsMap.put(key,"");
		}
	}
	
	
}
