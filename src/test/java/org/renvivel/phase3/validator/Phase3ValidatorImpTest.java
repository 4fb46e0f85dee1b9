/*
 * Runs Phase3ValidatorImp on release directories built in temporary folders, through its API and
 * through main in a child JVM, and checks the text of its table of contents, error list and
 * statistics. The helpers build FITS images with TestFits, cross-linking them through association
 * (ASSON/ASSOC) and provenance (PROV) cards. Update tests also write a JSON content file and a
 * changes file, so the validator merges archived content with the listed changes. Tests that set
 * system properties (archived status file, manager class file, site flag) do so before the
 * validator or setup reads them, and clear them in finally blocks so later tests see the defaults.
 * Some tests call the step runner and ValidatorSetupImp directly.
 */
package org.renvivel.phase3.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The validator as its users run it: Phase3ValidatorImp's main and its API, on release
 * directories written here.
 */
public class Phase3ValidatorImpTest {

    /**
     * Each test gets a fresh root that is deleted afterwards, so a folder name such as "release"
     * can be used once in every test without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A science image that the keyword rules of the stand-in rules server accept. */
    static byte[] image(String... cards) {
        // The seven base cards come first and the caller's cards are appended, so callers can add
        // links such as ASSON1, ASSOC1 or PROV1 but cannot drop a base card; TestFits.primary puts
        // the mandatory cards before all of them.
        List<String> all = new ArrayList<String>(Arrays.asList("PRODCATG='SCIENCE.IMAGE'", "OBJECT='NGC 253'",
                "RA=11.888", "DEC=-25.288", "EXPTIME=300.0", "CHECKSUM='9aAAA9aA9aAAA9aA'", "DATASUM='0'"));
        all.addAll(Arrays.asList(cards));
        return TestFits.primary(all.toArray(new String[0]));
    }

    /**
     * Creates missing parent directories first, so names with subfolders work, and writes the text
     * as US-ASCII, replacing any existing file.
     */
    static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** A valid new release: an image with a preview in its dataset and another image as provenance. */
    File validRelease() throws IOException {
        // image1.fits names image1.png as its preview (ASSON1/ASSOC1) and image2.fits as its
        // provenance (PROV1); image2.fits has only the base cards, and the png content is
        // arbitrary text. Because it creates the folder "release", it can be called once per test.
        File dir = tmp.newFolder("release");
        TestFits.write(new File(dir, "image1.fits"), image("ASSON1='image1.png'", "ASSOC1='ANCILLARY.PREVIEW'",
                "PROV1='image2.fits'"));
        TestFits.write(new File(dir, "image2.fits"), image());
        write(dir, "image1.png", "a preview");
        return dir;
    }

    @Test
    public void apiValidatesANewRelease() throws Exception {
        Phase3ValidatorImp validator = new Phase3ValidatorImp();
        try {
            // The validator must refuse a report before any validate call; reaching the empty
            // catch below is the passing path.
            validator.verboseReport();
            fail("a report before any validation");
        } catch (ValidatorException expected) {
        }

        // Progress goes to an in-memory stream; once validation ends, the bar must show "|"
        // followed by ProgressBar.DONE_CHAR.
        ByteArrayOutputStream bar = new ByteArrayOutputStream();
        validator.enableProgressBar(new PrintStream(bar));
        assertTrue(validator.validate(validRelease().getPath()));
        assertTrue(bar.toString(), bar.toString().contains("|" + ProgressBar.DONE_CHAR));
        // A clean run gives the empty string, not null.
        assertEquals("", validator.validationErrors());
        String toc = validator.verboseReport();
        assertTrue(toc, toc.contains("image1.fits SCIENCE.IMAGE RELEASE VALID"));
        assertTrue(toc, toc.contains("image1.png ANCILLARY.PREVIEW RELEASE VALID"));
        // (?s) lets .* cross newlines; the dataset line of image1.fits must hold exactly two
        // members, each image1.fits or image1.png, and then end.
        assertTrue(toc, toc.matches("(?s).*DATASET image1.fits:( image1.(fits|png)){2}\n.*"));
        assertTrue(toc, toc.contains("PROVENANCE image1.fits: image2.fits\n"));
        String stat = validator.validationStatistics();
        // Only the two FITS images count under SCIENCE.IMAGE; the preview is counted under its own
        // category.
        assertTrue(stat, stat.contains("Files of category SCIENCE.IMAGE: 2"));
        assertTrue(stat, stat.contains("Total errors: 0"));
    }

