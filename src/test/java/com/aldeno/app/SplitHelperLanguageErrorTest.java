/*
 * Checks that a split-install error reaches SplitHelper's callback for a language request. It
 * writes a local-testing config whose default install error is NETWORK_ERROR, asks for German, and
 * uses SplitHelperTest's Recorder and await to wait for the terminal event.
 */
package com.aldeno.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Play Core reads local_testing_config.xml once, at its first install: this class has a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class SplitHelperLanguageErrorTest {
    @Test
    public void languageInstallErrorReachesCallback() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This is the same local_testing folder under external files that SplitHelperTest uses.
        File dir = new File(app.getExternalFilesDir(null), "local_testing");
        dir.mkdirs();
        Files.write(new File(dir, "local_testing_config.xml").toPath(),
                "<local-testing-config><split-install-errors defaultErrorCode=\"NETWORK_ERROR\" /></local-testing-config>".getBytes());
        SplitHelperTest.Recorder recorder = new SplitHelperTest.Recorder();
        SplitHelper.getInstance(app).installLanguage("de", recorder);
        SplitHelperTest.await(recorder);
        // The last event is passed as the message, so a failure shows what was actually heard.
        assertTrue(recorder.last(), recorder.last().startsWith("failed lang:de -6 "));
    }
}
