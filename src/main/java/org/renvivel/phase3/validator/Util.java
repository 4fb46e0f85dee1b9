/*
 * Static helpers for validation: they classify file names and category strings, read header
 * keywords through FITSHandler, find the catalog extension in a file, and parse a TFORM value into
 * a data type and a repeat count. No state is shared between calls, except the compiled TFORM
 * pattern, which every call reads and none changes.
 */
package org.renvivel.phase3.validator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.FITSHandler;
import org.renvivel.oca.fits.FileHandlerException;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.TypedHeaderCardException;
import org.renvivel.oca.fits.UndefinedValueException;
import org.renvivel.phase3.catalog.domain.CatalogConstants;

public class Util {

    private static final Logger logger = Logger.getLogger(Util.class);

    /**
     * Returns true only when the lower-cased name ends with ".fits.fz", so "A.FITS.FZ" gives true
     * and "a.fits" gives false; a null name logs a warning and gives false.
     */
    public static boolean isFitsCompressedFile(String filename)
    {
        if(filename == null)
        {
            logger.warn("NULL filename in input.");
            return false;
        }

        if(filename.toLowerCase().endsWith(".fits.fz"))
        {
            return true;
        }

        return false;
    }

    /**
     * Opens the file with FITSHandler and asks header 0 for the single keyword named by
     * Consts.CATG_KW; an undefined value throws UndefinedValueException, otherwise the card's
     * value string is returned.
     */
    public static String extractCategory(String filename) throws FileHandlerException, TypedHeaderCardException, UndefinedValueException
    {
        DataTransportFormatHandler dtfh = new FITSHandler(filename);
        TypedHeaderCard[] cards = dtfh.getFITSCards(0, new String[]{Consts.CATG_KW});
        if (cards[0].isUndefined())
        {
            throw new UndefinedValueException("Keyword is undefined");
        }
        return cards[0].getValue();
    }

    /**
     * Walks headers from index 0 upward and returns the first index whose XTENSION is exactly
     * "BINTABLE" and whose EXTNAME is exactly "PHASE3CATALOG"; both comparisons are
     * case-sensitive.
     */
    public static int findCatalogHeader(final DataTransportFormatHandler dtfh) throws Exception
    {
        final String[] requestedKeywords = {"XTENSION", "EXTNAME"};
        int idx = 0;
        boolean found = false;

        while(!found) {
            try {
                final TypedHeaderCard[] keywords = dtfh.getFITSCards(idx, requestedKeywords);
                // The cards come back in the order requested, so [0] is XTENSION and [1] is
                // EXTNAME; an undefined card counts as no match rather than failing.
                final boolean isBinTable = keywords[0].isDefined() && keywords[0].getValue().equals("BINTABLE");
                final boolean isNameCorrect = keywords[1].isDefined() && keywords[1].getValue().equals("PHASE3CATALOG");
                if (isBinTable && isNameCorrect) {
                    return idx;
                }
            } catch (FileHandlerException e) {
                // Any FileHandlerException from reading a header, whatever its cause, ends the
                // scan and leads to the "Cannot find extension" exception below.
                break;
            }
            idx++;
        }

        throw new Exception("Cannot find extension with EXTNAME=PHASE3CATALOG");

    }

    /**
     * Case-insensitive prefix test: "science.image" gives true, "SCIENCEX" gives false, null gives
     * false.
     */
    public static boolean isScience(String category)
    {
        if(category == null) return false;
        if(category.toUpperCase().startsWith("SCIENCE."))
        {
            return true;
        }
        return false;
    }

    /**
     * Accepts exactly three category names, ignoring case; null gives false.
     */
    public static boolean isCatalog(String category){

        if(category == null) return false;

        if(category.toUpperCase().equals("SCIENCE.CATALOG") ||
                category.toUpperCase().equals("SCIENCE.MCATALOG")   ||
                category.toUpperCase().equals("SCIENCE.CATALOGTILE"))
        {
            return true;
        }

        return false;
    }

    /**
     * Same as isCatalog, except that SCIENCE.CATALOGTILE is excluded.
     */
    public static boolean isMainCatalog(String category){

        if(category == null) return false;

        if(category.toUpperCase().equals("SCIENCE.CATALOG") ||
           category.toUpperCase().equals("SCIENCE.MCATALOG"))
        {
            return true;
        }

        return false;
    }

    /**
     * The category must not be null, because toUpperCase is called on it directly; the same holds
     * for the two methods below.
     */
    public static boolean isSimpleCatalog(String category)
    {
        return "SCIENCE.CATALOG".equals(category.toUpperCase());
    }

    public static boolean isBigCatalogMain(String category)
    {
        return "SCIENCE.MCATALOG".equals(category.toUpperCase());
    }

    public static boolean isBigCatalogData(String category)
    {
        return "SCIENCE.CATALOGTILE".equals(category.toUpperCase());
    }

    /**
     * Group 1 is an optional run of digits (the repeat count) and group 2 is one upper-case
     * letter; matches() needs the whole value, so "10E" parses but "E10" and "1PE" do not.
     */
    private static Pattern tFormPattern = Pattern.compile("(\\d*)([A-Z])");

    /** Extract the two pieces of information from TFORM: the data type and the repeat count.
     *
     * @return a two elements Object array: first the data type String, second the size Integer
     */
    public static Object[] extractTFormInformation(final TypedHeaderCard card) throws Exception
    {
        final Matcher m = tFormPattern.matcher(card.getValue());
        if (m.matches()) {
            int dataSize;
            try {
                // An empty group 1, as in "E", makes valueOf throw, and the count then defaults to
                // 1.
                dataSize = Integer.valueOf(m.group(1));
            } catch (NumberFormatException e) {
                // Data size can be omitted for scalars
                dataSize = 1;
            }
            // Rejects an explicit zero count such as "0E".
            if (dataSize == 0) {
                throw new Exception("0 data size is not allowed in TFORMn keyword: " + card.getKey());
            }

            final String dataType = m.group(2);
            if (!CatalogConstants.TFORM_DATA_TYPES.contains(dataType)) {
                throw new Exception("Invalid data type (" + dataType + ") for TFORMn keyword: " + card.getKey());
            }
            // For the letters L, B, I, J, K, E and D, only a count of 1 is allowed: "E" and "1E"
            // pass, "2E" fails. Other listed types may take any positive count, e.g. "20A" gives
            // ["A", 20] if A is in TFORM_DATA_TYPES.
            if ("LBIJKED".contains(dataType) && dataSize != 1) {
                throw new Exception("Invalid size " + dataSize + " for data type (" + dataType + ") for TFORMn keyword:" + card.getKey());
            }
            return new Object[] { dataType, dataSize };
        } else {
            throw new Exception("Value not in the expected format rT for TFORMn keyword:" + card.getKey());
        }
    }
}
