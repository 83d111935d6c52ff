/*
 * Tests a launcher that starts a client jar named by the quorix.client property and first applies
 * any update staged beside it as the client path plus ".new". Each test copies a built client into
 * a temporary directory and points the property at the copy. It also captures standard output and
 * error so the launcher's messages can be checked. tearDown restores both streams and clears both
 * properties, so no test leaks state into the next. The tests cover a replacement that keeps the
 * previous client as ".old", the deletion of invalid updates, an update fetched through
 * quorix.update, and a rollback when the updated client fails to load.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    @TempDir
    File dir;
    File client;
    File old;
    byte[] original;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * The real streams are saved when the test instance is built, before setUp swaps them out, so
     * that tearDown can put them back.
     */
    final PrintStream stdout = System.out;
    final PrintStream stderr = System.err;

    @BeforeEach
    void setUp() throws Exception {
        client = new File(dir, "QuorixClient.bin");
        // The path is relative to the working directory, so the build must have produced this
        // client before the tests run.
        Files.copy(new File("target/client/QuorixClient.bin").toPath(), client.toPath());
        old = new File(client.getPath() + ".old");
        // This snapshot of the client before any update is what rollbacks and rejected updates are
        // compared against.
        original = bytes(client);
        System.setProperty("quorix.client", client.getPath());
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void tearDown() {
        System.setOut(stdout);
        System.setErr(stderr);
        System.clearProperty("quorix.client");
        System.clearProperty("quorix.update");
    }

    // A jar with the given Main-Class and an extra entry, holding the stand-in client's classes when withClient is set
    File jar(String name, String mainClass, boolean withClient) throws Exception {
        File file = new File(dir, name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest);
             JarFile from = new JarFile(client)) {
            // This entry is written with no data, so a jar built with withClient false names a
            // Main-Class it does not contain.
            jar.putNextEntry(new JarEntry("update.txt"));
            if (withClient) {
                for (JarEntry e : Collections.list(from.entries())) {
                    if (e.getName().endsWith(".class")) {
                        jar.putNextEntry(new JarEntry(e.getName()));
                        jar.write(from.getInputStream(e).readAllBytes());
                    }
                }
            }
        }
        return file;
    }

    byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    void missingClientIsReported() throws Exception {
        String missing = new File(dir, "nothing-here").getPath();
        System.setProperty("quorix.client", missing);
        Launcher.main(new String[0]);
        // trim drops the trailing line break, so only the message text is compared.
        assertEquals("Quorix's client file is missing: " + missing, err.toString().trim());
        assertEquals("", out.toString());
    }

    @Test
    void startsTheClientWithItsArgs() throws Exception {
        Launcher.main(new String[]{"a", "b"});
        assertTrue(out.toString().contains("Quorix client started with [a, b] (quorix.launcher=1)"), out.toString());
    }

    @Test
    void stagedUpdateReplacesTheClientAndKeepsTheOldOne() throws Exception {
        File update = jar("QuorixClient.bin.new", "Quorix", false);
        byte[] updated = bytes(update);
        // This name is the client path plus ".new", which is where a staged update is looked for.
        assertTrue(Launcher.applyStagedUpdate(client));
        assertArrayEquals(updated, bytes(client));
        assertArrayEquals(original, bytes(old));
        assertFalse(update.exists());
    }

    @Test
    void badStagedUpdatesAreDeletedAndTheClientIsKept() throws Exception {
        // With no staged file present, nothing is applied.
        assertFalse(Launcher.applyStagedUpdate(client));

        File notAJar = new File(dir, "QuorixClient.bin.new");
        Files.write(notAJar.toPath(), "not a jar".getBytes());
        assertFalse(Launcher.applyStagedUpdate(client));
        assertTrue(err.toString().contains("Could not apply the downloaded update"));
        assertFalse(notAJar.exists());

        // This jar has loadable classes, but its Main-Class "Other" does not match "Quorix", so it
        // is rejected.
        File other = jar("QuorixClient.bin.new", "Other", true);
        assertFalse(Launcher.applyStagedUpdate(client));
        assertTrue(err.toString().contains("Ignoring the downloaded update"));
        assertFalse(other.exists());

        assertArrayEquals(original, bytes(client));
        // No backup exists because no update was ever applied.
        assertFalse(old.exists());
    }

    @Test
    void preStartUpdateIsAppliedAndStarted() throws Exception {
        File update = jar("newest.bin", "Quorix", true);
        byte[] updated = bytes(update);
        // A file URI lets the update be read locally, and because its bytes differ from the client
        // it gets staged.
        System.setProperty("quorix.update", update.toURI().toString());
        Launcher.main(new String[]{"x"});
        assertArrayEquals(updated, bytes(client));
        assertArrayEquals(original, bytes(old));
        assertTrue(out.toString().contains("Quorix client started with [x]"));

        assertTrue(old.delete());
        // On the second run the update's bytes equal the client's, so nothing is staged and no new
        // backup appears.
        Launcher.main(new String[]{"x"});
        assertFalse(old.exists());
        assertArrayEquals(updated, bytes(client));
    }

    @Test
    void brokenUpdateIsRolledBack() throws Exception {
        jar("QuorixClient.bin.new", "Quorix", false);
        Launcher.main(new String[]{"y"});
        assertTrue(err.toString().contains("The updated client failed to load (java.lang.ClassNotFoundException: Quorix)"
                + " - going back to the previous version."), err.toString());
        assertArrayEquals(original, bytes(client));
        assertTrue(out.toString().contains("Quorix client started with [y]"));
        // The broken client's file was closed before the rollback replaced it
        String open = "";
        // On Linux each entry links to a file this process has open, and a file that was replaced
        // while still open shows with a " (deleted)" suffix.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open += Files.readSymbolicLink(fd.toPath()) + "\n";
            } catch (IOException ignored) {
            }
        }
        assertFalse(open.contains(client.getCanonicalPath() + " (deleted)"), open);

        // With a classless client and no staged update, the load failure reaches the caller as
        // ClassNotFoundException.
        Files.copy(jar("empty.bin", "Quorix", false).toPath(), client.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertThrows(ClassNotFoundException.class, () -> Launcher.main(new String[0]));
    }
}
