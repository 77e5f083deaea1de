/*
 * Downloads RSS, Atom or NewsML documents over HTTP and turns them into the items of an RssFeed.
 * fetchFeed unpacks one URL string into channel URLs, a user agent and a UTF-8 flag, then calls
 * openAndParse for each channel. openAndParse follows redirects, stores the base URL on the feed
 * and hands the byte stream to parseFeed. parseFeed walks the XML with a pull parser, holding one
 * current item and a few flags while it maps tags onto item and feed fields. After all channels
 * are read, duplicates are dropped when several channels were listed, blank items are removed and,
 * unless dates are ignored, items are sorted newest first.
 */
package com.brirolia.rss;

import android.text.TextUtils;
import android.util.Xml;

import app.image.ImageUrlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeedLoader {
	/**
	 * UTF-8 byte order mark, used both to detect one at the start of a response and to push one
	 * back in front of the XML.
	 */
	private static final byte[] UTF8_BOM = new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf};

	/**
	 * Called on an element's START_TAG, so that mixed content keeps its text and markup. It rebuilds
	 * the markup of the rest of the current element as a string, starting with depth 1 for the
	 * element already open, and stops after consuming that element's END_TAG. Attribute values are
	 * copied unescaped, and the END_TAG that drops the depth to zero is left out.
	 */
	private static String readElementXml(final XmlPullParser xmlParser) throws IOException, XmlPullParserException {
		int depth = 1;
		StringBuilder xml = new StringBuilder();
		while (depth != 0) {
			String text = null;
			switch (xmlParser.next()) {
				case XmlPullParser.START_TAG:
					depth++;
					StringBuilder attributes = new StringBuilder();
					for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
						attributes.append(xmlParser.getAttributeName(i) + "=\"" + xmlParser.getAttributeValue(i) + "\" ");
					}
					text = "<" + xmlParser.getName() + " " + attributes + ">";
					break;
				case XmlPullParser.END_TAG:
					if (--depth <= 0)
						continue;
					text = "</" + xmlParser.getName() + ">";
					break;
				case XmlPullParser.END_DOCUMENT:
					throw new XmlPullParserException("unexpected end of document", xmlParser, null);
				default:
					// next() coalesces text and entity references, so this branch receives element
					// text with entities already resolved.
					text = xmlParser.getText();
					break;
			}
			xml.append(text);
		}
		return xml.toString();
	}

	/**
	 * An item is dropped only when its title, content and image URL are all null or empty; any one
	 * of them keeps it.
	 */
	private static void removeEmptyItems(RssFeed feed) {
		Iterator<RssItem> iter = feed.getItems().iterator();
		while (iter.hasNext()) {
			RssItem item = iter.next();
			if (TextUtils.isEmpty(item.getTitle()) && TextUtils.isEmpty(item.getContent()) && TextUtils.isEmpty(item.getImageUrl())) {
				iter.remove();
			}
		}
	}

	private void parseFeed(RssFeed feed, InputStream inp) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(inp, null);
		// Puts the Android parser into its relaxed mode, which accepts markup that a strict parser
		// rejects.
		xpp.setFeature(Xml.FEATURE_RELAXED, true);

		Stack<String> parentTags = new Stack<String>();
		parentTags.push("");
		RssItem curItem = null;
		int eventType = xpp.getEventType();
		boolean isAuthorEntry = false;
		boolean isInImage = false;
		FeedTextHelper helper = new FeedTextHelper();
		// date format spec is "pattern" or "language;pattern"
		if (feed.getDateFormat() != null && !feed.getDateFormat().equals("-")) {
			String dfmt = feed.getDateFormat();
			String lang;
			int sep = dfmt.indexOf(';');
			if (sep >= 0) {
				lang = dfmt.substring(0, sep);
				dfmt = dfmt.substring(sep + 1);
			} else
				lang = "en";
			helper.dateFormat = new SimpleDateFormat(dfmt, new Locale(lang));
		}

		// "search,replace" pair applied to item links
		boolean doReplace = false;
		String searchString = null;
		String replaceString = null;
		if (feed.getLinkReplacement() != null) {
			// "a,b" replaces each "a" in a link with "b". "a" or "a," yields one element, because
			// split drops trailing empty strings, so "a" is removed from links.
			String[] sr = feed.getLinkReplacement().split(",");
			doReplace = true;
			if (sr.length == 1) {
				searchString = sr[0];
				replaceString = "";
			} else {
				searchString = sr[0];
				replaceString = sr[1];
			}
		}

		FeedType ft = FeedType.RSS;
		boolean finished = false;
		// Stops at the end of the document or once the feed holds 25 items. nextToken also reports
		// comments, CDATA and similar tokens, which fall through the switch.
		while (eventType != XmlPullParser.END_DOCUMENT && !finished) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagname = xpp.getName().toLowerCase();
					// nextText and readElementXml consume END_TAG events without the pop below, so
					// the stack is trimmed to the parser depth before the new tag is pushed.
					while (parentTags.size() > xpp.getDepth())
						parentTags.pop();
					parentTags.push(tagname);

					if (tagname.equals("image")) {
						isInImage = true;
					} else if (curItem != null) {
						if (tagname.equals("link") || tagname.equals("deriveredfrom")) {
							// Only the first usable link of an item is kept, and links marked
							// rel="replies" are skipped. Atom links carry the URL in href; RSS
							// links carry it as element text.
							if (curItem.getLink() == null && !"replies".equals(xpp.getAttributeValue(null, "rel"))) {
								String uri = xpp.getAttributeValue(null, "href");
								if (uri == null)
									uri = xpp.nextText();
								uri = helper.resolveUrl(uri, feed.getBaseUrl());
								if (doReplace)
									uri = uri.replace(searchString, replaceString);
								curItem.setLink(uri);
							}
						} else if (tagname.equals("guid")) {
							String uri = xpp.nextText();
							curItem.setGuid(uri);
							// A guid that looks like a URL serves as the link when the item has
							// none yet.
							if (curItem.getLink() == null && curItem.getGuid().contains("://")) {
								uri = helper.resolveUrl(curItem.getGuid(), feed.getBaseUrl());
								if (doReplace)
									uri = uri.replace(searchString, replaceString);
								curItem.setLink(uri);
							}
						} else if (tagname.equals("id")) {
							String uri;
							if (curItem.getGuid() == null) {
								uri = xpp.nextText();
								curItem.setGuid(uri);
							}
						} else if (tagname.equals("newscomponent")) {
							if (curItem.getGuid() == null) {
								String uri = xpp.getAttributeValue(null, "Duid");
								if (uri != null)
									curItem.setGuid(uri);
							}
						} else if (tagname.equals("description") || tagname.equals("summary") || tagname.equals("content")) {
							// The whole inner markup is kept, not just text. When the result still
							// holds an escaped '<', Jsoup parses it and only its plain text is
							// kept.
							String text = readElementXml(xpp);
							if (text.contains("&lt;")) {
								text = org.jsoup.Jsoup.parse(text).text();
							}
							curItem.setContent(text);
							// Once the feed has any image, descriptions are no longer scanned, so
							// later items get images only from enclosure or media tags.
							if (!feed.hasImages()) {
								List<String> urls = ImageUrlParser.extractImageUrls(text, 1);
								if (!urls.isEmpty()) {
									feed.setHasImages(true);
									curItem.setImageUrl(helper.resolveUrl(urls.get(0), feed.getBaseUrl()));
								}
							}
						} else if (tagname.equals("content:encoded")) {
							String content = xpp.nextText();
							if (!feed.hasImages()) {
								List<String> urls = ImageUrlParser.extractImageUrls(content, 1);
								if (!urls.isEmpty()) {
									feed.setHasImages(true);
									curItem.setImageUrl(helper.resolveUrl(urls.get(0), feed.getBaseUrl()));
								}
							}
							// Content containing a script tag is dropped entirely before it is
							// used as an image URL or as text.
							if (content.contains("<script"))
								content = "";
							// Content that is a bare http or https URL is taken as the item image,
							// unless the item already has one or the URL ends in '/'.
							if (content.startsWith("https://") || content.startsWith("http://")) {
								if (curItem.getImageUrl() == null) {
									String uri = helper.resolveUrl(content, feed.getBaseUrl());
									if (uri != null && !uri.endsWith("/")) {
										curItem.setImageUrl(uri);
										feed.setHasImages(true);
									}
								}
							} else {
								// Otherwise the text is appended after any earlier description
								// with a "<br>" separator.
								if (curItem.getContent() != null)
									content = curItem.getContent() + "<br>" + content;
								curItem.setContent(content);
							}
						} else if (tagname.equals("enclosure") || tagname.equals("media:thumbnail") || tagname.equals("media:content")) {
							String uri = helper.resolveUrl(xpp.getAttributeValue(null, "url"), feed.getBaseUrl());
							if (uri != null && !uri.endsWith("/")) {
								curItem.setImageUrl(uri);
								feed.setHasImages(true);
							}
						} else if (tagname.equals("media-reference")) {
							String uri = helper.resolveUrl(xpp.getAttributeValue(null, "source"), feed.getBaseUrl());
							if (uri != null && !uri.endsWith("/")) {
								curItem.setImageUrl(uri);
								feed.setHasImages(true);
							}
						} else if (tagname.equals("pubdate") || tagname.equals("publdate") ||
								tagname.equals("published") || tagname.equals("dateline")) {
							String dateStr = xpp.nextText();
							curItem.setDateText(dateStr);
							if (!feed.isDateIgnored())
								curItem.setDate(helper.parseDate(dateStr));
						} else if (tagname.equals("updated") || tagname.equals("dc:date") || tagname.endsWith(":updated")) {
							if (curItem.getDateText() == null) {
								String dateStr = xpp.nextText();
								curItem.setDateText(dateStr);
								if (!feed.isDateIgnored())
									curItem.setDate(helper.parseDate(dateStr));
							}
						} else if (tagname.equals("title") || tagname.equals("headline")) {
							curItem.setTitle(xpp.nextText());
						} else if (tagname.equals("dc:creator") || tagname.equals("author")) {
							// In Atom the author's name sits in a child name element, so the flag
							// makes the next name tag set the author until the author element
							// closes.
							if (ft == FeedType.ATOM) {
								isAuthorEntry = true;
							} else {
								// Falls back to nextText when getText gives null at this start
								// tag.
								String text = xpp.getText();
								if (text == null) {
									text = xpp.nextText();
								}
								if (text != null) {
									curItem.setAuthor(helper.cleanAuthor(text.trim()));
								}
							}
						} else if (isAuthorEntry && tagname.equals("name")) {
							curItem.setAuthor(helper.cleanAuthor(xpp.nextText().trim()));
						}
					} else if (isInImage) {
						if (tagname.equals("url")) {
							feed.setImageUrl(helper.resolveUrl(xpp.nextText(), feed.getBaseUrl()));
						}
					} else {
						if (tagname.equals("channel")) {
							ft = FeedType.RSS;
						} else if (tagname.equals("feed")) {
							ft = FeedType.ATOM;
						} else if (tagname.equals("newsml")) {
							ft = FeedType.NEWSML;
						} else if (tagname.equals("link")) {
						} else if (tagname.equals("icon")) {
							feed.setImageUrl(helper.resolveUrl(xpp.nextText(), feed.getBaseUrl()));
						} else if (tagname.equals("description") || tagname.equals("subtitle")) {
							feed.setDescription(xpp.nextText());
						} else if (tagname.equals("lastbuilddate") || tagname.equals("updated") || tagname.equals("dateandtime")) {
							feed.setLastBuildDate(helper.parseDate(xpp.nextText()));
						} else if (tagname.equals("title")) {
							feed.setTitle(xpp.nextText());
						} else if (tagname.equals("item") || tagname.equals("entry") || tagname.equals("newsitem")) {
							curItem = new RssItem();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tagname = xpp.getName().toLowerCase();
					if ((tagname.equals("item") || tagname.equals("entry") || tagname.equals("newsitem")) && curItem != null) {
						feed.addItem(curItem);
						// The count covers the whole feed, so with several channels a later
						// channel stops after adding a single item once 25 are already held.
						if (feed.getItems().size() >= 25) {
							finished = true;
						}
						curItem = null;
					} else if (tagname.equals("image")) {
						isInImage = false;
					} else if (tagname.equals("dc:creator") || tagname.equals("author")) {
						isAuthorEntry = false;
					}

					// Pops the entry for the element just closed.
					parentTags.pop();
					break;
			}
			eventType = xpp.nextToken();
		}
	}

	public static void fetchFeed(RssFeed feed, String url) {
		try {
			feed.clearItems();
			RssFeedLoader loader = new RssFeedLoader();
			String userAgent;

			boolean forceUtf8 = false;
			// The spec has the form "url1;url2|agent|utf8". For "a;b|X|utf8" the five-character
			// suffix is stripped, "X" becomes the user agent, and "a" and "b" are fetched in turn.
			// Without a '|' the built-in agent string is used.
			if (url.endsWith("|utf8")) {
				forceUtf8 = true;
				url = url.substring(0, url.length() - 5);
			}

			int sepIndex = url.indexOf('|');
			if (sepIndex < 0)
				userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24";
			else {
				userAgent = url.substring(sepIndex + 1);
				url = url.substring(0, sepIndex);
			}

			String[] urls = url.split(";");
			for (String chnUrl : urls) {
				// A "-" entry skips a channel but still counts toward the length test below.
				if (!"-".equals(chnUrl))
					loader.openAndParse(feed, new URL(chnUrl.trim()), userAgent, forceUtf8);
			}
			if (urls.length > 1) {
				removeDuplicates(feed);
			}

			removeEmptyItems(feed);
			sortByDate(feed);
		} catch (Exception e) {
		}
	}

	private void openAndParse(RssFeed feed, URL url, String userAgent, boolean forceUtf8) throws IOException, XmlPullParserException {
		boolean redirect = true;
		HttpURLConnection conn;
		int redirectLimit = 5;
		// Allows at most six requests. After the sixth, a 301 or 302 response is not followed
		// further, and its body is read as the feed.
		do {
			redirect = false;
			conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty("Cookie", feed.getCookie());
			conn.setDoInput(true);
			conn.setUseCaches(true);
			conn.connect();

			int responseCode = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			// Other status codes with a Location header are not treated as redirects.
			if (location != null) {
				if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					redirect = true;
					url = new URL(url, location);
					conn.disconnect();
				}
			}
		} while (redirect && redirectLimit-- > 0);

		int port = url.getPort();
		if (port < 0) {
			if ("https".equals(url.getProtocol()))
				port = 443;
			else
				port = 80;
		}

		// Only protocol, host and port are kept. An https URL with no explicit port gives the host
		// with port 443, which resolveUrl calls use for relative links.
		feed.setBaseUrl(url.getProtocol() + "://" + url.getHost() + ":" + port);

		InputStream inp;
		try {
			inp = conn.getInputStream();
		} catch (IOException e) {
			conn.disconnect();
			e.printStackTrace();
			throw e;
		}
		// skip everything before the first '<', noting whether it began with a UTF-8 BOM
		PushbackInputStream bis = new PushbackInputStream(inp, UTF8_BOM.length + 1);
		int c;
		int i = 0;
		boolean hasBom = true;
		do {
			c = bis.read();
			// hasBom stays true only if the first three bytes read match the BOM. For example, EF
			// BB BF '<' gives i = 4 and hasBom true, while a stream starting with '<' clears it on
			// the first byte.
			if (i < UTF8_BOM.length && UTF8_BOM[i] != (byte) c) {
				hasBom = false;
			}
			i++;
		} while (c != -1 && c != '<');
		if (c != -1) {
			bis.unread(c);
		}

		// All bytes before '<' are discarded, so a BOM that was there, or one forced by the
		// "|utf8" flag, is put back so the parser sees it right before the markup.
		if (forceUtf8 || (i >= UTF8_BOM.length && hasBom)) {
			bis.unread(UTF8_BOM);
		}

		try {
			parseFeed(feed, bis);
		} finally {
			bis.close();
			inp.close();
			conn.disconnect();
		}
	}

	private static void removeDuplicates(RssFeed feed) {
		List<RssItem> items = feed.getItems();
		// Equality and hashing come from RssItem, and the list's order is lost here. Only
		// sortByDate restores an order.
		HashSet<RssItem> uniqueItems = new HashSet<RssItem>(items);
		feed.clearItems();
		feed.getItems().addAll(uniqueItems);
	}

	private static void sortByDate(RssFeed feed) {
		if (!feed.isDateIgnored()) {
			Collections.sort(feed.getItems(), new Comparator<RssItem>() {
				public int compare(RssItem lhs, RssItem rhs) {
					// A missing date counts as zero, so undated items sort after dated ones.
					// Comparing dr with dl puts the later date first, for example 200 before 100.
					long dl = 0, dr = 0;
					if (lhs.getDate() != null)
						dl = lhs.getDate().getTime();
					if (rhs.getDate() != null)
						dr = rhs.getDate().getTime();
					return dr < dl ? -1 : (dr == dl ? 0 : 1);
				}
			});
		}
	}

	enum FeedType {
		RSS, ATOM, NEWSML
	}
}
