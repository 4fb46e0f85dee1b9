/*
 * Loads a table mapping product categories to OCA rule file names from a configured base URL, and
 * serves those rule files as in-memory streams. The constructor reads the table once through
 * parseDeclaredCategories, so the map is complete before any lookup. Rule files are fetched lazily
 * by readFromUrl on first request and cached by file name in cachedOcaRules. Both getFileStream
 * overloads share that cache, so each file is downloaded once and then reused. Each caller gets a
 * fresh ByteArrayInputStream over the cached bytes. Both maps are plain HashMaps with no locking.
 */
package org.renvivel.phase3.validator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class which manages HTTP configuration files of the Fits Validator.
 */
public class HttpConfMH implements HttpConfMHI {
    private static final Logger logger = Logger.getLogger(HttpConfMHI.class);

    /**
     * OCA base URL
     */
    private final String ocaBaseUrl;

    /**
     * OCA Rules kept in memory
     */
    private final Map<String, byte[]> cachedOcaRules = new HashMap<String, byte[]>();

    /**
     * Category Selection Rules table, handled as a Map<KEY=category, VALUE=rule file> that maps
     * which OCA rules to apply to a specified product category.
     */
    private final Map<String, String> categorySelectionRuleFileMap = new HashMap<String, String>();

    /**
     * Constructor.
     *
     * @param config ValidatorConfiguration object containing the configuration parameters of the Validator
     * @throws IOException If the 'category selection rule' table cannot be read
     *                     or is malformed.
     */
    public HttpConfMH(ValidatorConfiguration config) throws IOException {
        // Must be set before parseDeclaredCategories runs, because that method builds its URL from
        // this base.
        ocaBaseUrl = config.getOptionValue(ValidatorConfiguration.URL.name);
        parseDeclaredCategories();
    }

    public Map<String, String> getDeclaredCategories() {
        // Returns the live internal map, not a copy, so changes made by a caller affect isValid
        // and getSelectionRulesFileName.
        return this.categorySelectionRuleFileMap;
    }

    public InputStream getFileStream(OcaRulesKey ocaRulesKey) throws IOException {
        if (ocaRulesKey == null) {
            logger.error("Null input argument: ocaRulesKey");
            throw new IllegalArgumentException("Null input argument: ocaRulesKey");
        }

        // hasRules only checks that the key names a file; the file itself is fetched below.
        if (!hasRules(ocaRulesKey)) {
            throw new IOException("No rules for: " + ocaRulesKey.getAssociateOcaRuleFile());
        }

        // On a cache miss the whole file is downloaded now; if readFromUrl throws, nothing is
        // stored and the next call tries again.
        if (!cachedOcaRules.containsKey(ocaRulesKey.getAssociateOcaRuleFile())) {
            logger.debug("Reading and caching OCA rules for " + ocaRulesKey.getAssociateOcaRuleFile());
            cachedOcaRules.put(ocaRulesKey.getAssociateOcaRuleFile(), readFromUrl(ocaRulesKey.getAssociateOcaRuleFile()));
        }
        // Each call wraps the shared byte array in a new stream, so every caller reads from the
        // start.
        return new ByteArrayInputStream(cachedOcaRules.get(ocaRulesKey.getAssociateOcaRuleFile()));

    }

    public boolean hasRules(OcaRulesKey ocaRulesKey) {
        if (ocaRulesKey == null) {
            logger.error("Null input argument: ocaRulesKey");
            throw new IllegalArgumentException("Null input argument: ocaRulesKey");
        }
        // Only checks that the key names a rule file, not that the file exists at the URL.
        if (ocaRulesKey.getAssociateOcaRuleFile() != null) {
            return true;
        } else {
            logger.debug("No rules defined [" + ocaRulesKey.toString() + "]");
            return false;
        }
    }

    public boolean isValid(String catg) {
        if (catg != null) {
            // True for any declared category, including one mapped to no rule file.
            return categorySelectionRuleFileMap.keySet().contains(catg);
        } else {
            return false;
        }
    }

    private String ocaFileUrlAsString(String ruleFileName)
            throws MalformedURLException {
        if (ruleFileName != null) {
            // Plain concatenation with a slash: base B and file a.rul give B/a.rul, so a base that
            // already ends in a slash yields a double slash.
            String fileSpec = ocaBaseUrl + "/" + ruleFileName;
            logger.debug("Returning for " + ruleFileName + " the String URL " + fileSpec);
            return fileSpec;
        } else {
            // Reached for a category with no rule file, so a null name surfaces as an IOException
            // subtype.
            throw new MalformedURLException(ruleFileName + "  does not have an associated oca rules file.");
        }
    }

