/*
 * JAXB binding for the server's library list: unmarshalling fills the libraries field directly
 * through field access, and each entry hands back its name and checksum strings as they were read,
 * unchecked.
 */
package ovh.leszczu8023.crystal.installermodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The library list of the server: {@code <libraries><library><name>a.jar</name><checksum>md5
 * hex</checksum></library>...</libraries>}.
 */
@XmlRootElement(name = "libraries")
@XmlAccessorType(XmlAccessType.FIELD)
public class LibrariesFiles {

    /**
     * Each repeated library element becomes one list entry, so a list with no library elements
     * leaves the list empty.
     */
    @XmlElement(name = "library")
    private List<SingleLibrary> libraries = new ArrayList<>();

    public List<SingleLibrary> getLibraries() {
        return libraries;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SingleLibrary {

        private String name;
        private String checksum;

        public String getName() {
            return name;
        }

        public String getChecksum() {
            return checksum;
        }
    }
}
