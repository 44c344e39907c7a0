package ovh.leszczu8023.crystal;

public enum OperatingSystem {
    WINDOWS, OSX, LINUX;

    /**
     * Tells the platform from the os.name property; null when it names none of them.
     */
    public static OperatingSystem getCurrentPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        if (name.startsWith("mac")) {
            return OSX;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return LINUX;
        }
        return null;
    }
}
