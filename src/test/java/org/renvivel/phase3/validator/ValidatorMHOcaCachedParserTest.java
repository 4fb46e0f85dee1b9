/*
 * Checks how ValidatorMHOcaCachedParser selects and applies rules to one header, using rules read
 * through HttpConfMH from a file: URL, either the stubs/rules folder or a temporary folder of rule
 * texts. Each parser is built over the primary header of a FITS file written by TestFits, with the
 * category and an offset supplied by the test. In the rules shown, catg.oca maps a category to a
 * selection file, which sets OCAFILE when its condition on EXTNUM and keywords holds, and that
 * file assigns the classification keys. The tests check validity, the chosen rules file, the
 * classification map, and failure for undeclared categories or rules that do not parse.
 */
package org.renvivel.phase3.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.oca.fits.DataTransportFormatHandler;

/**
 * Selection and classification of headers by the rules of stubs/rules (and of temporary rules
 * servers), through ValidatorMHOcaCachedParser.
 */
public class ValidatorMHOcaCachedParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String[] VALID_IMAGE = {"PRODCATG='SCIENCE.IMAGE'", "OBJECT='NGC 253'",
        "RA=11.888", "DEC=-25.288", "EXPTIME=300.0"};

    /** The rules server of a folder, through a configuration that only knows the URL. */
    private static HttpConfMHI rulesServer(final File folder) throws IOException {
        // Builds the URL by prefixing "file:" to the absolute path; the configuration answers only
        // the URL option, gives "" for any other option and false for every flag, and throws on
        // any attempt to set a value.
        final String url = "file:" + folder.getAbsolutePath();
        return new HttpConfMH(new ValidatorConfiguration() {
            @Override
            public String getOptionValue(final String option) {
                return ValidatorConfiguration.URL.name.equals(option) ? url : "";
            }

            @Override
            public boolean isTrue(final String option) {
                return false;
            }

            @Override
            public void setOptionValue(final String optionName, final String optionValue) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /** A temporary rules server holding the given files (name, text, name, text...). */
    private HttpConfMHI temporaryRulesServer(final String... namesAndTexts) throws IOException {
        // Arguments alternate between file name and file text, each text written as UTF-8 into a
        // new folder.
        final File folder = tmp.newFolder();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            Files.write(new File(folder, namesAndTexts[i]).toPath(),
                    namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return rulesServer(folder);
    }

    /** The parser for the primary header of a FITS file of the given cards, at the given offset. */
    private ValidatorMHOcaCachedParser parser(final HttpConfMHI conf, final String category, final int offset,
            final String... cards) throws Exception {
        // Every call rewrites the same image.fits; the header index comes from indexHeaderToParse,
        // while the offset is passed on unchanged.
        final File f = TestFits.write(new File(tmp.getRoot(), "image.fits"), TestFits.primary(cards));
        final DataTransportFormatHandler fh = ValidationUtil.allocateDTFH(f.getAbsolutePath());
        return new ValidatorMHOcaCachedParser(conf, f.getAbsolutePath(), category, fh,
                ValidationUtil.indexHeaderToParse(fh, f.getName()), offset);
    }

    @Test
    public void selectionRulesPickTheImageRulesForThePrimaryHeaderOnly() throws Exception {
        // The relative path resolves against the working directory of the test run.
        final HttpConfMHI conf = rulesServer(new File("stubs/rules"));
        final ValidatorMHOcaCachedParser primary = parser(conf, "SCIENCE.IMAGE", 0, VALID_IMAGE);
        assertTrue(primary.getErrorMsg(), primary.isValid());
        assertEquals("science-image.oca", primary.getRulesFilename());

        // The same header at offset 1 must stay valid but get no rules file, so the image rules
        // apply to the primary header only.
        final ValidatorMHOcaCachedParser extension = parser(conf, "SCIENCE.IMAGE", 1, VALID_IMAGE);
        assertTrue(extension.getErrorMsg(), extension.isValid());
        assertFalse(extension.hasRulesFile());
    }

    @Test
    public void rulesReadTheOriginAndTheHeaderValues() throws Exception {
        // origin-select.oca sets OCAFILE only when EXTNUM is 0 and PRODCATG equals
        // SCIENCE.SPECTRUM (the double negation); origin.oca then assigns ORIGIN, TARGET and NOTE
        // when P3ORIG is IDP or FLUXCAL is true.
        final HttpConfMHI conf = temporaryRulesServer(
                "catg.oca", "SCIENCE.SPECTRUM origin-select.oca\n",
                "origin-select.oca", "when EXTNUM = 0 and not (PRODCATG != \"SCIENCE.SPECTRUM\")"
                        + " set OCAFILE = \"origin.oca\";",
                "origin.oca", "# where a product comes from\n"
                        + "when P3ORIG = \"IDP\" or (defined(FLUXCAL) and FLUXCAL = true)"
                        + " set ORIGIN = P3ORIG, TARGET = OBJECT, NOTE = \"internal or calibrated\";");
        // The header holds only OBJECT, so P3ORIG and PRODCATG must come from outside the header;
        // with true the expected ORIGIN is IDP and TARGET takes OBJECT.
        final Map<String, String> internal = parser(conf, "SCIENCE.SPECTRUM", 0, "OBJECT='HD 1'")
                .getClassification(true);
        assertEquals("IDP", internal.get("ORIGIN"));
        assertEquals("HD 1", internal.get("TARGET"));
        assertEquals("internal or calibrated", internal.get("NOTE"));

        // With FLUXCAL false and false passed, the condition fails: all three keys are still
        // present, but with empty values.
        final Map<String, String> external = parser(conf, "SCIENCE.SPECTRUM", 0, "FLUXCAL=F")
                .getClassification(false);
        assertEquals("", external.get("ORIGIN"));
        assertEquals("", external.get("TARGET"));
        assertEquals(3, external.size());
    }

    @Test
    public void undeclaredCategoriesAndBrokenRulesMakeTheParserInvalid() throws Exception {
        // A category absent from catg.oca makes the parser invalid and leaves it without a rules
        // file.
        final ValidatorMHOcaCachedParser undeclared =
                parser(rulesServer(new File("stubs/rules")), "SCIENCE.NOSUCH", 0, VALID_IMAGE);
        assertFalse(undeclared.isValid());
        assertFalse(undeclared.hasRulesFile());

        // The selection condition has no value after "=", so the rules cannot be parsed: the
        // parser is invalid and getClassification must throw ValidatorException.
        final HttpConfMHI conf = temporaryRulesServer(
                "catg.oca", "SCIENCE.BROKEN broken-select.oca\n",
                "broken-select.oca", "when PRODCATG = set OCAFILE = \"x.oca\";");
        final ValidatorMHOcaCachedParser broken = parser(conf, "SCIENCE.BROKEN", 0, VALID_IMAGE);
        assertFalse(broken.isValid());
        try {
            broken.getClassification(false);
            fail("classified with rules that do not parse");
        } catch (ValidatorException e) {
            // expected
        }
    }
}
