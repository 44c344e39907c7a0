/*
 * Finds a data directory, checks the Java version, then on a background thread makes sure an
 * up-to-date launcher jar and its libraries are present before running the jar in a child JVM.
 * validateDir sets the shared workingDir before the thread starts. On first run a setup dialog may
 * replace workingDir and record the choice in a marker file. Each download goes through
 * downloadFile, which lazily builds the shared progress window (dlg, updateDlg) via createGui.
 * startLauncher closes that window and ends the process once the child JVM exits.
 */
package ovh.leszczu8023.crystal;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import ovh.leszczu8023.crystal.gui.CrystalLiteWindow;
import ovh.leszczu8023.crystal.gui.ProgressPanel;
import ovh.leszczu8023.crystal.gui.SetupFrame;
import ovh.leszczu8023.crystal.installermodel.LibrariesFiles;

public class Installer {

    /**
     * Set by validateDir and possibly replaced by the setup dialog's path; createDir, getLibs,
     * downloads and startLauncher all resolve files against it, so it must be set before the
     * Updater thread uses it.
     */
    public static File workingDir;

    /**
     * When true, a missing launcher jar is downloaded straight into the default directory and the
     * setup dialog is skipped.
     */
    private static boolean isWinStrap = false;

    /**
     * Null until the first downloadFile call; a run that needs no download never shows the window.
     */
    static ProgressPanel dlg;
    static JFrame updateDlg;

