/*
 * Drives SplitHelper against Play Core's local-testing mode. module() writes a zero-filled apk of
 * a chosen size. startHeld and install begin a request while ShadowHeldClock parks the background
 * download thread, so SplitHelper learns the session ID first. await and idleUntil then pump the
 * main looper until the Recorder hears a terminal callback. app, dir and helper are static and are
 * set up by the first test to run. The clock's static hold flag is shared as well, which is why
 * tearDown always releases it.
 */
package com.aldeno.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * SplitHelper's jobs on Play Feature Delivery's local-testing mode, which serves the module files the
 * tests write. SplitHelper and the library's factory keep the first test's context for the whole JVM,
 * so the tests use that context's folder and module names of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHeldClock.class)
public class SplitHelperTest {
    /**
     * This must match the tag SplitHelper logs under, because getLogsForTag filters on it.
     */
    static final String TAG = "AldeNo.SplitHelper";
    private static Context app;
    private static File dir;
    private static SplitHelper helper;

    @Before
    public void setUp() {
        // The fields are filled only while helper is still null, so later tests reuse the same
        // context and folder that SplitHelper kept.
        if (helper == null) {
            app = RuntimeEnvironment.getApplication();
            dir = new File(app.getExternalFilesDir(null), "local_testing");
            dir.mkdirs();
            helper = SplitHelper.getInstance(app);
        }
        // The log is cleared so each test counts only the SplitHelper entries it produced itself.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Releasing here keeps a test that fails while held from leaving a background thread
        // blocked in sleep.
        ShadowHeldClock.release();
    }

    @Test
    public void installedModules() throws Exception {
        // An empty list counts as all installed.
        assertTrue(helper.areModulesInstalled(Collections.emptyList()));
        // Writing the apk alone does not make the module installed; that takes the install below.
        module("query", 100);
        assertFalse(helper.getInstalledModules().contains("query"));
        assertFalse(helper.areModulesInstalled(asList("query")));

        install(asList("query"), new Recorder());
        assertTrue(helper.getInstalledModules().contains("query"));
        assertTrue(helper.areModulesInstalled(asList("query")));
        // A single absent name makes the whole check false.
        assertFalse(helper.areModulesInstalled(asList("query", "absent")));
    }

    @Test
    public void installReportsProgressThenInstalled() throws Exception {
        // The two files give a total of 1000 + 500 = 1500 bytes, and progress is expected at 0,
        // 500, 1000 and then 1500 before the installed event.
        module("maps", 1000);
        module("chat", 500);
        Recorder first = new Recorder();
        install(asList("maps", "chat"), first);
        assertEquals(asList("progress 0/1500", "progress 500/1500", "progress 1000/1500", "progress 1500/1500",
                "installed [maps, chat]"), first.events);

        // Once it has ended, the first request hears nothing of a later one.
        module("news", 10);
        install(asList("news"), new Recorder());
        // first still holds exactly its five events, so the second session's callbacks did not
        // reach it.
        assertEquals(5, first.events.size());

        // Installed modules and an empty list answer at once, without Play Core.
        Recorder installed = new Recorder();
        // maps and news are both installed by now, so each call answers at once with the list as
        // given, and an empty list gives installed [].
        helper.installModules(asList("maps", "news"), installed);
        helper.installModule("chat", installed);
        helper.installModules(Collections.emptyList(), installed);
        assertEquals(asList("installed [maps, news]", "installed [chat]", "installed []"), installed.events);
    }

    @Test
    public void unavailableModuleFails() throws Exception {
        Recorder recorder = new Recorder();
        // No missing.apk was written, so Play Core has nothing to serve.
        helper.installModule("missing", recorder);
        await(recorder);
        // The failure event must carry both -2 and the name errorCodeToString gives for
        // MODULE_UNAVAILABLE.
        String tag = SplitHelper.errorCodeToString(SplitInstallErrorCode.MODULE_UNAVAILABLE);
        assertTrue(recorder.events.get(0), recorder.events.get(0).startsWith("failed [missing] -2 ")
                && recorder.events.get(0).contains(tag));
        assertFalse(helper.getInstalledModules().contains("missing"));
    }

    @Test
    public void deferredInstallAndUninstallReachPlayCore() {
        // Four calls are made, but only two log entries are expected, one each for the maps
        // install and the maps uninstall; the empty lists add none.
        helper.deferredInstall(Collections.emptyList());
        helper.deferredUninstall(Collections.emptyList());
        helper.deferredInstall(asList("maps"));
        helper.deferredUninstall(asList("maps"));
        // Running the main looper lets Play Core's failure listeners run, so SplitHelper can log
        // them.
        ShadowLooper.idleMainLooper();
        // Local testing has no deferred requests: Play Core answers API_NOT_AVAILABLE, and SplitHelper logs it.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        assertEquals(2, logs.size());
        assertEquals("deferredInstall failed", logs.get(0).msg);
        assertEquals("deferredUninstall failed", logs.get(1).msg);
        for (ShadowLog.LogItem log : logs) {
            assertEquals(SplitInstallErrorCode.API_NOT_AVAILABLE, ((SplitInstallException) log.throwable).getErrorCode());
        }
    }

