/*
 * Checks what FitsReleaseStructureParserImp reads from the headers of one file: the categories and
 * md5 sums of the file and its associated files, the dataset, the provenance, and the HDUs that
 * lack CHECKSUM or DATASUM. Each test writes its file into a fresh temporary folder, with TestFits
 * or as raw header text, parses it, and compares the getters with expected maps and sets. The .hdr
 * test also switches a static flag of ValidationUtil and turns it off again in finally.
 */
package org.renvivel.phase3.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The release structure (category, dataset, provenance, missing checksums) read from the headers
 * of FITS and .hdr files.
 */
public class FitsReleaseStructureParserImpTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so file names can repeat
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate between key and value; an odd count fails at i + 1.
     */
    private static Map<String, String> map(final String... keysAndValues) {
        final Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    @Test
    public void theCompressedImageHeaderGivesTheStructure() throws Exception {
        // A primary HDU followed by a compressed-image table whose header holds the category, one
        // association with its md5 sum, two PROVn cards and checksum cards.
        final File f = TestFits.write(new File(tmp.getRoot(), "image.fits.fz"), TestFits.primary(),
                TestFits.stringTable("COMPRESSED_IMAGE", "COMPRESSED_DATA", new String[] {"x"}, "ZIMAGE=T",
                        "ZSIMPLE=T", "PRODCATG='SCIENCE.IMAGE'", "ASSON1='preview.png'",
                        "ASSOC1='ANCILLARY.PREVIEW'", "ASSOM1='0123456789abcdef'", "PROV1='raw1.fits'",
                        "PROV2='raw2.fits'", "COMMENT a comment", "CHECKSUM='abc'", "DATASUM='0'"));
        final FitsReleaseStructureParserImp p = new FitsReleaseStructureParserImp(f);

        // Expected: two HDUs; the file itself and preview.png mapped to their categories; only the
        // associated file has an md5 sum; both files in the dataset; provenance taken from the
        // PROVn cards.
        assertEquals(1, p.parse());
        assertEquals(2, p.getHduNum());
        assertEquals(map("image.fits.fz", "SCIENCE.IMAGE", "preview.png", "ANCILLARY.PREVIEW"), p.getCategoryMap());
        assertEquals(map("preview.png", "0123456789abcdef"), p.getMd5sumMap());
        assertEquals(new HashSet<String>(Arrays.asList("image.fits.fz", "preview.png")), p.getDataset());
        assertEquals(new HashSet<String>(Arrays.asList("raw1.fits", "raw2.fits")), p.getProvenance());
        // the primary header lacks CHECKSUM and DATASUM
        assertEquals(2, p.getFailedPreconditions().size());
        // The first failed precondition points at HDU 0, the primary header.
        assertEquals(0, p.getFailedPreconditions().get(0).headerIndex);
    }

    @Test
    public void provenanceComesFromTheTableWhenProvxtnIsTrue() throws Exception {
        // With PROVXTN=T, provenance is expected to come from the rows of the PROV column in the
        // PHASE3PROVENANCE table, not from PROVn cards.
        final File f = TestFits.write(new File(tmp.getRoot(), "image.fits"),
                TestFits.primary("PRODCATG='SCIENCE.IMAGE'", "PROVXTN=T"),
                TestFits.stringTable("PHASE3PROVENANCE", "PROV", new String[] {"raw1.fits", "raw2.fits"}));
        final FitsReleaseStructureParserImp p = new FitsReleaseStructureParserImp(f);

        assertEquals(0, p.parse());
        assertEquals(new HashSet<String>(Arrays.asList("raw1.fits", "raw2.fits")), p.getProvenance());
    }

    @Test
    public void aHdrFileIsParsedOnlyWhenHdrFilesAreEnabled() throws Exception {
        final File hdr = new File(tmp.getRoot(), "image.hdr");
        // A plain-text header, one card per line and ending with END, written as ASCII.
        Files.write(hdr.toPath(), String.join("\n",
                "SIMPLE  =                    T",
                "BITPIX  =                    8",
                "NAXIS   =                    0",
                "PRODCATG= 'SCIENCE.IMAGE'",
                "PROV1   = 'raw1.fits'",
                "END", "").getBytes(StandardCharsets.US_ASCII));
        // The flag is static and shared, so finally turns it off even if an assertion fails,
        // leaving the default for other tests.
        try {
            ValidationUtil.setAcceptHdrFilesAsFits(true);
            final FitsReleaseStructureParserImp p = new FitsReleaseStructureParserImp(hdr);
            assertEquals(0, p.parse());
            // The category map is keyed by the .hdr file's own name.
            assertEquals(map("image.hdr", "SCIENCE.IMAGE"), p.getCategoryMap());
            assertEquals(new HashSet<String>(Arrays.asList("raw1.fits")), p.getProvenance());

            ValidationUtil.setAcceptHdrFilesAsFits(false);
            try {
                // With the flag off, the same file must be refused with a ParseException.
                new FitsReleaseStructureParserImp(hdr).parse();
                fail("a .hdr file was parsed while .hdr files are disabled");
            } catch (ParseException e) {
                // expected
            }
        } finally {
            ValidationUtil.setAcceptHdrFilesAsFits(false);
        }
    }
}
