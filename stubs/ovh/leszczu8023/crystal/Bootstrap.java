/*
 * Stand-in for the launcher program (launcher.jar) that Installer downloads and starts: it prints
 * the folder it was started in and the files in its lib/, then ends.
 */
package ovh.leszczu8023.crystal;

import java.io.File;
import java.util.Arrays;

public class Bootstrap {

    public static void main(String[] args) {
        File dir = new File("").getAbsoluteFile();
        System.out.println("Launcher started in " + dir);
        String[] libs = new File(dir, "lib").list();
        if (libs != null) {
            Arrays.sort(libs);
            for (String lib : libs) {
                System.out.println("lib/" + lib);
            }
        }
    }
}
