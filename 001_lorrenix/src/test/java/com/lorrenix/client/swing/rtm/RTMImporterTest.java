/*
 * Checks that the importer turns each Atom entry of a feed into one RTMContent whose task,
 * project, tags, due date, description and priority flags come from the entry's title and spans.
 * The test builds the feed text with the entry helper, parses it with dom4j, indexes the results
 * by task name and then checks each entry's fields. A page with no feed shows that content is then
 * reported as unavailable.
 */
package com.lorrenix.client.swing.rtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * The parser on the fields of the feed's entries: an Atom title, then content holding one XHTML div
 * of rtm_*_value spans and rtm_note_content divs.
 */
public class RTMImporterTest {

	/**
	 * Builds one entry as text with each argument inserted verbatim, so notes must already be
	 * markup (rtm_note_content divs) or empty; the spans always come in the order due, priority,
	 * tags, location, list, url.
	 */
	private static String entry(String name, String due, String priority, String tags, String location, String list,
			String url, String notes) {
		return "<entry><title type=\"html\">" + name + "</title><content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\">"
				+ "<span class=\"rtm_due_value\">" + due + "</span><span class=\"rtm_priority_value\">" + priority
				+ "</span><span class=\"rtm_tags_value\">" + tags + "</span><span class=\"rtm_location_value\">" + location
				+ "</span><span class=\"rtm_list_value\">" + list + "</span><span class=\"rtm_url_value\">" + url
				+ "</span>" + notes + "</div></content></entry>";
	}

	@Test
	public void theFeedsFieldsBecomeTheTaskFields() throws Exception {
		// The four entries cover notes plus a location, a link as the url, a due of never, and
		// none in every optional field.
		String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>milkman's tasks</title>"
				+ entry("Buy milk", "Fri 15 Jan 27 at 9:30am", "1", "errands, dairy", "Corner shop", "Shopping", "none",
						"<div class=\"rtm_note_content\">Two litres</div><div class=\"rtm_note_content\">Semi-skimmed</div>")
				+ entry("Report", "Mon 1 Feb 27", "2", "none", "none", "Work",
						"<a href=\"http://intranet.example/r\">http://intranet.example/r</a>", "")
				+ entry("Plumber", "never", "3", "phone", "none", "Home", "none", "")
				+ entry("Novel", "never", "none", "none", "none", "Home", "none", "") + "</feed>";
		RTMImporter importer = new RTMImporter(DocumentHelper.parseText(feed));
		Map<String, RTMContent> byName = new HashMap<String, RTMContent>();
		for (RTMContent c : importer.getRTMContent()) {
			byName.put(c.getTask(), c);
		}
		// The key set shows that each entry yields exactly one result with its title as the task,
		// and that the feed's own title yields none.
		assertEquals(new HashSet<String>(Arrays.asList("Buy milk", "Report", "Plumber", "Novel")), byName.keySet());

		RTMContent milk = byName.get("Buy milk");
		assertEquals("Shopping", milk.getProject());
		// The tags text is split on the comma and trimmed, so "errands, dairy" gives two tags with
		// no leading space.
		assertEquals(new HashSet<String>(Arrays.asList("errands", "dairy")), milk.getContext());
		assertEquals(new GregorianCalendar(2027, 0, 15, 9, 30).getTime(), milk.getDue());
		// Notes are joined by newlines and the location is appended last with a prefix; a location
		// of none adds nothing, as the other entries show.
		assertEquals("Two litres\nSemi-skimmed\nLocation: Corner shop", milk.getDescription());

		RTMContent report = byName.get("Report");
		// A tags value of none gives an empty set, not a set holding the word.
		assertEquals(Collections.emptySet(), report.getContext());
		assertEquals(new GregorianCalendar(2027, 1, 1).getTime(), report.getDue());
		// With no notes, the link text of the url span becomes the whole description.
		assertEquals("http://intranet.example/r", report.getDescription());
		// A due value of never gives no date.
		assertNull(byName.get("Plumber").getDue());
		// With no notes, url or location the description is empty, not null.
		assertEquals("", byName.get("Novel").getDescription());

		// Priority 1: important and urgent, 2: important, 3: urgent, none: neither.
		StringBuilder flags = new StringBuilder();
		for (String name : new String[] { "Buy milk", "Report", "Plumber", "Novel" }) {
			flags.append(byName.get(name).isImportant()).append(byName.get(name).isUrgent()).append(' ');
		}
		// Each pair reads important then urgent, in the order of the names array.
		assertEquals("truetrue truefalse falsetrue falsefalse ", flags.toString());
		// The page has no feed element, so the importer reports no content instead of throwing.
		assertFalse(new RTMImporter(DocumentHelper.parseText("<html><body>No such user</body></html>")).isContentAvailable());
	}
}
