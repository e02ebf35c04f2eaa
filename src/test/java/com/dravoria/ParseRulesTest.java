/*
 * Feeds hand-written texts straight to the static parsers and the version comparison and checks
 * what they return, so the tests share no state. Notice and update texts that break their format
 * must give null.
 */
package com.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** The text formats that the notice, update, box list and settings list files follow. */
public class ParseRulesTest {

    @Test
    public void noticeNeedsTitleAndFlagAndTakesTheFirstNonBlankLineAsTitle() {
        // Leading blank lines are skipped and the title is trimmed. After the flag line, the
        // content keeps its inner blank line, drops the trailing one and turns CRLF into LF.
        NoticeChecker.Info info = NoticeChecker.parse("\r\n\r\n  标题 \r\n开\r\n第一行\r\n\r\n第二行\r\n");
        assertEquals("标题", info.title);
        assertTrue(info.enabled);
        assertEquals("第一行\n\n第二行", info.content);
        for (String on : new String[] {"开启", "開", "ON", "1", "True", "yes", "open"}) {
            assertTrue(on, NoticeChecker.parse("t\n" + on).enabled);
        }
        for (String off : new String[] {"关", "off", "0", ""}) {
            assertFalse(off, NoticeChecker.parse("t\n" + off + "\nx").enabled);
        }
        assertNull(NoticeChecker.parse("只有一行"));
        assertNull(NoticeChecker.parse(" \n "));
    }

    @Test
    public void updateTakesTheLastLineAsApkAndTheMiddleAsChangelog() {
        UpdateChecker.Info four = UpdateChecker.parse("名\n1.2\n修复\nhttps://u.example/a.apk");
        assertEquals("1.2", four.version);
        assertEquals("修复", four.changelog);
        assertEquals("https://u.example/a.apk", four.apkUrl);
        // Every line between the version and the last one joins the changelog, trimmed and joined
        // with LF. The closing CRLF does not make an empty last line.
        UpdateChecker.Info more = UpdateChecker.parse("名\r\n1.3\r\n一\r\n 二 \r\nhttp://u.example/b.apk\r\n");
        assertEquals("一\n二", more.changelog);
        assertEquals("http://u.example/b.apk", more.apkUrl);
        // Three lines leave no changelog, and a last line without a scheme is refused.
        assertNull(UpdateChecker.parse("名\n1.2\nhttp://u.example/a.apk"));
        assertNull(UpdateChecker.parse("名\n1.2\n修复\nu.example/a.apk"));
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        assertTrue(UpdateChecker.isNewer("1.2", "1.1"));
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"));
        assertTrue(UpdateChecker.isNewer("1.1.1", "1.1"));
        // A missing part counts as zero, so 1.1.0 is not newer than 1.1, while 1.1.1 is.
        assertFalse(UpdateChecker.isNewer("1.1.0", "1.1"));
        assertFalse(UpdateChecker.isNewer("1.1", "1.1"));
        assertFalse(UpdateChecker.isNewer("1.0.9", "1.1"));
        // A non-numeric tail does not stop the comparison, so 1.2-beta still beats 1.1. An empty
        // candidate loses to 1.1, and any version beats a null current one.
        assertTrue(UpdateChecker.isNewer("1.2-beta", "1.1"));
        assertFalse(UpdateChecker.isNewer("", "1.1"));
        assertTrue(UpdateChecker.isNewer("1.0", null));
    }

    @Test
    public void listsPairNamesWithUrlsAndRealignAfterANameWithoutOne() {
        // Trace: 甲 pairs with its address across a blank line, 乙 is dropped because a name follows
        // it, 丙 takes the upper-case HTTPS address and 丁 has none, which leaves two entries.
        String text = "\n甲\n\nhttp://a.example/1\n乙\n丙\r\nHTTPS://c.example/3\n丁\n";
        List<SoundBoxRepo.Box> boxes = SoundBoxRepo.parseList(text);
        assertEquals(2, boxes.size());
        assertEquals("甲", boxes.get(0).name);
        assertEquals("丙", boxes.get(1).name);
        assertEquals("HTTPS://c.example/3", boxes.get(1).zipUrl);
        List<RemoteSettingsList.Item> items = RemoteSettingsList.parse(text);
        assertEquals(2, items.size());
        assertEquals("http://a.example/1", items.get(0).url);
        assertEquals("丙", items.get(1).name);
    }
}
