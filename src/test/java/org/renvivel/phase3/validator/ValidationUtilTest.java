/*
 * Checks two ValidationUtil helpers on files written by TestFits into a temporary folder:
 * indexHeaderToParse, which picks the HDU whose header is validated, and allFilePaths, which lists
 * the files below a directory.
 */
package org.renvivel.phase3.validator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The header to parse of FITS files, and the listing of a release directory.
 */
public class ValidationUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The cards of a tile-compressed image extension, placed after the mandatory table cards.
     */
    private static final String[] COMPRESSED_IMAGE_CARDS = {"ZIMAGE=T", "ZSIMPLE=T", "ZBITPIX=16",
        "ZNAXIS=0"};

    private String write(final String name, final byte[]... hdus) throws Exception {
        return TestFits.write(new File(tmp.getRoot(), name), hdus).getAbsolutePath();
    }

    @Test
    public void onlyACompressedFileWithZsimpleInItsFirstExtensionIsParsedThere() throws Exception {
        // image.fits holds the compressed tile but lacks the .fz suffix, table.fits.fz has the
        // suffix but its extension lacks ZSIMPLE, and single.fits.fz has no extension, so each
        // case must give index 0, the primary header.
        final byte[] tile = TestFits.stringTable("COMPRESSED_IMAGE", "COMPRESSED_DATA", new String[] {"x"},
                COMPRESSED_IMAGE_CARDS);
        assertEquals(0, ValidationUtil.indexHeaderToParse(write("image.fits", TestFits.primary(), tile)));
        assertEquals(0, ValidationUtil.indexHeaderToParse(write("table.fits.fz", TestFits.primary(),
                TestFits.stringTable("DATA", "NAME", new String[] {"x"}))));
        assertEquals(0, ValidationUtil.indexHeaderToParse(write("single.fits.fz", TestFits.primary())));
    }

    @Test
    public void allFilePathsListsEveryFileBelowTheDirectory() throws Exception {
        // Hidden files such as .a.fits.error and files two levels down are listed, while the empty
        // directory adds nothing; absolute paths are compared as sets, so order does not matter.
        final String a = write("rel/a.fits", TestFits.primary());
        final String error = write("rel/.a.fits.error", new byte[0]);
        final String b = write("rel/sub/deeper/b.txt", new byte[0]);
        new File(tmp.getRoot(), "rel/empty").mkdirs();
        assertEquals(new HashSet<String>(Arrays.asList(a, error, b)),
                new HashSet<String>(ValidationUtil.allFilePaths(new File(tmp.getRoot(), "rel").getAbsolutePath())));
    }
}