    public static void main(String args[]) {
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("file.encoding", "UTF-8");
        System.setProperty("java.net.preferIPv4Stack", "true");
        // Calling equalsIgnoreCase on the constant means a value such as "TRUE" also counts, and
        // anything else, including the default "false", leaves this false.
        isWinStrap = "true".equalsIgnoreCase(System.getProperty("crystal.strapped", "false"));
        // The version check comes first so an old runtime exits before any directory or network
        // work.
        checkEnv();
        validateDir();
        System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1500.29 Safari/537.36");
        // The update work runs on a separate non-daemon thread named "Updater", so the JVM stays
        // alive after main returns.
        new Thread(new Runnable() {

            @Override
            public void run() {
                System.out.println(ResourceBundle.getBundle("res/language").getString("checkUpdate"));
                try {
                    File launcherFile = new File(workingDir, "launcher.jar");
                    boolean download = true;
                    if (launcherFile.exists()) {
                        try {
                            String latest = URLConnectionReader.getText("http://downloads.example/launcherJ/checksum.php");
                            // The remote value is trimmed and compared case-insensitively with the
                            // local lowercase hex MD5; an unreadable local file gives "" and so
                            // forces a fresh download.
                            if (latest.trim().equalsIgnoreCase(getChecksumOfFile(launcherFile))) {
                                download = false;
                            } else {
                                launcherFile.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the checksum cannot be fetched, for example offline, the existing
                            // jar is kept and started as it is.
                            download = false;
                        }
                    } else if (!isWinStrap) {
                        // First run with no jar: the modal dialog blocks here until the user
                        // closes it.
                        SetupFrame fr = new SetupFrame(workingDir);
                        JDialog cli = CrystalLiteWindow.createClModalFromJFrame(fr, ResourceBundle.getBundle("res/language").getString("crystalInstaller"), new Dimension(421, 349), false, true);
                        cli.pack();
                        setCenter(cli);
                        cli.setVisible(true);
                        if (fr.canInstall()) {
                            File inp = fr.getInstallationPath();
                            // A null path keeps the default workingDir chosen by validateDir.
                            if (inp != null) {
                                workingDir = inp;
                                File customPwdFile;
                                if (OperatingSystem.getCurrentPlatform() != OperatingSystem.WINDOWS) {
                                    customPwdFile = new File(System.getProperty("user.home") + "/.crystalinst");
                                } else {
                                    customPwdFile = new File(System.getenv("APPDATA") + "/.crystalinst");
                                }
                                // The marker file stores the chosen directory as its first line,
                                // which validateDir reads on later runs.
                                try (PrintWriter out = new PrintWriter(customPwdFile)) {
                                    out.println(workingDir.getAbsolutePath());
                                }
                                // Re-pointed into the new directory so startLauncher runs the jar
                                // that is about to be downloaded there.
                                launcherFile = new File(workingDir, "launcher.jar");
                            }
                        } else {
                            Runtime.getRuntime().exit(1);
                        }
                    }
                    // Download is needed when the jar was missing or its checksum differed; in the
                    // second case the old file was already deleted.
                    if (download) {
                        // createDir ends the process if the directory cannot be created, so
                        // downloads never start without it.
                        createDir();
                        try {
                            downloadFile(new URL("http://downloads.example/launcherJ/launcher.jar"), new File(workingDir, "launcher.jar"));
                            getLibs();
                            startLauncher(launcherFile);
                        } catch (IOException e) {
                            msgBox(MessageFormat.format(ResourceBundle.getBundle("res/language").getString("downloadError"), e.getMessage()), ResourceBundle.getBundle("res/language").getString("error"));
                            // The jar is removed so a partly written file is not left behind for
                            // the next run.
                            launcherFile.delete();
                            Runtime.getRuntime().exit(1);
                        }
                    } else {
                        getLibs();
                        startLauncher(launcherFile);
                    }
                } catch (IOException | URISyntaxException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, "Updater").start();

    }

    /**
     * The directory is resolved in order: first line of the marker file if it exists, else the
     * jar's own folder when crystal.usePWDAsData is "true", else a per-platform default.
     */
    private static void validateDir() {
        workingDir = null;
        File customPwdFile;
        if (OperatingSystem.getCurrentPlatform() != OperatingSystem.WINDOWS) {
            customPwdFile = new File(System.getProperty("user.home") + "/.crystalinst");
        } else {
            customPwdFile = new File(System.getenv("APPDATA") + "/.crystalinst");
        }
        if (customPwdFile.exists()) {
            try {
                String path = Files.readAllLines(customPwdFile.toPath(), Charset.forName("UTF-8")).get(0);
                workingDir = new File(path);
            } catch (IOException ex) {
                Logger.getLogger(Installer.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            if (System.getProperty("crystal.usePWDAsData", "false").equals("true")) {
                try {
                    // toURI().getPath() turns escapes such as %20 back into spaces; getParentFile
                    // gives the folder holding the running jar.
                    workingDir = new File(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile();
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }
            }
            if (workingDir == null) {
                // An unknown platform gets the home-directory default.
                if (null == OperatingSystem.getCurrentPlatform()) {
                    workingDir = new File(System.getProperty("user.home") + "/Crystal-Launcher");
                } else {
                    switch (OperatingSystem.getCurrentPlatform()) {
                        case WINDOWS:
                            workingDir = new File(System.getenv("APPDATA") + "/Crystal-Launcher");
                            break;
                        case OSX:
                            workingDir = new File(System.getProperty("user.home") + "/Library/Application Support/Crystal-Launcher");
                            break;
                        default:
                            workingDir = new File(System.getProperty("user.home") + "/Crystal-Launcher");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Only acts when the directory is missing; if it cannot be made, the marker file is deleted at
     * exit so the next run falls back to the defaults.
     */
    private static void createDir() {
        File customPwdFile;
        if (OperatingSystem.getCurrentPlatform() != OperatingSystem.WINDOWS) {
            customPwdFile = new File(System.getProperty("user.home") + "/.crystalinst");
        } else {
            customPwdFile = new File(System.getenv("APPDATA") + "/.crystalinst");
        }
        if (!workingDir.exists()) {
            if (!workingDir.mkdirs()) {
                msgBox(ResourceBundle.getBundle("res/language").getString("catalodNotAccessible"), ResourceBundle.getBundle("res/language").getString("error"));
                if (customPwdFile.exists()) {
                    customPwdFile.deleteOnExit();
                }
                Runtime.getRuntime().exit(1);
            }
        }
    }

    private static void checkEnv() {
        // For "1.7" this gives 1.7 and exits; newer values such as "1.8" or "11" parse to at least
        // 1.8 and pass.
        double version = Double.parseDouble(System.getProperty("java.specification.version"));
        if (version < 1.8) {
            msgBox(ResourceBundle.getBundle("res/language").getString("tooOldJava"), ResourceBundle.getBundle("res/language").getString("error"));
            System.exit(1);
        }
    }

    /**
     * Uses the current size, so pack must run first; on a 1920x1080 screen a 421x349 window goes
     * to (960-210, 540-174) = (750, 366).
     */
    public static void setCenter(JFrame frame) {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int width = gd.getDisplayMode().getWidth();
        int height = gd.getDisplayMode().getHeight();
        frame.setLocation((width / 2) - (frame.getSize().width / 2), (height / 2) - (frame.getSize().height / 2));
    }

    public static void setCenter(JDialog frame) {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int width = gd.getDisplayMode().getWidth();
        int height = gd.getDisplayMode().getHeight();
        frame.setLocation((width / 2) - (frame.getSize().width / 2), (height / 2) - (frame.getSize().height / 2));
    }

    /**
     * Creating the window only once lets every downloadFile call share one progress window.
     */
    public static void createGui() {
        if (updateDlg != null) {
            return;
        }
        dlg = new ProgressPanel();
        updateDlg = CrystalLiteWindow.createClFromJFrame(
            dlg, ResourceBundle.getBundle("res/language").getString("crystalUpdater"), new Dimension(487, 141), false, true
        );
        updateDlg.pack();
        setCenter(updateDlg);
        updateDlg.setVisible(true);
    }

    /**
     * Fetches the library list as XML, unmarshals it, and makes each library in lib match its
     * checksum by downloading it when missing or different. The process ends if a downloaded file
     * still mismatches. Other exceptions are printed and swallowed, so the caller goes on to start
     * the launcher.
     */
    public static void getLibs() {
        File libDir = new File(workingDir, "lib");
        if (!libDir.exists()) {
            libDir.mkdirs();
        }
        try {
            String data = URLConnectionReader.getText("http://downloads.example/launcherJ/libraries/generateXml.php");
            // No list means no library checks, and the launcher still starts.
            if (data == null) {
                return;
            }
            LibrariesFiles f = (LibrariesFiles) deserializeXML(LibrariesFiles.class, data);
            // Canonical paths resolve ".." and links, so a name like "../x.jar" resolves outside
            // lib and fails the prefix test below.
            Path libPath = libDir.getCanonicalFile().toPath();
            for (LibrariesFiles.SingleLibrary lib : f.getLibraries()) {
                File li = new File(libDir, lib.getName());
                // A name that leads out of lib/ is skipped
                if (!li.getCanonicalFile().toPath().startsWith(libPath)) {
                    continue;
                }
                if (li.exists()) {
                    // Compared case-sensitively, so the listed checksum has to be lowercase hex
                    // like the local value.
                    if (!getChecksumOfFile(li).equals(lib.getChecksum())) {
                        downloadFile(new URL("http://downloads.example/launcherJ/libraries/" + lib.getName()), li);
                        if (!getChecksumOfFile(li).equals(lib.getChecksum())) {
                            msgBox(ResourceBundle.getBundle("res/language").getString("cannotDlAllLib"), ResourceBundle.getBundle("res/language").getString("error"));
                            Runtime.getRuntime().exit(1);
                        }
                    }
                } else {
                    downloadFile(new URL("http://downloads.example/launcherJ/libraries/" + lib.getName()), li);
                    if (!getChecksumOfFile(li).equals(lib.getChecksum())) {
                        msgBox(ResourceBundle.getBundle("res/language").getString("cannotDlAllLib"), ResourceBundle.getBundle("res/language").getString("error"));
                        Runtime.getRuntime().exit(1);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the whole file into memory and returns its MD5 as 32 lowercase hex characters, or ""
     * if reading or hashing fails, so a failed read never matches a non-empty checksum.
     */
    public static String getChecksumOfFile(File f) {
        try {
            byte[] b = Files.readAllBytes(Paths.get(f.getAbsolutePath()));
            byte[] hash = MessageDigest.getInstance("MD5").digest(b);
            return DatatypeConverter.printHexBinary(hash).toLowerCase();
        } catch (NoSuchAlgorithmException | IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * The type argument is cast to Class and used to build a new JAXB context on each call; it
     * returns the unmarshalled root object, or null after printing a JAXB error.
     */
    public static <T> Object deserializeXML(T type, String xml) {
        try {
            StringReader sr = new StringReader(xml);
            JAXBContext context = JAXBContext.newInstance((Class) type);
            Unmarshaller unMarshaller = context.createUnmarshaller();
            return unMarshaller.unmarshal(sr);
        } catch (JAXBException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Closes the progress window, then runs the jar in a child JVM from the same java.home with
     * fixed heap settings. The child's working directory is workingDir and it shares this
     * process's console. A path not ending in ".jar" returns without starting anything.
     */
    public static void startLauncher(File path) throws URISyntaxException, IOException, InterruptedException {
        if (updateDlg != null) {
            updateDlg.dispose();
        }
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        if (!path.getName().endsWith(".jar")) {
            return;
        }
        ArrayList<String> command = new ArrayList<>();
        command.add(javaBin);
        command.add("-Dfile.encoding=UTF-8");
        if (OperatingSystem.getCurrentPlatform() == OperatingSystem.OSX) {
            CodeSource codeSource = Installer.class.getProtectionDomain().getCodeSource();

            // The dock icon is taken from the app bundle's Resources folder next to the installer jar's folder
            File jarFile = new File(codeSource.getLocation().toURI().getPath());
            // These options are only added on macOS, for the menu bar, file dialogs and dock
            // entry.
            command.add("-Dapple.laf.useScreenMenuBar=true");
            command.add("-Dcom.apple.macos.use-file-dialog-packages=true");
            command.add("-Xdock:name=Crystal Launcher");
            // For a jar at /A/B/inst.jar the icon path becomes /A/Resources/application.icns.
            command.add("-Xdock:icon=" + new File(jarFile.getParentFile().getParentFile(), "Resources/application.icns").getAbsolutePath());
        }
        command.add("-Xmx256M");
        command.add("-Xms128M");
        command.add("-Xmn128M");
        command.add("-cp");
        // Only the launcher jar is on the child's class path.
        command.add(path.getPath());
        command.add("ovh.leszczu8023.crystal.Bootstrap");

        ProcessBuilder builder = new ProcessBuilder(command);
        // waitFor blocks the Updater thread until the launcher exits, and the installer then exits
        // with 0 whatever the child's exit code.
        builder.directory(workingDir).inheritIO().start().waitFor();
        System.exit(0);
    }

    /**
     * Shows the shared progress window and streams the response into location, creating parent
     * folders and overwriting any existing file. Try-with-resources closes the streams in reverse
     * order, so buffered bytes are flushed before the file closes.
     */
    public static void downloadFile(URL url, File location) throws IOException {
        createGui();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The size comes from the Content-Length header and is used only for the progress
        // percentage.
        int filesize = connection.getContentLength();
        long totalDataRead = 0;
        location.getParentFile().mkdirs();
        try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                FileOutputStream fos = new FileOutputStream(location);
                BufferedOutputStream bout = new BufferedOutputStream(fos, 1024)) {
            byte[] data = new byte[1024];
            int i = 0;
            System.out.print(MessageFormat.format(ResourceBundle.getBundle("res/language").getString("dlFile"), location.getName()));
            dlg.jLabel1.setText(MessageFormat.format(ResourceBundle.getBundle("res/language").getString("dlFile"), location.getName()));
            dlg.progBar.setValue(0);
            // read returns -1 at end of stream, and the loop exits only then.
            while ((i = in.read(data, 0, 1024)) >= 0) {
                totalDataRead = totalDataRead + i;
                bout.write(data, 0, i);
                // Multiplying as a long avoids int overflow on large files; 2048 bytes read of
                // 4096 gives 2048*100/4096 = 50.
                int percent = (int) (totalDataRead * 100 / filesize);
                System.out.print(MessageFormat.format(ResourceBundle.getBundle("res/language").getString("dlFileSec"), location.getName(), percent));
                dlg.progBar.setValue(percent);
            }
            System.out.println(" [OK]");
        }
    }

    /**
     * Also prints the message to standard output, then blocks the caller in a modal dialog until
     * it is dismissed; error callers in this file exit right after it returns.
     */
    public static void msgBox(String message, String title) {
        JLabel lbl = new JLabel(message);
        lbl.setForeground(Color.BLACK);
        System.out.println(title + ": " + message);
        JOptionPane.showMessageDialog(null, lbl, title, JOptionPane.INFORMATION_MESSAGE);
    }

}
