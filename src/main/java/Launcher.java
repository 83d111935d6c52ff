/*
 * Starts a client jar in its own class loader after bringing in any staged update. main finds the
 * client file and swaps in a checked ".new" file. It then runs the client's own updater,
 * net.PreStartUpdate, in a separate loader for at most 25 seconds, and applies a second swap if
 * that updater reports one staged. A delayed status window is shown during the update and closed
 * before the client starts. If the client fails to link or its entry class or main is missing, and
 * this launch replaced the file, the ".old" backup is restored and the client is started once
 * more.
 */
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.Consumer;

public class Launcher {

    /**
     * Used both as the class start loads and as the Main-Class value looksLikeClient requires in a
     * staged file's manifest.
     */
    private static final String MAIN_CLASS = "Quorix";

    public static void main(String[] args) throws Exception {
        // Set before the client is loaded, so the property is already visible when the client's
        // main runs.
        System.setProperty("quorix.launcher", "1");

        File clientJar = locateClientJar();
        // fail prints and shows the message, and main then returns without starting anything.
        if (clientJar == null || !clientJar.isFile()) {
            fail("Quorix's client file is missing: " + clientJar);
            return;
        }

        // Records whether either apply call swapped the client file; only then is a rollback
        // allowed.
        boolean updatedJustNow = false;
        UpdateWindow window = UpdateWindow.openLater();
        try {
            // The first call picks up a ".new" file left by an earlier run. In the second, the
            // call stays on the left of || so it still runs when updatedJustNow is already true.
            updatedJustNow = applyStagedUpdate(clientJar);
            if (preStartUpdate(clientJar, window)) {
                updatedJustNow = applyStagedUpdate(clientJar) || updatedJustNow;
            }
        } finally {
            // The window is null in a headless environment.
            if (window != null) {
                window.close();
            }
        }

        try {
            start(clientJar, args);
        } catch (LinkageError | ClassNotFoundException | NoSuchMethodException e) {
            // Roll back only if this launch replaced the client and a backup exists
            File oldJar = new File(clientJar.getPath() + ".old");
            // If this second start also fails, its exception propagates and there is no further
            // rollback.
            if (updatedJustNow && oldJar.isFile()) {
                System.err.println("The updated client failed to load (" + e
                        + ") - going back to the previous version.");
                restore(clientJar, oldJar);
                start(clientJar, args);
            } else {
                throw e;
            }
        }
    }