    /** Runs main in its own JVM, in the folder, as a user does. */
    String runMain(File workDir, String... args) throws Exception {
        // Uses the running JVM's java.home and class path, so the child process loads the same
        // classes, test classes included.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Phase3ValidatorImp.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // The working directory is workDir, so validator.toc, validator.error and validator.log
        // are written there; stderr is merged into stdout so the returned text holds both.
        Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
        // Reads to end of stream before waitFor, so the child never blocks on a full output pipe;
        // the exit code is not checked.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    public void mainValidatesAReleaseAndWritesItsReports() throws Exception {
        File release = validRelease();
        // notes.txt is on disk but named by no header, so this otherwise valid release must end
        // with exactly one DISK ONLY error.
        write(release, "notes.txt", "not in the release structure");
        File work = tmp.newFolder("work");

        String out = runMain(work, "--release-directory", release.getPath());
        assertTrue(out, out.contains("|" + ProgressBar.DONE_CHAR));
        assertTrue(out, out.contains(Consts.MSG_ERROR));
        assertTrue(out, out.contains("Files not in the release structure: 1"));
        String toc = new String(Files.readAllBytes(new File(work, "validator.toc").toPath()), StandardCharsets.UTF_8);
        // The toc file must begin with the status header line followed by the error message as the
        // overall status.
        assertTrue(toc, toc.startsWith(Consts.STATUS_HEADER + "\n" + Consts.MSG_ERROR));
        assertTrue(toc, toc.contains("notes.txt " + Consts.UNKNOWN_VAL + " DISK ONLY ERROR"));
        String errors = new String(Files.readAllBytes(new File(work, "validator.error").toPath()), StandardCharsets.UTF_8);
        assertTrue(errors, errors.contains("notes.txt: is on disk but not in the release structure."));
        assertTrue(new File(work, "validator.log").isFile());

        // With no arguments main prints its usage, which lists --release-directory; --version
        // prints the application version property.
        assertTrue(runMain(work).contains("--release-directory <arg>"));
        assertTrue(runMain(work, "--version").contains("application.version = "));
        // "delete" is not an accepted modification type, so startup fails before any file is read.
        out = runMain(work, "--release-directory", release.getPath(), "--modification-type", "delete");
        assertTrue(out, out.contains("Starting up failed") && out.contains("Cannot understand the modification type"));
    }

    @Test
    public void structureErrorsFailTheRelease() throws Exception {
        File dir = tmp.newFolder("release");
        // a.fits and b.fits name each other through PROV1, which must be reported as a provenance
        // loop; a.fits also names old.fits, which is not on disk.
        TestFits.write(new File(dir, "a.fits"), image("PROV1='b.fits'", "PROV2='old.fits'"));
        TestFits.write(new File(dir, "b.fits"), image("PROV1='a.fits'", "ASSON1='b.png'", "ASSOC1='ANCILLARY.PREVIEW'"));
        // sub/a.fits repeats the name a.fits in another folder and must be reported as duplicated;
        // b.fits names b.png as preview but it is never written.
        TestFits.write(new File(dir, "sub/a.fits"), image());
        write(dir, "extra.txt", "not in the release structure");
        File archive = write(tmp.getRoot(), "archive.properties", "old.fits=MISSING\n");

        // Points the archived-files client at the properties file, which marks old.fits as
        // MISSING; it is set before the validator is constructed and cleared in finally, even if
        // the assertion fails.
        System.setProperty(NullArchivedFilesClient.FORCE_ARCHIVED_STATUS, archive.getPath());
        Phase3ValidatorImp validator = new Phase3ValidatorImp();
        try {
            assertFalse(validator.validate(dir.getPath()));
        } finally {
            System.clearProperty(NullArchivedFilesClient.FORCE_ARCHIVED_STATUS);
        }
        String errors = validator.validationErrors();
        assertTrue(errors, errors.contains("a.fits: duplicated"));
        assertTrue(errors, errors.contains("extra.txt: is on disk but not in the release structure."));
        assertTrue(errors, errors.contains("b.png: is in the release structure but not on disk."));
        assertTrue(errors, errors.contains("Found loop(s) in provenance definition"));
        assertTrue(errors, errors.contains("old.fits: is in the release structure but not on disk."));
        String stat = validator.validationStatistics();
        assertTrue(stat, stat.contains("Provenance errors: 2"));
        assertTrue(stat, stat.contains("Files missing from disk: 1"));
    }

