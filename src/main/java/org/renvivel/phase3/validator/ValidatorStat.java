/*
 * Counts the outcomes of a validation run in two maps, one of StatType counts and one of file
 * counts keyed by category, and renders both as a text summary in toString. The validation threads
 * call add and addCatgStat as they go. Every public method is synchronized on the instance, so
 * concurrent increments are not lost and toString reads both maps in one consistent state.
 */
package org.renvivel.phase3.validator;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The counters of a validation run: files per category, defined datasets and provenance, and
 * errors by type. Safe to use from the validation threads.
 */
public class ValidatorStat {

    /**
     * Each constant carries a display label. The ERROR_ prefix of its name, not its label, decides
     * whether toString reports it as an error and adds it to the total.
     */
    public enum StatType {
        DEFINED_DATASET("Defined datasets"),
        DEFINED_PROVENANCE("Files with defined provenance"),
        ERROR_CATALOG_VALIDATION("Catalog validation errors"),
        ERROR_DUPLICATION("Duplicated files"),
        ERROR_FITS_VALIDATION("FITS validation errors"),
        ERROR_INCONSISTENCY("Release structure inconsistencies"),
        ERROR_INVALID_CATG("Files with an invalid category"),
        ERROR_MD5("md5 sum errors"),
        ERROR_MISSING_CHECKSUM_DATASUM("Missing CHECKSUM/DATASUM keywords"),
        ERROR_MISSING_FROM_DISK("Files missing from disk"),
        ERROR_NOT_IN_RELEASE("Files not in the release structure"),
        ERROR_OTHER("Other errors"),
        ERROR_PROVENANCE("Provenance errors"),
        ERROR_UNPARSED_CATG("Files without a category");

        private final String label;

        StatType(String label) {
            this.label = label;
        }

        /**
         * Goes by the constant name, so a new error type must keep the ERROR_ prefix to enter the
         * total.
         */
        boolean isError() {
            return name().startsWith("ERROR_");
        }
    }

    /**
     * EnumMap iterates in declaration order. A type never added has no entry and counts as zero.
     */
    private final Map<StatType, Integer> counts = new EnumMap<StatType, Integer>(StatType.class);

    /**
     * TreeMap prints the categories in alphabetical order.
     */
    private final Map<String, Integer> categories = new TreeMap<String, Integer>();

    public synchronized void add(StatType type) {
        Integer n = counts.get(type);
        counts.put(type, n == null ? 1 : n + 1);
    }

    /** Counts a file of the category; a null category counts as Consts.UNKNOWN_VAL. */
    public synchronized void addCatgStat(String category) {
        // A null category is stored under the trimmed constant, so all files without a category
        // share one line.
        String key = category == null ? Consts.UNKNOWN_VAL.trim() : category;
        Integer n = categories.get(key);
        categories.put(key, n == null ? 1 : n + 1);
    }

    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        int files = 0;
        // The total sums every category line, the unknown one included: for example, A:2 and B:3
        // give "Files with a category: 5".
        for (Map.Entry<String, Integer> e : categories.entrySet()) {
            sb.append("Files of category ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            files += e.getValue();
        }
        sb.append("Files with a category: ").append(files).append('\n');
        int errors = 0;
        for (StatType t : StatType.values()) {
            Integer n = counts.get(t);
            // Non-error types are always printed, as 0 when never added. Error types are printed
            // only once added, and only they feed the total: ERROR_MD5 added twice and ERROR_OTHER
            // once give two lines and "Total errors: 3".
            if (!t.isError()) {
                sb.append(t.label).append(": ").append(n == null ? 0 : n).append('\n');
            } else if (n != null) {
                sb.append(t.label).append(": ").append(n).append('\n');
                errors += n;
            }
        }
        sb.append("Total errors: ").append(errors).append('\n');
        return sb.toString();
    }
}
