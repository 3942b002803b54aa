/*
 * Turns the XML login answer, given as a string, into UserData state. The constructor keeps the
 * text's UTF-8 bytes as a stream, and parse reads that stream once. parse writes the server names,
 * the logon profile fields and the UI text map into the UserData, in that order. The private
 * helper pulls the text of one child element of the logon data element.
 */
package com.peltevex.hamsphere;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLReadLoginData {
	UserData ud;
	InputStream is;
	BufferedReader br;

	public XMLReadLoginData(UserData ud, String xmlData) {
		this.ud = ud;

		// Java platforms must support UTF-8, so this exception does not occur and the stream is
		// always set.
		try {
			is = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
		}
	}

	/**
	 * An answer that is not XML changes nothing and is reported. A missing or empty login field is
	 * read as an empty text, and the parse goes on to the texts.
	 */
	public void parse() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the received data
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);

			// Merges adjacent text nodes so that the helper's first-child read gets a field's
			// whole text.
			doc.getDocumentElement().normalize();

			Map<String, String> serverMap = new HashMap<String, String>();

			// The map is replaced even when no servers element exists, leaving an empty
			// server-name map. A duplicate hostname keeps the last name given, and a missing
			// attribute is read as "".
			NodeList servers = doc.getElementsByTagName("servers");

			for (int s = 0; s < servers.getLength(); s++) {
				Node fstNode = servers.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("server");

					for (int q = 0; q < fstNmElmntLst.getLength(); q++) {
						Element fstNmElmnt = (Element) fstNmElmntLst.item(q);
						String hostname = fstNmElmnt.getAttribute("hostname");
						String name = fstNmElmnt.getAttribute("name");

						serverMap.put(hostname, name);
					}
				}
			}
			// Set before the later sections are read, so an exception further on still leaves the
			// new server names in place.
			ud.setServerNames(serverMap);

			NodeList credList = doc.getElementsByTagName("logondata");

			// With several logondata elements, each one overwrites the fields, so the last one
			// wins.
			for (int s = 0; s < credList.getLength(); s++) {
				Node fstNode = credList.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					ud.setSubText(getNodeElementByTagName(fstNode, "subtext"));
					ud.setCallsign(getNodeElementByTagName(fstNode, "callsign"));
					ud.setQth(getNodeElementByTagName(fstNode, "qth"));
					ud.setName(getNodeElementByTagName(fstNode, "name"));
					ud.setCountry(getNodeElementByTagName(fstNode, "country"));
					ud.setIso2(getNodeElementByTagName(fstNode, "iso2"));
					ud.setSubStatus(getNodeElementByTagName(fstNode, "substatus"));
					ud.setActStatus(getNodeElementByTagName(fstNode, "actstatus"));
					// The answer's version element goes to the server version, not to the client
					// version fields.
					ud.setServerVersion(getNodeElementByTagName(fstNode, "version"));
				}
			}

			Map<String, String> textMap = new HashMap<String, String>();

			NodeList texts = doc.getElementsByTagName("texts");

			for (int s = 0; s < texts.getLength(); s++) {
				Node fstNode = texts.item(s);
				if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
					Element fstElmnt = (Element) fstNode;
					NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("text");

					for (int q = 0; q < fstNmElmntLst.getLength(); q++) {
						Element fstNmElmnt = (Element) fstNmElmntLst.item(q);
						String key = fstNmElmnt.getAttribute("key");
						String value = fstNmElmnt.getAttribute("value");

						textMap.put(key, value);
					}
				}
			}
			// An answer without a texts element installs an empty map, after which getText returns
			// null rather than "" for every key.
			ud.setTexts(textMap);
		} catch (Exception e) {
			System.out.println("Cannot read the login data: " + e.getMessage());
		}
	}

	/**
	 * Searches descendants at any depth and uses the first element with the tag. It returns ""
	 * when that element is missing or empty. If its first child is not a text node, the string
	 * "null" comes back.
	 */
	private String getNodeElementByTagName(Node fstNode, String tag) {
		Element fstElmnt = (Element) fstNode;
		NodeList fstNmElmntLst = fstElmnt.getElementsByTagName(tag);
		Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
		if (fstNmElmnt == null || fstNmElmnt.getFirstChild() == null) return "";
		NodeList fstNm = fstNmElmnt.getChildNodes();
		return "" + fstNm.item(0).getNodeValue();
	}
}