    // Runs the client's own updater in an isolated loader; gives up after 25 seconds
    private static boolean preStartUpdate(File clientJar, UpdateWindow window) {
        // A one-element array lets the anonymous Runnable write the result. It is read only after
        // the thread is known to have finished.
        final boolean[] staged = {false};
        Thread t = new Thread(new Runnable() {
            public void run() {
                URLClassLoader loader = null;
                try {
                    loader = new URLClassLoader(new URL[]{clientJar.toURI().toURL()},
                            ClassLoader.getPlatformClassLoader());
                    Class<?> updater = Class.forName("net.PreStartUpdate", true, loader);
                    java.lang.reflect.Method run = updater.getMethod("run", File.class, Consumer.class);
                    Consumer<String> listener = new Consumer<String>() {
                        public void accept(String status) {
                            if (window != null) {
                                window.setStatus(status);
                            }
                        }
                    };
                    // Any result other than Boolean.TRUE, including null, counts as nothing
                    // staged, and any Throwable is swallowed with staged left false.
                    staged[0] = Boolean.TRUE.equals(run.invoke(null, clientJar, listener));
                } catch (Throwable ignored) {
                } finally {
                    // Closing the loader releases its handle on the jar before applyStagedUpdate
                    // renames the file.
                    if (loader != null) {
                        try {
                            loader.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
        // Daemon, so an updater still running after the timeout does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        try {
            t.join(25000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If the updater is still running at 25 s, this returns false even if it stages a file
        // later; that file is then applied by the first applyStagedUpdate call of the next launch.
        return !t.isAlive() && staged[0];
    }

    // The old client may still be locked briefly, so retry for up to ~10 seconds
    private static boolean renameWithRetry(File from, File to) {
        // 40 attempts with 250 ms sleeps give about 10 seconds in total.
        for (int i = 0; i < 40; i++) {
            if (from.renameTo(to)) {
                return true;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the retries stop at once.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    static File locateClientJar() throws Exception {
        String override = System.getProperty("quorix.client");
        // A non-empty quorix.client property takes precedence; an empty value falls through to the
        // default location.
        if (override != null && !override.isEmpty()) {
            return new File(override);
        }
        java.security.CodeSource source = Launcher.class.getProtectionDomain().getCodeSource();
        File location = new File(source.getLocation().toURI());
        // Run from /app/Launcher.jar, base is /app and the result is /app/client/QuorixClient.bin;
        // run from a classes directory, that directory is the base.
        File base = location.isFile() ? location.getParentFile() : location;
        return new File(new File(base, "client"), "QuorixClient.bin");
    }

    static boolean applyStagedUpdate(File clientJar) {
        File newJar = new File(clientJar.getPath() + ".new");
        // With no ".new" file, nothing is touched.
        if (!newJar.isFile()) {
            return false;
        }
        File oldJar = new File(clientJar.getPath() + ".old");
        try {
            // The staged file is checked before the current client is moved. An invalid one is
            // deleted so it is not tried again.
            if (!looksLikeClient(newJar)) {
                System.err.println("Ignoring the downloaded update: it isn't a valid Quorix client.");
                newJar.delete();
                return false;
            }
            // Removes a stale backup, since File.renameTo can fail when the target already exists
            // on some platforms.
            oldJar.delete();
            if (!renameWithRetry(clientJar, oldJar)) {
                return false;
            }
            if (newJar.renameTo(clientJar)) {
                return true;
            }
            // Moving the new file into place failed, so the previous client is put back and ".new"
            // is kept for a later attempt.
            oldJar.renameTo(clientJar);
            return false;
        } catch (Exception e) {
            System.err.println("Could not apply the downloaded update: " + e);
            // Reached, for example, when JarFile cannot open a corrupt staged file. The client is
            // moved back only if it is gone, and ".new" is deleted only once a client file is in
            // place.
            if (!clientJar.isFile() && oldJar.isFile()) {
                oldJar.renameTo(clientJar);
            }
            if (clientJar.isFile()) {
                newJar.delete();
            }
            return false;
        }
    }

    private static boolean looksLikeClient(File jar) throws Exception {
        // try-with-resources closes the jar so the file can be renamed afterwards.
        try (java.util.jar.JarFile f = new java.util.jar.JarFile(jar)) {
            java.util.jar.Manifest m = f.getManifest();
            return m != null && MAIN_CLASS.equals(m.getMainAttributes().getValue("Main-Class"));
        }
    }

    private static void restore(File clientJar, File oldJar) {
        // The return values are ignored, so a failed rename leaves no client file and the
        // following start fails.
        clientJar.delete();
        oldJar.renameTo(clientJar);
    }

    private static void start(File clientJar, String[] args) throws Exception {
        URL[] urls = {clientJar.toURI().toURL()};
        URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        // Lets client code that looks up the context loader find classes from the client jar.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class<?> appClass = Class.forName(MAIN_CLASS, true, loader);
            appClass.getMethod("main", String[].class).invoke(null, new Object[]{args});
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Only a LinkageError thrown inside main is unwrapped, so main's catch can roll back;
            // other failures stay wrapped. After a normal return the loader stays open.
            if (!(e.getCause() instanceof LinkageError)) {
                throw e;
            }
            loader.close();
            throw (LinkageError) e.getCause();
        } catch (LinkageError | ClassNotFoundException | NoSuchMethodException e) {
            // Release the client file so that a rollback can replace it
            loader.close();
            throw e;
        }
    }

    private static void fail(String message) {
        System.err.println(message);
        try {
            // A Throwable such as HeadlessException is swallowed, since the message has already
            // been printed.
            javax.swing.JOptionPane.showMessageDialog(null, message, "Quorix",
                    javax.swing.JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
        }
    }

    private static final class UpdateWindow {

        /**
         * window and label are touched only on the event thread. pending and closed are volatile
         * because the main thread and the updater thread write them.
         */
        private javax.swing.JWindow window;
        private javax.swing.JLabel label;
        private volatile String pending = "Checking for updates...";
        private volatile boolean closed = false;

        // The window appears only if the update check takes longer than 400 ms
        static UpdateWindow openLater() {
            // Returning null makes callers skip all window calls.
            if (java.awt.GraphicsEnvironment.isHeadless()) {
                return null;
            }
            final UpdateWindow created = new UpdateWindow();
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // A single-shot timer. If close runs before it fires, closed is already set
                    // and show does nothing.
                    final javax.swing.Timer timer = new javax.swing.Timer(400, new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent e) {
                            created.show();
                        }
                    });
                    timer.setRepeats(false);
                    timer.start();
                }
            });
            return created;
        }

        private void show() {
            if (closed) {
                return;
            }
            window = new javax.swing.JWindow();
            javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout(0, 10));
            panel.setBackground(new java.awt.Color(14, 13, 26));
            panel.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createLineBorder(new java.awt.Color(42, 39, 69)),
                    javax.swing.BorderFactory.createEmptyBorder(22, 26, 22, 26)));

            javax.swing.JLabel title = new javax.swing.JLabel("Quorix");
            title.setForeground(new java.awt.Color(241, 239, 255));
            title.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 22));

            // The label starts from the latest pending status, so statuses set before the window
            // appeared are not lost.
            label = new javax.swing.JLabel(pending);
            label.setForeground(new java.awt.Color(162, 159, 196));
            label.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 13));

            javax.swing.JProgressBar bar = new javax.swing.JProgressBar();
            bar.setIndeterminate(true);
            bar.setPreferredSize(new java.awt.Dimension(300, 6));
            bar.setBorderPainted(false);
            bar.setForeground(new java.awt.Color(139, 109, 255));
            bar.setBackground(new java.awt.Color(34, 31, 61));

            panel.add(title, java.awt.BorderLayout.NORTH);
            panel.add(label, java.awt.BorderLayout.CENTER);
            panel.add(bar, java.awt.BorderLayout.SOUTH);

            window.setContentPane(panel);
            window.pack();
            window.setLocationRelativeTo(null);
            window.setAlwaysOnTop(true);
            window.setVisible(true);
        }

        void setStatus(final String text) {
            // While the window is not yet shown, the queued update finds label null and does
            // nothing; pending carries the text instead.
            pending = text;
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (label != null) {
                        label.setText(text);
                    }
                }
            });
        }

        void close() {
            // The flag is set before the queued disposal, so a show that has not run yet returns
            // without creating a window.
            closed = true;
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (window != null) {
                        window.dispose();
                        window = null;
                    }
                }
            });
        }
    }
}