    @Test
    public void updateMergesTheArchivedContentWithTheChanges() throws Exception {
        File dir = tmp.newFolder("update");
        // The content file describes the archived release: the category of every file, datasets
        // keyed by their main file, and provenance keyed by the product.
        write(dir, Consts.CONTENT_ESO_FILENAME, "{\"categories\": {\"image1.fits\": \"SCIENCE.IMAGE\","
                + " \"image1.png\": \"ANCILLARY.PREVIEW\", \"image2.fits\": \"SCIENCE.IMAGE\"},"
                + " \"datasets\": {\"image1.fits\": [\"image1.fits\", \"image1.png\"]},"
                + " \"provenance\": {\"image1.fits\": [\"image2.fits\"]}}");
        // The changes replace image1.png with the file written below and delete image2.fits;
        // image1.fits still lists image2.fits as provenance, so the deletion must be an error and
        // validate returns false.
        write(dir, Consts.CHANGES_USER_FILENAME, "REPLACE image1.png\nDELETE image2.fits\n");
        write(dir, "image1.png", "a new preview");

        Phase3ValidatorImp validator = new Phase3ValidatorImp();
        assertFalse(validator.validate(new String[] {"--release-directory", dir.getPath(),
            "--modification-type", "update"}));
        assertFalse(validator.getSetup().isNewRelease());
        String errors = validator.validationErrors();
        assertTrue(errors, errors.contains("image2.fits: was removed from the release but it is still part of a provenance definition."));
        String toc = validator.verboseReport();
        // image1.fits is not resubmitted, so its origin shows as archived, while the replaced
        // preview shows as part of the release.
        assertTrue(toc, toc.contains("image1.fits SCIENCE.IMAGE " + Consts.ARCHIVED + " VALID"));
        assertTrue(toc, toc.contains("image1.png ANCILLARY.PREVIEW RELEASE VALID"));

        // categories as a list, not an object: the parse fails with no ParseException
        File wrong = tmp.newFolder("wrong");
        write(wrong, Consts.CONTENT_ESO_FILENAME, "{\"categories\": [], \"datasets\": {}, \"provenance\": {}}");
        TestFits.write(new File(wrong, "image3.fits"), image());
        // The same validator is reused with the short options -r and -m; its errors must reflect
        // only this latest run.
        assertFalse(validator.validate(new String[] {"-r", wrong.getPath(), "-m", "update"}));
        // The error text must name JSONArray, the type met where an object of categories was
        // expected.
        assertTrue(validator.validationErrors(), validator.validationErrors().contains("JSONArray"));
    }

    /** A file's step that throws comes back as an error, so the files phase ends. */
    @Test(timeout = 20000)
    public void aStepThatThrowsComesBackAsAnError() throws Exception {
        // The step below always throws from runValidation; the test expects the runner to turn
        // that into an ERROR status on the step's report rather than lose the step, and the
        // timeout bounds the test if the runner never finishes.
        final ValidationReport report = new ValidationReport("broken step", null);
        ValidationStepRunnerManager runner = new MultiThreadValidationStepRunnerManager(1.0, null, 1);
        runner.enqueue(new ValidationStep() {
            public boolean isValid() {
                return false;
            }

            public void runValidation() {
                throw new IllegalStateException("broken");
            }

            public ValidationReport validationReport() {
                return report;
            }
        });
        // start, then stop, then dequeue: the failed step must still be queued for collection
        // after stop, and nothing else may remain.
        runner.start();
        runner.stop();
        assertEquals(ValidationReport.STATUS.ERROR, runner.dequeue().validationReport().getStatus());
        assertTrue(runner.queueIsEmpty());
    }

    @Test
    public void configurationRefusesMissingAndWrongValues() throws Exception {
        String dir = tmp.getRoot().getPath();
        // Each row of arguments pairs with the message at the same index: no arguments lack the
        // required release directory, and a thread count of -1 is refused.
        String[][] refused = {
            {},
            {"--release-directory", dir, "--number-of-threads", "-1"},
        };
        String[] messages = {"Missing configuration value from command line: release-directory",
            "Negative number of threads"};
        for (int i = 0; i < refused.length; i++) {
            try {
                new ValidatorSetupImp(refused[i]);
                // Reached only if the constructor accepts the arguments, which fails the test with
                // the expected message.
                fail(messages[i]);
            } catch (ValidatorException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(messages[i]));
            }
        }
        // The file given with -c supplies modification-type=update and n=3; setup then reports an
        // update and returns the thread count as the string "3", so the file key n reaches the
        // THREADS option.
        File conf = write(tmp.getRoot(), "conf.properties", "modification-type=update\nn=3\n");
        ValidatorSetup setup = new ValidatorSetupImp(new String[] {"-r", dir, "-c", conf.getPath()});
        assertFalse(setup.isNewRelease());
        assertEquals("3", setup.getConfiguration().getOptionValue(ValidatorConfiguration.THREADS.name));

