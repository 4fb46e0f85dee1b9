package org.renvivel.phase3.validator.catalog;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.phase3.validator.Util;

/**
 * Checks that every catalog part of a release declares the same indexed column keywords (TTYPEn,
 * TFORMn) in its PHASE3CATALOG header as the first part checked. The state is static, shared by
 * the validation threads, and forgotten by reset().
 */
public class IndexedKeywordValidator {
    private static final Logger logger = Logger.getLogger(IndexedKeywordValidator.class);

    private static final Pattern INDEXED_KEYWORD = Pattern.compile("(TTYPE|TFORM)\\d+");

    /** The keywords of the first part checked, and its file name; null before the first check. */
    private static Map<String, String> referenceKeywords = null;
    private static String referenceFile = null;

    private IndexedKeywordValidator() {
    }

    /** Forgets the first part, so the next part checked becomes the reference. */
    public static synchronized void reset() {
        referenceKeywords = null;
        referenceFile = null;
    }

    /**
     * Compares the TTYPEn and TFORMn keywords of the catalog header with those of the first part
     * checked; the first part becomes the reference.
     *
     * @param fileName the name of the catalog part, for the message
     * @param dtfh the handler of the catalog part
     * @return null when they agree, otherwise the message naming the keywords that differ
     * @throws Exception when the catalog header cannot be found or read
     */
    public static synchronized String check(String fileName, DataTransportFormatHandler dtfh) throws Exception {
        Map<String, String> keywords = new TreeMap<String, String>();
        for (TypedHeaderCard card : dtfh.getFITSCards(Util.findCatalogHeader(dtfh))) {
            if (INDEXED_KEYWORD.matcher(card.getKey()).matches()) {
                keywords.put(card.getKey(), card.getValue() == null ? null : card.getValue().trim());
            }
        }
        if (referenceKeywords == null) {
            logger.debug("Catalog column keywords of " + fileName + " are the reference: " + keywords);
            referenceKeywords = keywords;
            referenceFile = fileName;
            return null;
        }
        String differences = "";
        TreeSet<String> allKeys = new TreeSet<String>(referenceKeywords.keySet());
        allKeys.addAll(keywords.keySet());
        for (String key : allKeys) {
            String value = keywords.get(key);
            String expected = referenceKeywords.get(key);
            if (value == null ? expected != null : !value.equals(expected)) {
                differences += " " + key + "=" + value + " (" + expected + " in " + referenceFile + ")";
            }
        }
        if (differences.equals("")) {
            return null;
        }
        return fileName + ": the catalog column keywords differ from those of the catalog part "
                + referenceFile + ":" + differences;
    }
}
