/*
 * Exercises Installer end to end against DownloadServer. serve() builds one folder with
 * launcher.jar and three libraries, starts the server on a free port and makes it this JVM's HTTP
 * proxy, so requests to the fixed download address land on that folder. Whole installs run in a
 * child JVM through run(), and the tests check its console text. getLibs and downloadFile run in
 * this JVM and rely on the proxy properties set in serve(). The served files never change between
 * tests, which compare installed copies with them byte for byte.
 */
package ovh.leszczu8023.crystal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import downloadserver.DownloadServer;

class InstallerTest {

    @TempDir
    static Path served;
    static HttpServer server;
    /**
     * Kept as text because it goes straight into a system property and a -D argument.
     */
    static String port;
    static final String[] LIBRARIES = {"a.jar", "b.jar", "c.jar"};

    /** Serves the stand-in launcher and three libraries, and points this JVM's HTTP proxy at them. */
    @BeforeAll
    static void serve() throws Exception {
        // Each library holds its own name, so the byte comparisons would catch one library written
        // under another's name.
        Files.createDirectories(served.resolve("libraries"));
        for (String name : LIBRARIES) {
            Files.write(served.resolve("libraries").resolve(name), ("library " + name).getBytes(StandardCharsets.UTF_8));
        }
        // The jar's only entry is Bootstrap's class file, copied from the test class path and
        // stored under its package path.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(served.resolve("launcher.jar")))) {
            jar.putNextEntry(new JarEntry("ovh/leszczu8023/crystal/Bootstrap.class"));
            jar.write(Files.readAllBytes(Paths.get(Bootstrap.class.getResource("Bootstrap.class").toURI())));
        }
        // Port 0 lets the system pick a free port, which is read back from the bound address on
        // the next line.
        server = DownloadServer.start(served.toFile(), 0);
        port = String.valueOf(server.getAddress().getPort());
        // These properties only reach the tests that call Installer in this JVM; child JVMs get
        // theirs from run().
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Runs Installer.main in a JVM of its own, as a strapped install for a user whose home is home. */
    static String run(Path home, String proxyPort) throws Exception {
        File console = home.resolve("console.txt").toFile();
        // Setting user.home to a per-test temporary folder keeps the default install folder and
        // the .crystalinst file apart between tests. The proxy port is a parameter so that the
        // offline case can pass a port with nothing on it.
        Process installer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Dcrystal.strapped=true", "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + proxyPort,
                "-cp", System.getProperty("java.class.path"), Installer.class.getName())
                .redirectErrorStream(true).redirectOutput(console).start();
        // A hung child is killed and waited for, so exitValue below does not throw; a killed
        // process gives a nonzero value, and the assertion then fails with the output so far.
        if (!installer.waitFor(60, TimeUnit.SECONDS)) {
            installer.destroyForcibly().waitFor();
        }
        // The console is read only after the process has ended, so it holds all the output, with
        // stderr merged into it.
        String out = new String(Files.readAllBytes(console.toPath()), StandardCharsets.UTF_8);
        assertEquals(0, installer.exitValue(), out);
        return out;
    }

    static void assertSameFile(Path expected, Path actual) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(actual), actual.toString());
    }

    @Test
    void firstRunDownloadsLauncherAndLibrariesIntoDefaultFolderAndStartsLauncher(@TempDir Path home) throws Exception {
        String out = run(home, port);
        Path dir = home.resolve("Crystal-Launcher");
        assertTrue(out.contains("Launcher started in " + dir), out);
        assertTrue(out.contains("lib/a.jar\nlib/b.jar\nlib/c.jar"), out);
        assertSameFile(served.resolve("launcher.jar"), dir.resolve("launcher.jar"));
        assertSameFile(served.resolve("libraries/c.jar"), dir.resolve("lib/c.jar"));
    }

    @Test
    void updateCheckInSavedFolderRedownloadsOnlyChangedLauncherAndStartsOldOneOffline(@TempDir Path home) throws Exception {
        Path dir = home.resolve("saved");
        // The saved folder is written as the single line of .crystalinst in the home folder.
        Files.write(home.resolve(".crystalinst"), Collections.singletonList(dir.toString()));
        Files.createDirectories(dir.resolve("lib"));
        Files.copy(served.resolve("launcher.jar"), dir.resolve("launcher.jar"));
        for (String name : LIBRARIES) {
            Files.copy(served.resolve("libraries").resolve(name), dir.resolve("lib").resolve(name));
        }

        // Every file here matches the served checksums, so the run is expected to download
        // nothing.
        String same = run(home, port);
        assertFalse(same.contains("Downloading"), same);
        assertTrue(same.contains("Launcher started in " + dir), same);

        // Appending one byte changes the launcher's MD5 away from checksum.php. The libraries
        // still match, so only launcher.jar is expected to be fetched again.
        Files.write(dir.resolve("launcher.jar"), new byte[] {1}, StandardOpenOption.APPEND);
        String changed = run(home, port);
        assertTrue(changed.contains("Downloading launcher.jar"), changed);
        assertFalse(changed.contains("Downloading a.jar"), changed);
        assertSameFile(served.resolve("launcher.jar"), dir.resolve("launcher.jar"));

        // A port that was bound and released a moment ago has no listener, so every request
        // through this proxy fails to connect. The existing launcher is still expected to start.
        String closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = String.valueOf(socket.getLocalPort());
        }
        String offline = run(home, closedPort);
        assertTrue(offline.contains("Launcher started in " + dir), offline);
    }

    @Test
    void libraryListFetchesMissingReplacesChangedAndLeavesMatchingAlone(@TempDir Path dir) throws Exception {
        // workingDir is static state that getLibs writes under, in lib/.
        Installer.workingDir = dir.toFile();
        Path lib = Files.createDirectories(dir.resolve("lib"));
        File matching = Files.copy(served.resolve("libraries/a.jar"), lib.resolve("a.jar")).toFile();
        // An mtime of 1000 ms that survives getLibs shows that a.jar, whose MD5 matches, was not
        // rewritten.
        matching.setLastModified(1000);
        // b.jar has the wrong bytes, so it must be replaced, and c.jar is absent, so it must be
        // fetched.
        Files.write(lib.resolve("b.jar"), "changed".getBytes(StandardCharsets.UTF_8));

        Installer.getLibs();

        assertEquals(1000, matching.lastModified());
        assertSameFile(served.resolve("libraries/b.jar"), lib.resolve("b.jar"));
        assertSameFile(served.resolve("libraries/c.jar"), lib.resolve("c.jar"));
    }

    @Test
    void downloadOfMissingFileThrowsAndWritesNothing(@TempDir Path dir) {
        File target = dir.resolve("none.jar").toFile();
        // The request goes through the proxy, which answers 404 for a library that is not in the
        // folder. Installer must throw and must not leave a partial file.
        assertThrows(IOException.class, () -> Installer.downloadFile(new URL("http://downloads.example/launcherJ/libraries/none.jar"), target));
        assertFalse(target.exists());
    }
}
