/*
 * Each test starts from the same files and a fresh outbox, and a server that serves the copied
 * files and writes into that outbox. The test also watches every MediaPlayer the app creates. The
 * static helpers drive the app only through its UI. launch starts MainActivity from the package's
 * launch intent; open follows a tapped button to the activity it starts and sets that activity up.
 * waitFor pumps the main looper until a condition holds, nextDialog waits for a new dialog, and
 * install writes box files straight into SoundBoxRepo's folder, with no download involved.
 */
package com.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.StubServer;

/**
 * Each test runs the stand-in of stubs/ on its own copy of stubs/www, starts the app as the
 * launcher does, and plays media through Robolectric's MediaPlayer (every source lasts 300 ms).
 */
public abstract class AppTestBase {

    /**
     * JUnit creates a fresh folder per test and deletes it afterwards, so www and outbox never
     * carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected File www;
    protected File outbox;
    protected StubServer server;
    /**
     * Filled by the create listener in creation order; tests count it to see how many players a
     * tap made.
     */
    protected final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        www = tmp.newFolder("www");
        outbox = tmp.newFolder("outbox");
        Path from = Paths.get("stubs/www");
        // Files.walk lists a directory before its contents, so createDirectories always runs
        // before any copy into that directory; the root itself maps to www, which already exists.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = www.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        server = StubServer.start(www, outbox);
        // Every source gets a 300 ms duration and no preparation delay, so idling the looper for a
        // second lets any track finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopStandIn() {
        // server is null when a test has already stopped it and cleared the field.
        if (server != null) server.stop();
    }

    /** Replaces a file of the stand-in; null deletes it. */
    protected void serve(String path, String text) throws Exception {
        // path is relative to www, a host folder followed by the file's path, as the launch tests
        // use it.
        File f = new File(www, path);
        if (text == null) f.delete();
        else Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static void waitFor(BooleanSupplier done) {
        // Gives up after 10 seconds; each round runs queued main-looper work, checks the
        // condition, then sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static AlertDialog nextDialog(AlertDialog previous) {
        // Waits for a showing dialog that is not the previous one; pass null to accept the first
        // dialog shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** MainActivity as the launcher starts it. */
    protected static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dravoria");
        // Fails if the launcher entry does not point at MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Taps a view that starts another screen, and starts that screen from the intent. */
    protected static <T extends Activity> T open(Activity from, View button, Class<T> screen) {
        button.performClick();
        // getNextStartedActivity consumes the intent, so a later call sees only activities started
        // after this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Boxes tab, then its button to the box manager (no box installed). */
    protected static SoundBoxActivity openSoundBox(MainActivity a) {
        ((ViewGroup) a.findViewById(R.id.bottomBar)).getChildAt(1).performClick();
        // The empty boxes tab puts a hint group first in tabContent, whose second child is the
        // button to the box manager.
        ViewGroup hint = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabContent)).getChildAt(0);
        return open(a, hint.getChildAt(1), SoundBoxActivity.class);
    }

    /** A box row's download (0) or delete (1) button. */
    protected static TextView boxButton(ViewGroup rows, int row, int button) {
        // Child 3 of a row is the group that holds the download and delete buttons.
        return (TextView) ((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(3)).getChildAt(button);
    }

    protected static void install(String box, String... files) throws Exception {
        File dir = SoundBoxRepo.boxDir(RuntimeEnvironment.getApplication(), box);
        dir.mkdirs();
        // Each file holds one byte; in the tests, names with the 曲_ prefix show up as music and
        // the others as sound effects.
        for (String f : files) Files.write(new File(dir, f).toPath(), new byte[] {1});
    }

    protected static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    protected static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        // Each child must be a TextView, or the cast in text fails.
        for (int i = 0; i < group.getChildCount(); i++) out.add(text(group.getChildAt(i)));
        return out;
    }
}