    private void parseDeclaredCategories() throws IOException {
        // The category table is read from the same base URL as the rule files.
        String urlString = ocaBaseUrl + "/" + CATG_LIST_FILE;
        URL u = new URL(urlString);
        InputStreamReader is;
        try {
            is = new InputStreamReader(u.openStream());
        } catch (UnknownHostException e) {
            // An unresolvable host gets its own message; any other error while opening the stream
            // becomes a generic IOException that names the URL.
            throw new IOException("Cannot determine the IP address of the host in the configured URL: " + urlString);
        } catch (Exception e) {
            throw new IOException("Cannot read from the configured URL: " + urlString);
        }
        if (is == null) {
            throw new IOException("Cannot find file " + CATG_LIST_FILE + " in " + ocaBaseUrl);
        }

        BufferedReader br = new BufferedReader(is);
        if (br == null) {
            throw new IOException("Cannot read " + CATG_LIST_FILE + " from " + ocaBaseUrl);
        }
        // Counts every physical line, blank ones included, so the error message points at the real
        // line in the file.
        int lineNumber = 0;
        try {
            while (true) {
                String l = br.readLine();
                lineNumber++;
                if (l == null) {
                    break;
                }
                // Trimmed first, so whitespace-only lines are skipped and split yields no empty
                // leading token.
                l = l.trim();
                if (l.equals("")) {
                    continue;
                }
                // split: this could be moved to the CategoryLocator
                String[] c = l.split("\\s+");

                if (c.length == 1) { // means no OCA rules are provided.
                    // If the same category appears again on a later line, that line overwrites
                    // this entry.
                    categorySelectionRuleFileMap.put(c[0].trim(), null);
                } else if (c.length == 2) {
                    categorySelectionRuleFileMap.put(c[0].trim(), c[1].trim());
                } else {
                    // A line with three or more tokens aborts the whole parse, so the constructor
                    // throws.
                    throw new IOException("Invalid line in " + CATG_LIST_FILE + " . Line number " + lineNumber +
                            " [" + l + "]");
                }
            }
        } finally {
            // Closing the BufferedReader also closes the underlying URL stream, on success and on
            // error alike.
            br.close();
        }
    }

    private byte[] readFromUrl(String ruleFileName) throws IOException {
        logger.trace("");
        // A null rule file name makes ocaFileUrlAsString throw before any connection is opened.
        URL fileUrl = new URL(ocaFileUrlAsString(ruleFileName));
        if (fileUrl == null) {
            logger.error("Cannot read OCA rules for " + ruleFileName);
            throw new IOException("Cannot read OCA rules for " + ruleFileName);
        }
        InputStream is = fileUrl.openStream();
        ArrayList<Byte> ba;
        try {
            // available() only sizes the list; the loop below reads to end of stream regardless of
            // that value.
            ba = new ArrayList<Byte>(is.available());

            int nextByte = is.read();
            while (nextByte > -1) {
                ba.add(Byte.valueOf((byte) nextByte));
                nextByte = is.read();
            }
        } finally {
            is.close();
        }

        // Unboxes the collected bytes into the array that the caller caches.
        byte[] storedBytes = new byte[ba.size()];
        for (int i = 0; i < storedBytes.length; i++) {
            storedBytes[i] = ba.get(i).byteValue();
        }

        return (storedBytes);
    }

    public InputStream getFileStream(String ocaRulesFileName) throws IOException {
        if (ocaRulesFileName == null) {
            logger.error("Null input argument: ocaRulesFileName");
            throw new IllegalArgumentException("Null input argument: ocaRulesFileName");
        }

        // Shares the cache with the key-based overload but skips the hasRules check.
        if (!cachedOcaRules.containsKey(ocaRulesFileName)) {
            logger.debug("Reading and caching OCA rules for " + ocaRulesFileName);
            cachedOcaRules.put(ocaRulesFileName, readFromUrl(ocaRulesFileName));
        }
        return new ByteArrayInputStream(cachedOcaRules.get(ocaRulesFileName));
    }

    public String getSelectionRulesFileName(String catg) {
        // Returns null both for an undeclared category and for a declared one without a rule file;
        // isValid tells the two apart.
        if (categorySelectionRuleFileMap.containsKey(catg)) {
            return categorySelectionRuleFileMap.get(catg);
        } else {
            return null;
        }
    }


}
