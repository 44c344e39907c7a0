package ovh.leszczu8023.crystal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class URLConnectionReader {

    /**
     * The body of a GET on the address, one line break after each line.
     */
    public static String getText(String url) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
