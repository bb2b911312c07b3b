/*
 * Checks MediastreamInstallation.id. The first call asks the host for an id and stores it in the
 * INSTALLATION file; later calls reuse it. A host that refuses the connection yields a random
 * UUID, and an interrupted request throws and writes no file.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import example.videohost.VideoPlatform;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediastreamInstallationTest {
    /**
     * Port 1 on localhost, where nothing is expected to listen, so requests there fail at once.
     */
    private static final String SILENT_HOST = "http://localhost:1/";

    /** A new installation: no INSTALLATION file, and no id kept by an earlier test in this JVM. */
    private static File newInstallation(Context context) throws Exception {
        // Clears the static cache by reflection; otherwise id would return the value an earlier
        // test left there.
        Field kept = MediastreamInstallation.class.getDeclaredField("uniqueID");
        kept.setAccessible(true);
        kept.set(null, null);
        File installation = new File(context.getFilesDir(), "INSTALLATION");
        installation.delete();
        return installation;
    }

    @Test
    public void asksThePlatformOnceAndFallsBackToARandomId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File installation = newInstallation(context);
        String id = MediastreamInstallation.id(context, VideoPlatform.start());
        assertTrue(VideoPlatform.ids.contains(id));
        assertEquals(id, new String(Files.readAllBytes(installation.toPath())));
        // Pointing at the failing host still returns the stored id, which shows the platform is
        // not asked again.
        assertEquals(id, MediastreamInstallation.id(context, SILENT_HOST));

        newInstallation(context);
        String random = MediastreamInstallation.id(context, SILENT_HOST);
        // The round trip through UUID.fromString proves the fallback is a canonical UUID.
        assertEquals(random, UUID.fromString(random).toString());
        assertFalse(VideoPlatform.ids.contains(random));

        newInstallation(context);
        // This socket accepts connections into its backlog but never answers, so the request hangs
        // until the interrupt set below ends it.
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread.currentThread().interrupt();
            String host = "http://localhost:" + silent.getLocalPort() + "/";
            assertThrows(RuntimeException.class, () -> MediastreamInstallation.id(context, host));
        }
        // Nothing is written when the request throws, and the next call still produces an id.
        assertFalse(installation.exists());
        assertFalse(MediastreamInstallation.id(context, SILENT_HOST).isEmpty());
    }
}
