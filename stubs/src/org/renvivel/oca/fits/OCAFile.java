// Stand-in for the FITS and rules library's OCAFile: the keyword values of one file header (plus
// FILENAME, LINKNAME and any extra keyword) that the rules read and on which they set meta keywords.
package org.renvivel.oca.fits;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Keyword values of one file: read from its header, given as extra keywords, or set by the rules.
 */
public class OCAFile {

    /** Keyword to value: a String, Boolean, Integer, Long or Double. */
    private final Map<String, Object> values = new Hashtable<String, Object>();

    /**
     * @param keywordValues keyword to value, FILENAME and LINKNAME included
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public OCAFile(final Hashtable keywordValues) {
        values.putAll(keywordValues);
    }

    /**
     * @return the canonical form of the path, or null if it has none
     */
    public static String getCanonicalPath(final String pathName) {
        try {
            return new File(pathName).getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the value of the keyword as text, a logical as T or F
     * @throws KeywordNotFoundException if the file has no such keyword
     */
    public String getKeywordValue(final String keyword) throws KeywordNotFoundException {
        final Object value = values.get(keyword);
        if (value == null) {
            throw new KeywordNotFoundException("Keyword " + keyword + " not found for file " + getFilename());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "T" : "F";
        }
        return value.toString();
    }

    /** Sets (or replaces) the value of a keyword. */
    public void setCard(final String keyword, final String value) {
        values.put(keyword, value);
    }

    /** @return the value of FILENAME, the canonical path of the file */
    public String getFilename() {
        return (String) values.get("FILENAME");
    }
}
