// Stand-in for the Quorix client's updater and the update server behind it.
// -Dquorix.update=URL names the newest client; it is staged beside the client as .new when it differs.
package net;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

public class PreStartUpdate {

    public static boolean run(File clientJar, Consumer<String> status) throws Exception {
        String update = System.getProperty("quorix.update");
        if (update == null || update.isEmpty()) {
            status.accept("Up to date");
            return false;
        }
        status.accept("Downloading update...");
        byte[] newest;
        try (InputStream in = new URL(update).openStream()) {
            newest = in.readAllBytes();
        }
        if (Arrays.equals(newest, Files.readAllBytes(clientJar.toPath()))) {
            status.accept("Up to date");
            return false;
        }
        Files.write(new File(clientJar.getPath() + ".new").toPath(), newest);
        return true;
    }
}