    @Test
    public void cancelActiveInstall() throws Exception {
        // No session: nothing is sent (a request for session 0 would be refused and logged).
        helper.cancelActiveInstall();
        // The looper is run so any refusal that had been posted would already be in the log.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());

        // A session held in DOWNLOADING, canceled twice before Play Core's answer arrives.
        module("video", 300);
        Recorder recorder = new Recorder();
        // When this returns, the session is parked in DOWNLOADING and SplitHelper holds its ID.
        startHeld(asList("video"), recorder);
        helper.cancelActiveInstall();
        // The second cancel arrives before any answer; the assertion below still demands a single
        // canceled event.
        helper.cancelActiveInstall();
        // Releasing lets the background thread leave sleep so Play Core can finish the
        // cancellation.
        ShadowHeldClock.release();
        await(recorder);
        // Running the looper once more drains late callbacks before the events are counted.
        ShadowLooper.idleMainLooper();
        assertEquals("canceled [video]", recorder.last());
        assertEquals(1, Collections.frequency(recorder.events, "canceled [video]"));
        assertTrue(ShadowLog.getLogsForTag(TAG).stream().anyMatch(l -> l.msg.startsWith("cancelInstall requested")));
        assertFalse(helper.getInstalledModules().contains("video"));
    }

    @Test
    public void confirmationIsForwardedAndRefused() {
        // A real activity is needed to host a confirmation dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The session has ID 7, is in DOWNLOADING, has 0 of 10 bytes and covers maps with no
        // languages; for this state the method returns false.
        SplitInstallSessionState state = SplitInstallSessionState.create(7, SplitInstallSessionStatus.DOWNLOADING,
                0, 0, 10, asList("maps"), Collections.emptyList());
        assertFalse(helper.startConfirmationDialog(activity, state));
    }

    @Test
    public void errorCodeNames() {
        assertEquals("NETWORK_ERROR", SplitHelper.errorCodeToString(SplitInstallErrorCode.NETWORK_ERROR));
        // A code that has no name is written as UNKNOWN followed by the number in parentheses.
        assertEquals("UNKNOWN(42)", SplitHelper.errorCodeToString(42));
    }

    @Test
    public void installLanguage() throws Exception {
        module("maps", 10);
        Recorder recorder = new Recorder();
        helper.installLanguage("fr", recorder);
        // The test polls a fresh manager from the factory until fr is listed among the installed
        // languages, or until idleUntil gives up.
        idleUntil(() -> SplitInstallManagerFactory.create(app).getInstalledLanguages().contains("fr"));
        assertTrue(SplitInstallManagerFactory.create(app).getInstalledLanguages().contains("fr"));
        // A language install that succeeds leaves the recorder with no events at all.
        assertTrue(recorder.events.isEmpty());
    }

    private static void module(String name, int bytes) throws Exception {
        dir.mkdirs();
        // The file's size sets the byte totals that the progress events report.
        Files.write(new File(dir, name + ".apk").toPath(), new byte[bytes]);
    }

    /** Starts an install whose Play Core session is held in DOWNLOADING once SplitHelper knows its ID. */
    private static void startHeld(List<String> modules, Recorder recorder) throws Exception {
        // The hold must be set before the install starts, or the background thread could sleep
        // past it unblocked.
        ShadowHeldClock.hold();
        helper.installModules(modules, recorder);
        // This blocks the test thread until the download thread is parked in sleep.
        ShadowHeldClock.awaitHeld();
        // Running the main looper then delivers the session's first callbacks, so SplitHelper
        // takes the session ID while the download is still parked.
        ShadowLooper.idleMainLooper();
    }

    /** Installs in a device's order: SplitHelper knows the session's ID before it ends. */
    private static void install(List<String> modules, Recorder recorder) throws Exception {
        startHeld(modules, recorder);
        // Releasing lets the download continue through its remaining steps.
        ShadowHeldClock.release();
        await(recorder);
    }

    /** Runs the main looper until the recorder hears a terminal callback. */
    static void await(Recorder recorder) throws InterruptedException {
        idleUntil(recorder::ended);
        // The assertion message carries the events heard so far, so a timeout shows where the
        // install stopped.
        assertTrue(recorder.events.toString(), recorder.ended());
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms each, about five seconds, are tried; on timeout this returns
        // quietly, and callers check the result themselves.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            // A real sleep gives Play Core's background thread time to move on between rounds of
            // the looper.
            Thread.sleep(10);
        }
    }

    /**
     * Turns each callback into a short string so tests can compare whole event lists.
     */
    static final class Recorder implements SplitHelper.Callback {
        final List<String> events = new ArrayList<>();

        String last() {
            // The result is null when nothing has been heard yet.
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }

        boolean ended() {
            // Any event that is not progress counts as terminal, and that includes confirm.
            return last() != null && !last().startsWith("progress");
        }

        @Override public void onProgress(String summary, long bytes, long total) { events.add("progress " + bytes + "/" + total); }
        @Override public void onInstalled(List<String> modules) { events.add("installed " + modules); }
        @Override public void onFailed(String summary, int code, String message) { events.add("failed " + summary + " " + code + " " + message); }
        @Override public void onCanceled(List<String> modules) { events.add("canceled " + modules); }
        @Override public void onRequiresConfirmation(SplitInstallSessionState state) { events.add("confirm"); }
    }
}