        // With the site property set to T, setup reads the rules URL at construction; a file URL
        // to a folder that does not exist must fail with that cause message.
        System.setProperty("validator.at.eso", "T");
        try {
            new ValidatorSetupImp(new String[] {"-r", dir, "--url", new File(dir, "no-rules").toURI().toString()});
            fail("an unreadable rules server");
        } catch (ValidatorException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Cannot read from the configured URL"));
        } finally {
            System.clearProperty("validator.at.eso");
        }
    }

    /** Stands in for ValidatorManagerImp through validator.mockup.file. */
    public static class ManagerMockup extends ValidatorManagerImp {
        /**
         * Overrides only statistic, so validation runs as usual and only validationStatistics
         * changes to "mockup".
         */
        public ManagerMockup(ValidatorSetup setup) {
            super(setup);
        }

        @Override
        public String statistic() {
            return "mockup";
        }
    }

    @Test
    public void mockupFileReplacesTheManager() throws Exception {
        // The file maps the manager key to this nested class's binary name, which is what
        // Class.getName returns, so the factory can load it by reflection.
        File mockups = write(tmp.getRoot(), "mockup.properties", ValidatorFactory.VALIDATOR_MANAGER + "="
                + ManagerMockup.class.getName() + "\n");
        // The property must be set before validate builds the manager, and is cleared in finally
        // so other tests get the default manager.
        System.setProperty("validator.mockup.file", mockups.getPath());
        Phase3ValidatorImp validator = new Phase3ValidatorImp();
        try {
            assertTrue(validator.validate(validRelease().getPath()));
        } finally {
            System.clearProperty("validator.mockup.file");
        }
        assertEquals("mockup", validator.validationStatistics());
    }

    @Test
    public void recursiveDatasetsAreErrorsInANewReleaseAndInAnUpdate() throws Exception {
        File dir = tmp.newFolder("release");
        // a.fits lists b.fits as its preview, while b.fits lists b.png as its own preview, so
        // b.fits is both a dataset member and a dataset main file.
        TestFits.write(new File(dir, "a.fits"), image("ASSON1='b.fits'", "ASSOC1='ANCILLARY.PREVIEW'"));
        // b.fits carries no PRODCATG or other base image cards, only the link and checksum cards.
        TestFits.write(new File(dir, "b.fits"), TestFits.primary("ASSON1='b.png'", "ASSOC1='ANCILLARY.PREVIEW'",
                "CHECKSUM='9aAAA9aA9aAAA9aA'", "DATASUM='0'"));
        write(dir, "b.png", "a preview");

        Phase3ValidatorImp validator = new Phase3ValidatorImp();
        // -n 0 passes a thread count of zero, which setup accepts since only negative counts are
        // refused.
        assertFalse(validator.validate(new String[] {"-r", dir.getPath(), "-n", "0"}));
        String errors = validator.validationErrors();
        assertTrue(errors, errors.contains("b.fits: is a member of the dataset of a.fits and defines a dataset of its own."));
        // The nesting error falls on b.fits alone; b.png still validates.
        assertTrue(validator.verboseReport(), validator.verboseReport().contains("b.png ANCILLARY.PREVIEW RELEASE VALID"));

        File update = tmp.newFolder("update");
        // The archived content holds the same nesting in its datasets, so replacing only b.png
        // must still report b.fits.
        write(update, Consts.CONTENT_ESO_FILENAME, "{\"categories\": {\"a.fits\": \"SCIENCE.IMAGE\","
                + " \"b.fits\": \"ANCILLARY.PREVIEW\", \"b.png\": \"ANCILLARY.PREVIEW\"}, \"datasets\":"
                + " {\"a.fits\": [\"a.fits\", \"b.fits\"], \"b.fits\": [\"b.fits\", \"b.png\"]}, \"provenance\": {}}");
        write(update, Consts.CHANGES_USER_FILENAME, "REPLACE b.png\n");
        write(update, "b.png", "a new preview");
        assertFalse(validator.validate(new String[] {"-r", update.getPath(), "-m", "update"}));
        errors = validator.validationErrors();
        assertTrue(errors, errors.contains("b.fits: is a member of the dataset of a.fits and defines a dataset of its own."));
    }
}
