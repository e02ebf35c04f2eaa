/*
 * Drives SoundBoxActivity against served box lists and zip archives, checking the row buttons, the
 * files a download leaves in the box folder, the toasts and the broadcasts that announce a changed
 * pack. Downloads run in the background, so their results are awaited with waitFor, while deletion
 * is checked straight after its click. broadcasts returns every broadcast sent so far, so tests
 * compare its size before and after an action.
 */
package com.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SoundBoxActivityTest extends AppTestBase {

    /**
     * File.list gives null when the box folder does not exist, and then sorting is skipped;
     * otherwise sorting gives Arrays.equals a fixed order.
     */
    private static String[] files(String box) {
        String[] names = SoundBoxRepo.boxDir(RuntimeEnvironment.getApplication(), box).list();
        if (names != null) Arrays.sort(names);
        return names;
    }

    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void listsBoxesThenDownloadsRedownloadsAndDeletes() {
        SoundBoxActivity s = openSoundBox(launch().get());
        LinearLayout rows = s.findViewById(R.id.boxList);
        // The default list yields two rows, and once they appear the hint is hidden.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals(View.GONE, s.findViewById(R.id.tvBoxHint).getVisibility());
        assertEquals("鸡哥精选", text(((LinearLayout) rows.getChildAt(0)).getChildAt(0)));
        assertTrue(server.requests.contains("https://soundbox.example/yyh/yy.txt"));
        TextView download = boxButton(rows, 0, 0);
        TextView delete = boxButton(rows, 0, 1);
        assertEquals(s.getString(R.string.soundbox_download), text(download));

        download.performClick();
        // The button is disabled as soon as the download starts, before it finishes.
        assertFalse(download.isEnabled());
        // The done toast carries the count of audio files saved, which is three for the default
        // box.
        String done = s.getString(R.string.soundbox_done, 3);
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(s.getString(R.string.soundbox_installed), text(((LinearLayout) rows.getChildAt(0)).getChildAt(1)));
        assertTrue(Arrays.equals(new String[] {"咯咯哒.mp3", "打鸣.mp3", "曲_小调.mp3"}, files("鸡哥精选")));
        // Installing ends with a PACK_CHANGED broadcast, and the row then offers redownload and
        // shows delete.
        assertEquals("com.dravoria.PACK_CHANGED", broadcasts().get(broadcasts().size() - 1).getAction());
        assertEquals(s.getString(R.string.soundbox_redownload), text(download));
        assertEquals(View.VISIBLE, delete.getVisibility());

        download.performClick();
        waitFor(() -> download.isEnabled());
        // A second install over the first still leaves three files.
        assertEquals(3, files("鸡哥精选").length);

        int sent = broadcasts().size();
        // Deleting takes effect on the click itself, so no waitFor is needed before checking the
        // folder, the toast, the label and the one extra broadcast.
        delete.performClick();
        assertFalse(SoundBoxRepo.isInstalled(s, "鸡哥精选"));
        assertEquals(s.getString(R.string.soundbox_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(s.getString(R.string.soundbox_download), text(download));
        assertEquals(sent + 1, broadcasts().size());
    }

    @Test
    public void listHintsWhenEmptyOrUnreachable() throws Exception {
        // A list made of one blank line has no boxes, which shows the empty hint. Serving null
        // makes the list fetch fail, which shows the fail hint.
        serve("soundbox.example/yyh/yy.txt", "\n");
        MainActivity a = launch().get();
        SoundBoxActivity empty = openSoundBox(a);
        TextView hint = empty.findViewById(R.id.tvBoxHint);
        waitFor(() -> hint.getText().toString().equals(empty.getString(R.string.soundbox_empty)));

        serve("soundbox.example/yyh/yy.txt", null);
        SoundBoxActivity failed = openSoundBox(a);
        TextView failHint = failed.findViewById(R.id.tvBoxHint);
        waitFor(() -> failHint.getText().toString().equals(failed.getString(R.string.soundbox_list_fail)));
    }

    @Test
    public void downloadKeepsOnlyMp3sByFileNameAndFailsWithoutThem() throws Exception {
        // Entries under / or \ folders are saved by the last part of their name, the upper-case
        // .MP3 extension counts, and the text entry is skipped, which leaves two files.
        zip("soundbox.example/yyh/jige.zip", "a/b/叫.mp3", "c\\曲_歌.MP3", "说明.txt");
        zip("soundbox.example/yyh/chenming.zip", "说明.txt");
        // The second box's archive holds no mp3, and the third box's archive is not served.
        serve("soundbox.example/yyh/yy.txt", "鸡哥精选\nhttp://soundbox.example/yyh/jige.zip\n"
                + "晨鸣合集\nhttp://soundbox.example/yyh/chenming.zip\n"
                + "不存在\nhttp://soundbox.example/yyh/none.zip\n");
        SoundBoxActivity s = openSoundBox(launch().get());
        LinearLayout rows = s.findViewById(R.id.boxList);
        waitFor(() -> rows.getChildCount() == 3);

        boxButton(rows, 0, 0).performClick();
        waitFor(() -> s.getString(R.string.soundbox_done, 2).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Arrays.equals(new String[] {"叫.mp3", "曲_歌.MP3"}, files("鸡哥精选")));

        boxButton(rows, 1, 0).performClick();
        String noAudio = s.getString(R.string.soundbox_fail, "音盒内没有音频");
        waitFor(() -> noAudio.equals(ShadowToast.getTextOfLatestToast()));

        int sent = broadcasts().size();
        boxButton(rows, 2, 0).performClick();
        // A missing archive fails with its HTTP status in the toast; the button is enabled again
        // and no broadcast is sent.
        waitFor(() -> s.getString(R.string.soundbox_fail, "HTTP 404").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(boxButton(rows, 2, 0).isEnabled());
        assertEquals(sent, broadcasts().size());
    }

    private void zip(String path, String... entries) throws Exception {
        // The path begins with the host name, matching the served addresses. Every entry gets the
        // same three bytes, since only the names matter here.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(www, path)))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                out.write(new byte[] {1, 2, 3});
                out.closeEntry();
            }
        }
    }
}
