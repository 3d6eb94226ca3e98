/*
 * Runs the build step end to end against the local AppcircleServer, which is started once for the
 * class and shared by every test. Each test gets a fresh temporary workspace and a fresh log
 * buffer, and calls the step through AppcircleEnterpriseStoreExample.upload, the same path main
 * takes. The tests cover the outcomes a build can see: completion, cancellation by the server, a
 * refused token, and the display name.
 */
package io.jenkins.plugins.appcircle.enterprise.app.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import appcircle.stub.AppcircleServer;
import hudson.AbortException;

/**
 * The step's job, run as the example runs it, against the Appcircle API stand-in.
 */
class AppcircleEnterpriseStoreTest
{
    private static HttpServer appcircle;

    @TempDir
    File workspace;

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void startAppcircle() throws Exception
    {
        // Port 0 lets the system pick a free port, and "key" is the only personal access key this
        // server accepts, so "wrong" is refused.
        appcircle = AppcircleServer.start(0, "key");
        String url = "http://localhost:" + appcircle.getAddress().getPort();
        // perform reads these properties each time it runs, so setting them once before any test
        // sends both the token request and the API calls to the one local server.
        System.setProperty(AppcircleEnterpriseStore.class.getName() + ".authUrl", url);
        System.setProperty(AppcircleEnterpriseStore.class.getName() + ".apiUrl", url);
    }

    @AfterAll
    static void stopAppcircle()
    {
        appcircle.stop(0);
    }

    private void upload(String token) throws Exception
    {
        // The log stream flushes automatically, so log.toString() already holds every line the
        // step printed.
        AppcircleEnterpriseStoreExample.upload(token, "app.apk", workspace, new PrintStream(log, true));
    }

    @Test
    void uploadsAnAppUntilCompleted() throws Exception
    {
        // The server treats an upload as an app only when the name ends in .ipa, .apk or .aab and
        // the content starts with "PK", the ZIP signature. A zip with a single entry meets both
        // conditions.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(workspace, "app.apk"))))
        {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        upload("key");
        assertTrue(log.toString().contains("Upload of app.apk completed."), log.toString());
    }

    @Test
    void failsWhenAppcircleCancelsTheTask() throws Exception
    {
        // Plain text fails the "PK" check. The server answers Running once and then Canceled, and
        // perform turns the poller's failure into an AbortException that carries the cancel
        // message.
        Files.writeString(new File(workspace, "app.apk").toPath(), "not an app");
        String reason = assertThrows(AbortException.class, () -> upload("key")).getMessage();
        assertTrue(reason.contains("was canceled by Appcircle. State: Canceled."), reason);
    }

    @Test
    void failsWhenTheTokenIsRefused()
    {
        // A key that does not match makes the server answer 401, and call() builds this exact
        // message from the refusal text and the status.
        assertEquals("Appcircle refused the personal API token: HTTP 401.",
                assertThrows(AbortException.class, () -> upload("wrong")).getMessage());
    }

    @Test
    void displayNameComesFromMessages()
    {
        // The name comes from the Messages resource bundle, so this test pins the text shown in
        // the job configuration.
        assertEquals("Appcircle Enterprise App Store", new AppcircleEnterpriseStore.DescriptorImpl().getDisplayName());
    }
}
