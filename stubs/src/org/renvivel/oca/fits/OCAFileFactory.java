// Stand-in for the FITS and rules library's OCAFileFactory: the base of the factories that build
// OCAFiles for the files below a root directory.
package org.renvivel.oca.fits;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds OCAFiles from the headers of the files below a root directory.
 */
public abstract class OCAFileFactory {

    private final String rootDir;

    protected OCAFileFactory(final String rootDir) {
        this.rootDir = rootDir;
    }

    public String getRootDir() {
        return rootDir;
    }

    /**
     * Reads the keywords from the header of index headerIndex of each file; adds an OCAFile per
     * file accepted by the filter to readFiles, and each file rejected or unreadable to
     * rejectedFiles.
     */
    public abstract void createOCAFiles(int headerIndex, String[] keywords, OCAFileFilter filter,
            ArrayList<OCAFile> readFiles, ArrayList<File> rejectedFiles);

    /**
     * @return keyword to typed value of the defined cards; undefined cards are left out
     * @throws TypedHeaderCardException never in this stand-in (kept for the callers)
     */
    protected Hashtable<String, Object> convertArrayOfCardsToHashtable(final TypedHeaderCard[] cards)
            throws TypedHeaderCardException {
        final Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (final TypedHeaderCard card : cards) {
            if (card.isDefined()) {
                table.put(card.getKey(), card.getValueObject());
            }
        }
        return table;
    }
}
