/*
 * Checks the validation step of single files, as ValidatorSetupImp builds it, on files written
 * into a temporary release directory. Each test writes FITS files or header text with TestFits,
 * parses the release through parse(), then runs a step per file through validate(). assertValid,
 * assertError and assertOneError check the report's status and exact error text, and the error
 * counts kept by the setup's statistics. setUp gives each test a new directory and resets the
 * static state of IndexedKeywordValidator, so tests do not affect each other.
 */
package org.renvivel.phase3.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvivel.phase3.validator.catalog.IndexedKeywordValidator;

/**
 * The validation of each FITS file, through the step ValidatorSetupImp creates, on files written
 * in a temporary release directory and validated against the stand-in rules (stubs/rules).
 */
public class FitsValidatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * CHECKSUM and DATASUM cards go into every HDU that a test expects to be valid;
     * missingChecksum leaves CHECKSUM out to get its error.
     */
    private static final String SUM = "CHECKSUM='ZZZZZZZZZZZZZZZZ'";
    private static final String DATASUM = "DATASUM='0'";
    /**
     * A primary header that passes the rules; index 6 holds EXPTIME, which keywordRuleBroken
     * replaces.
     */
    private static final String[] GOOD_IMAGE = {"PRODCATG='SCIENCE.IMAGE'", SUM, DATASUM, "OBJECT='NGC 1'",
        "RA=10.5", "DEC=-20.25", "EXPTIME=30.0"};
    /**
     * Pairs of column name and TFORM; the catalog tests change the width of NAME to make the parts
     * differ.
     */
    private static final String[][] COLUMNS = {{"ID", "J"}, {"NAME", "10A"}};
    /**
     * Column comments and a UCD for the two columns, plus the checksum cards of the table HDU.
     */
    private static final String[] COLUMN_CARDS = {SUM, DATASUM, "TCOMM1='identifier'",
        "TUCD1='meta.id;meta.main'", "TCOMM2='name'"};

    private File release;
    private ValidatorSetup setup;

    @Before
    public void setUp() throws Exception {
        // The reset clears state that IndexedKeywordValidator keeps statically, which would
        // otherwise carry over between tests.
        release = tmp.newFolder("release");
        IndexedKeywordValidator.reset();
    }

    /** Parses the release written so far, with the given extra options. */
    private void parse(String... options) throws Exception {
        // The release directory comes first, then any extra options. A new setup is built on every
        // call, so a second parse replaces the setup that earlier assertions used.
        String[] args = new String[2 + options.length];
        args[0] = "--release-directory";
        args[1] = release.getPath();
        System.arraycopy(options, 0, args, 2, options.length);
        setup = new ValidatorSetupImp(args);
        // The release is parsed before any step is created, because validate() takes each file's
        // category from this parser.
        setup.getReleaseParser().parse();
    }

    private File write(String name, byte[]... hdus) throws Exception {
        return TestFits.write(new File(release, name), hdus);
    }

    /** Runs the step of the file, with the category the release gives it. */
    private ValidationStep validate(String name) {
        // A file that the parser did not flag as failed, so inError is false.
        return validate(name, setup.getReleaseParser().getCategory(name), false);
    }

    private ValidationStep validate(String name, String category, boolean inError) {
        ValidationStep step = setup.createValidationStep(new File(release, name), category, inError, false);
        step.runValidation();
        return step;
    }

    private static void assertValid(ValidationStep step) {
        assertTrue(step.validationReport().getError(), step.isValid());
        assertEquals(ValidationReport.STATUS.VALID, step.validationReport().getStatus());
        assertEquals("", step.validationReport().getError());
    }

    /** The step is invalid with exactly this error message. */
    private static void assertError(String message, ValidationStep step) {
        assertFalse(step.isValid());
        assertEquals(ValidationReport.STATUS.ERROR, step.validationReport().getStatus());
        // Each message in the report ends with Consts.NEWLINE.
        assertEquals(message + Consts.NEWLINE, step.validationReport().getError());
    }

    /** The statistics hold exactly one error, of this label. */
    private void assertOneError(String label) {
        // The statistics text holds one "label: count" line per kind of error, plus the total.
        String stat = setup.getValidatorStat().toString();
        assertTrue(stat, stat.contains(label + ": 1\n"));
        assertTrue(stat, stat.contains("Total errors: 1\n"));
    }

    /** An image with an extension, declaring a FITS preview with its md5 sum. */
    private void imageWithPreview(String md5) throws Exception {
        // The preview is written first so that its md5 sum is computed from its final bytes; with
        // a null md5 the declared sum is the real one, and the association is expected to pass.
        write("preview.fits", TestFits.primary(SUM, DATASUM));
        if (md5 == null) {
            md5 = ValidationUtil.md5sum(new File(release, "preview.fits").getPath());
        }
        // A second HDU, with its own checksum cards, makes the image multi-extension.
        write("image.fits", TestFits.primary(concat(GOOD_IMAGE, "ASSON1='preview.fits'",
                "ASSOC1='ANCILLARY.PREVIEW'", "ASSOM1='" + md5 + "'")),
                TestFits.stringTable("EXTRA", "C", new String[] {"a"}, SUM, DATASUM));
        parse();
    }

    @Test
    public void goodImageAndPreviewAreValidUnlessTheParserFailedOnThem() throws Exception {
        imageWithPreview(null);

        assertValid(validate("image.fits"));
        assertValid(validate("preview.fits"));
        // The regex removes everything up to the last newline, leaving only the total line.
        assertEquals("Total errors: 0", setup.getValidatorStat().toString().trim().replaceAll("(?s).*\n", ""));

        // With inError true the step is invalid even for a good file, yet it adds no error text of
        // its own.
        ValidationStep forced = validate("image.fits", "SCIENCE.IMAGE", true);
        assertFalse(forced.isValid());
        assertEquals("", forced.validationReport().getError());
    }

    @Test
    public void wrongMd5OfAComponent() throws Exception {
        imageWithPreview("0123456789abcdef0123456789abcdef");
        String computed = ValidationUtil.md5sum(new File(release, "preview.fits").getPath());

        // The error names the component with both sums, and it is counted once under md5 sum
        // errors.
        assertError("preview.fits: expected md5sum=0123456789abcdef0123456789abcdef is different from the computed md5sum="
                + computed, validate("preview.fits"));
        assertOneError("md5 sum errors");
    }

    @Test
    public void categoryNotSetOrNotDeclared() throws Exception {
        write("none.fits", TestFits.primary(SUM, DATASUM));
        write("odd.fits", TestFits.primary("PRODCATG='SCIENCE.ODD'", SUM, DATASUM));
        parse();

        // none.fits has no PRODCATG, so it is validated directly with a null category.
        assertError("none.fits: category is not set. Cannot validate file.", validate("none.fits", null, false));
        assertError("odd.fits: invalid category SCIENCE.ODD defined for file odd.fits", validate("odd.fits"));
    }

    @Test
    public void missingChecksum() throws Exception {
        write("image.fits", TestFits.primary("PRODCATG='SCIENCE.IMAGE'", DATASUM, "OBJECT='NGC 1'", "RA=10.5",
                "DEC=-20.25", "EXPTIME=30.0"));
        parse();

        assertError("image.fits: CHECKSUM keyword is not defined in header index = 0", validate("image.fits"));
        assertOneError("Missing CHECKSUM/DATASUM keywords");
    }

    @Test
    public void fitsverifyRejectsTheFileOrCannotRun() throws Exception {
        // The image adds a DATE card with an impossible month and day, which fitsverify is
        // expected to reject.
        File image = write("image.fits", TestFits.primary(concat(GOOD_IMAGE, "DATE='2020-13-45'")));
        parse();
        // The default fitsverify must be installed, or the exit status and output in the expected
        // message could not appear.
        assertTrue(setup.createFitsVerifyExecutor(null).isAvailable());

        assertError("image.fits: fitsverify failed with exit status 1: verification FAILED: " + image.getAbsolutePath()
                + ", 1 errors", validate("image.fits"));
        assertOneError("FITS validation errors");

        // The second parse replaces the setup; with a path that does not exist, the executor
        // reports that it is unavailable and explains why.
        parse("--fitsverify", "/nonexistent/fitsverify");
        FitsVerifyExecutor missing = setup.createFitsVerifyExecutor(null);
        assertFalse(missing.isAvailable());
        assertTrue(missing.getError(), missing.getError().startsWith(
                "Cannot run the fitsverify executable [/nonexistent/fitsverify]: "));
    }

    @Test
    public void keywordRuleBroken() throws Exception {
        // A copy, so that GOOD_IMAGE stays unchanged for the other tests.
        String[] image = GOOD_IMAGE.clone();
        image[6] = "EXPTIME=-1.0";
        write("image.fits", TestFits.primary(image));
        parse();

        assertError("image.fits (header index 0): EXPTIME must not be negative", validate("image.fits"));
        assertOneError("FITS validation errors");
    }

    @Test
    public void catalogRefusedByTheModel() throws Exception {
        // TFORM 2J declares a vector of two integers, a size the catalog model refuses.
        String[][] columns = {{"ID", "2J"}};
        write("cat.fits", TestFits.primary("PRODCATG='SCIENCE.CATALOG'", SUM, DATASUM),
                TestFits.emptyTable("PHASE3CATALOG", columns, SUM, DATASUM, "TCOMM1='identifier'"));
        parse();

        assertError("cat.fits: invalid catalog: Invalid size 2 for data type (J) for TFORMn keyword:TFORM1",
                validate("cat.fits"));
        assertOneError("Catalog validation errors");
    }

    @Test
    public void catalogPartsDisagreeOnTheirColumns() throws Exception {
        // A main catalog and two tiles with the same cards; only tile2 changes the width of NAME
        // from 10A to 12A.
        write("main.fits", TestFits.primary("PRODCATG='SCIENCE.MCATALOG'", SUM, DATASUM),
                TestFits.emptyTable("PHASE3CATALOG", COLUMNS, COLUMN_CARDS));
        write("tile1.fits", TestFits.primary("PRODCATG='SCIENCE.CATALOGTILE'", SUM, DATASUM),
                TestFits.emptyTable("PHASE3CATALOG", COLUMNS, COLUMN_CARDS));
        String[][] other = {{"ID", "J"}, {"NAME", "12A"}};
        write("tile2.fits", TestFits.primary("PRODCATG='SCIENCE.CATALOGTILE'", SUM, DATASUM),
                TestFits.emptyTable("PHASE3CATALOG", other, COLUMN_CARDS));
        parse();

        assertValid(validate("main.fits"));
        assertValid(validate("tile1.fits"));
        // The error names the part compared against and shows both values of the differing TFORM.
        assertError("tile2.fits: the catalog column keywords differ from those of the catalog part main.fits:"
                + " TFORM2=12A (10A in main.fits)", validate("tile2.fits"));
        assertOneError("Catalog validation errors");
    }

    @Test
    public void aSecondValidationOnOneInstanceForgetsTheCatalogOfTheFirst() throws Exception {
        // One instance validates two releases in turn, whose catalogs differ in the width of NAME;
        // the second release passes only if the columns of the first are no longer compared.
        Phase3ValidatorImp validator = new Phase3ValidatorImp();
        String[][] other = {{"ID", "J"}, {"NAME", "12A"}};
        for (String[][] columns : new String[][][] {COLUMNS, other}) {
            release = tmp.newFolder();
            write("cat.fits", TestFits.primary("PRODCATG='SCIENCE.CATALOG'", SUM, DATASUM),
                    TestFits.emptyTable("PHASE3CATALOG", columns, COLUMN_CARDS));
            boolean valid = validator.validate(release.getPath());
            assertTrue(validator.validationErrors(), valid);
        }
    }

    @Test
    public void aHdrHeaderThatMeetsTheRulesIsValidWithoutFitsverify() throws Exception {
        // The padding is trimmed from the primary header bytes, and a newline is inserted after
        // every 80 characters, so that each card stands on a line of its own.
        String text = new String(TestFits.primary(GOOD_IMAGE), StandardCharsets.US_ASCII).trim();
        Files.write(new File(release, "one.hdr").toPath(),
                text.replaceAll("(.{80})", "$1\n").getBytes(StandardCharsets.US_ASCII));
        // The system property enables .hdr files for the setup; finally clears both the property
        // and the static flag of ValidationUtil that parsing may have set.
        System.setProperty("validator.enable.hdr.files", "T");
        try {
            parse();
            assertValid(validate("one.hdr"));
        } finally {
            System.clearProperty("validator.enable.hdr.files");
            ValidationUtil.setAcceptHdrFilesAsFits(false);
        }
    }

    /**
     * A new array holding a followed by b; neither input is changed.
     */
    private static String[] concat(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
