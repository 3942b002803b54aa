/*
 * Puts a non-editable HTML JEditorPane in a panel, either directly or inside a scroll pane, and
 * loads pages into it. The constructor connects the given hyperlink listener and optional
 * PageChangeListener to the pane, then loads the home page. Later, the setPage methods replace the
 * content and add a random query parameter to most URLs, so each request has a new address.
 */
package com.peltevex.hamsphere;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class WebReader extends JPanel {
	static final long serialVersionUID = 0l;
	JEditorPane htmlPane;
	HTMLEditorKit kit;
	String oldPage;

	/**
	 * An empty homePage leaves the pane blank. The home page is loaded last, so a page that cannot
	 * be loaded leaves the pane in place, blank, for later page loads.
	 */
	public WebReader(String homePage, HyperlinkListener linkListener, boolean scroll, PageChangeListener pcl) {

		try {
			setLayout(new BorderLayout());
			htmlPane = new JEditorPane();

			// The listener is given the pane before it is registered, so it can read the pane when
			// property changes arrive.
			if (pcl != null) {
				pcl.setPane(htmlPane);
				htmlPane.addPropertyChangeListener(pcl);
			}
			kit = new HTMLEditorKit();
			// With automatic submission off, the kit sends HTML form submits to the hyperlink
			// listener as events instead of posting them itself.
			kit.setAutoFormSubmission(false);
			htmlPane.setEditorKit(kit);

			htmlPane.setEditable(false);
			htmlPane.setOpaque(true);
			htmlPane.addHyperlinkListener(linkListener);
			if (scroll) {
				JScrollPane editorScrollPane = new JScrollPane(htmlPane);
				editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				editorScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				editorScrollPane.setPreferredSize(new Dimension(250, 145));
				editorScrollPane.setMinimumSize(new Dimension(10, 10));
				Border border = BorderFactory.createEmptyBorder(0, 0, 0, 0);
				editorScrollPane.setBorder(border);
				editorScrollPane.setBorder(BorderFactory.createEmptyBorder());
				add(editorScrollPane);
			} else {
				Border border = BorderFactory.createEmptyBorder(0, 0, 0, 0);
				htmlPane.setBorder(border);
				htmlPane.setBorder(BorderFactory.createEmptyBorder());
				add(htmlPane);
			}
			if (homePage.length() != 0) {
				htmlPane.setPage(homePage);
			}
		} catch (IOException e) {
			System.out.println("Cannot load " + homePage + ": " + e.getMessage());
		}
	}

	/**
	 * JEditorPane does not reload a URL it is already showing, so a random "atom" parameter makes
	 * each address new. Example: "page.html" becomes "page.html?atom=0.123", and "page.html?a=1"
	 * becomes "page.html?a=1&atom=0.123". URLs containing "logbook" are loaded unchanged. A load
	 * error is ignored and the pane keeps its content.
	 */
	public void setPage(String url) {
		try {
			if (url.indexOf("logbook") != -1) {
				htmlPane.setPage(url);
			} else {
				if (url.indexOf("?") != -1)
					htmlPane.setPage(url + "&atom=" + Math.random());
				else
					htmlPane.setPage(url + "?atom=" + Math.random());
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Here the mode decides: any mode containing "POST" loads the URL unchanged, and other modes
	 * add the random "atom" parameter as in setPage(String).
	 */
	public void setPage(String url, String mode) {
		try {
			if (mode.indexOf("POST") != -1) {
				htmlPane.setPage(url);
			} else {
				if (url.indexOf("?") != -1)
					htmlPane.setPage(url + "&atom=" + Math.random());
				else
					htmlPane.setPage(url + "?atom=" + Math.random());
			}
		} catch (IOException e) {
		}
	}

	public JEditorPane getPane() {
		return htmlPane;
	}

	public void setEditorKit(HTMLEditorKit kit) {
		htmlPane.setEditorKit(kit);
	}

	/**
	 * With the HTML kit, this is the current document written back out as HTML.
	 */
	public String getHTML() {
		return htmlPane.getText();
	}
}
