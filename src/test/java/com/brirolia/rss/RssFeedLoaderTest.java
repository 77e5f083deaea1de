/*
 * Tests RssFeedLoader.fetchFeed against a LocalServer that serves RSS, Atom and NewsML documents.
 * They check sorting, merging, link and image resolution, character decoding, redirects, damaged
 * input, date handling, link rewriting and the item limit. fetchFeed is checked right after it
 * returns, so it fills the feed before returning.
 */
package com.brirolia.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RssFeedLoaderTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server on a free port,
     * and the After method stops it.
     */
    private final LocalServer server;

    public RssFeedLoaderTest() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Wraps each item string in item tags inside a UTF-8 RSS channel.
     */
    private static String rss(String... items) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>Feed</title>");
        for (String item : items)
            xml.append("<item>").append(item).append("</item>");
        return xml.append("</channel></rss>").toString();
    }

    /**
     * Uses the title as the guid, so items with the same title from different URLs count as
     * duplicates.
     */
    private static String item(String title, String date) {
        return "<title>" + title + "</title><guid>" + title + "</guid><pubDate>" + date + "</pubDate>";
    }

    private static RssFeed fetch(String url, String dateFormat, String linkReplacement, boolean dateIgnored) {
        RssFeed feed = new RssFeed(dateFormat, linkReplacement, dateIgnored, "consent=1");
        RssFeedLoader.fetchFeed(feed, url);
        return feed;
    }

    private static List<String> titles(RssFeed feed) {
        List<String> titles = new ArrayList<>();
        for (RssItem item : feed.getItems())
            titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void readsRssNewestFirstResolvingLinksAndImages() {
        // The item with only an empty description is dropped. Dated items come newest first, and
        // the undated item comes after them.
        server.put("/rss", rss(
                "<title>Old</title><link>/old</link><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
                        + "<description>&lt;p&gt;Hi &lt;img src='/old.jpg'&gt;&lt;/p&gt;</description>",
                "<title>New</title><guid>https://site.example/new</guid><pubDate>Fri, 01 Mar 2024 10:00:00 +0100</pubDate>"
                        + "<description>Intro</description><content:encoded><![CDATA[<b>Body</b>]]></content:encoded>",
                "<description></description>",
                "<title>Undated</title><description>Hello <b>bold</b> tail</description>"));
        RssFeed feed = fetch(server.url("/rss"), "-", null, false);
        assertEquals(List.of("New", "Old", "Undated"), titles(feed));
        RssItem newest = feed.getItems().get(0);
        // With no link element, the guid gives the link. The content is the description and the
        // encoded content joined by "<br>".
        assertEquals("https://site.example/new", newest.getLink());
        assertEquals("Intro<br><b>Body</b>", newest.getContent());
        RssItem old = feed.getItems().get(1);
        assertEquals(server.url("/old"), old.getLink());
        // The escaped description is unescaped into HTML. The first img src, resolved against the
        // server, becomes the image URL.
        assertEquals("<p>Hi <img src='/old.jpg'></p>", old.getContent());
        assertEquals(server.url("/old.jpg"), old.getImageUrl());
        assertEquals("Hello <b >bold</b> tail", feed.getItems().get(2).getContent());
        assertEquals("consent=1", server.cookie);
    }

    @Test
    public void readsAtomAndNewsMl() {
        // Both date forms, with and without milliseconds and offset, are parsed, so A2 (February)
        // comes before A1 (January). A1 takes its plain link rather than the one with
        // rel="replies".
        server.put("/atom", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom</title>"
                + "<entry><title>A1</title><id>a1</id><link rel=\"replies\" href=\"/comments\"/><link href=\"/a1\"/>"
                + "<updated>2024-01-02T10:00:00Z</updated><author><name>Anna</name></author><summary>S1</summary></entry>"
                + "<entry><title>A2</title><id>a2</id><link href=\"/a2\"/><updated>2024-02-02T10:00:00.000+01:00</updated></entry>"
                + "</feed>");
        RssFeed atom = fetch(server.url("/atom"), null, null, false);
        assertEquals(List.of("A2", "A1"), titles(atom));
        assertEquals(server.url("/a1"), atom.getItems().get(1).getLink());

        // In NewsML, HeadLine gives the title, Duid gives the guid, and media-reference source
        // gives the image, resolved against the server.
        server.put("/newsml", "<NewsML><NewsItem><NewsComponent Duid=\"n1\"><HeadLine>Headline</HeadLine>"
                + "<DateLine>Tue, 02 Jan 2024 10:00:00 GMT</DateLine><ContentItem><media-reference source=\"/n1.jpg\"/></ContentItem>"
                + "</NewsComponent></NewsItem></NewsML>");
        RssFeed newsMl = fetch(server.url("/newsml"), null, null, false);
        assertEquals(List.of("Headline"), titles(newsMl));
        assertEquals("n1", newsMl.getItems().get(0).getGuid());
        assertEquals(server.url("/n1.jpg"), newsMl.getItems().get(0).getImageUrl());
    }

    @Test
    public void joinsSeveralUrlsWithoutDuplicates() {
        server.put("/one", rss(item("Shared", "Mon, 01 Jan 2024 10:00:00 GMT"), item("One", "Tue, 02 Jan 2024 10:00:00 GMT")));
        server.put("/two", rss(item("Shared", "Mon, 01 Jan 2024 10:00:00 GMT"), item("Two", "Wed, 03 Jan 2024 10:00:00 GMT")));
        // URLs joined with ";-;" are all fetched and merged. "Shared" is kept once, and the result
        // is ordered by date: Two (3 Jan), One (2 Jan), Shared (1 Jan).
        RssFeed feed = fetch(server.url("/one") + ";-;" + server.url("/two"), null, null, false);
        assertEquals(List.of("Two", "One", "Shared"), titles(feed));
    }

    @Test
    public void honoursUserAgentAndUtf8Suffixes() {
        // The body is UTF-8 bytes but claims ISO-8859-1. The "|Reader/1.0|utf8" suffix sets the
        // User-Agent and forces UTF-8 decoding.
        byte[] body = rss(item("Català", "Mon, 01 Jan 2024 10:00:00 GMT"))
                .replace("UTF-8", "ISO-8859-1").getBytes(StandardCharsets.UTF_8);
        server.bodies.put("/latin", body);
        assertEquals(List.of("Català"), titles(fetch(server.url("/latin") + "|Reader/1.0|utf8", null, null, false)));
        assertEquals("Reader/1.0", server.userAgent);
        // Without the suffix, the claimed Latin-1 is used, so the two UTF-8 bytes of "à" become
        // "Ã" and a no-break space. The default User-Agent contains "Chrome".
        assertEquals(List.of("CatalÃ\u00a0"), titles(fetch(server.url("/latin"), null, null, false)));
        assertEquals(true, server.userAgent.contains("Chrome"));
    }

    @Test
    public void followsRedirectsAndSkipsJunkAndBomBeforeTheFirstTag() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A UTF-8 byte order mark, a newline and " junk " come before the XML declaration, which
        // has no encoding attribute. The parse still finds the item and reads "é" correctly.
        body.write(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf});
        body.write(("\n junk " + rss(item("Bom é", "Mon, 01 Jan 2024 10:00:00 GMT")).replace(" encoding=\"UTF-8\"", "")
                .replace("<title>Bom", "<link>page</link><title>Bom")).getBytes(StandardCharsets.UTF_8));
        server.bodies.put("/feed/bom", body.toByteArray());
        // "/moved" answers with a 302 to "/feed/bom". The relative link "page" ends up as "/page"
        // on the server.
        server.put("/moved", "redirect:/feed/bom");
        RssFeed feed = fetch(server.url("/moved"), null, null, false);
        assertEquals(List.of("Bom é"), titles(feed));
        assertEquals(server.url("/page"), feed.getItems().get(0).getLink());

        // The second item stops partway through, so only the complete item before it is kept.
        server.put("/cut", rss(item("Whole", "Mon, 01 Jan 2024 10:00:00 GMT")).replace("</channel></rss>",
                "<item><title>Cut</title><description>Hello <b>bo"));
        assertEquals(List.of("Whole"), titles(fetch(server.url("/cut"), null, null, false)));
    }

    @Test
    public void appliesDateFormatOrIgnoresDates() {
        // The dates are day/month. With the "en;dd/MM/yyyy HH:mm" format, 05/03 is March and sorts
        // first.
        server.put("/dates", rss(item("January", "05/01/2024 10:00"), item("March", "05/03/2024 10:00"),
                item("February", "05/02/2024 10:00")));
        assertEquals(List.of("March", "February", "January"), titles(fetch(server.url("/dates"), "en;dd/MM/yyyy HH:mm", null, false)));
        // When dates are ignored, the items keep their document order and their date is null.
        RssFeed ignored = fetch(server.url("/dates"), "en;dd/MM/yyyy HH:mm", null, true);
        assertEquals(List.of("January", "March", "February"), titles(ignored));
        assertNull(ignored.getItems().get(0).getDate());
    }

    @Test
    public void replacesInLinksAndStopsAt25Items() {
        // Thirty undated items are served, but only the first 25 are kept. "?from=rss,#top"
        // replaces "?from=rss" with "#top" in each link, so item 24 ends in "/24#top".
        String[] items = new String[30];
        for (int i = 0; i < items.length; i++)
            items[i] = "<title>T" + i + "</title><link>https://site.example/" + i + "?from=rss</link>";
        server.put("/many", rss(items));
        RssFeed feed = fetch(server.url("/many"), null, "?from=rss,#top", true);
        assertEquals(25, feed.getItems().size());
        assertEquals("https://site.example/24#top", feed.getItems().get(24).getLink());
    }
}
