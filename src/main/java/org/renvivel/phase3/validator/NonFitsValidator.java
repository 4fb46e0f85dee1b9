/*
 * Validates a non-FITS file in two stages. It first checks the file's md5 checksum against the
 * value the release parser expects, if there is one. It then requires a non-null file category
 * that the HTTP configuration declares. The outcome is kept in validationResult and the readable
 * result in a ValidationReport. isValid returns validationResult unless the object was built with
 * forceInvalid, in which case it is always false. Because the result starts false, runValidation
 * must be called before isValid can return true.
 */
package org.renvivel.phase3.validator;

import java.io.File;

import org.apache.log4j.Logger;

public class NonFitsValidator implements ValidationStep {
    private static final Logger logger = Logger.getLogger(NonFitsValidator.class);

    private final String fileCategory;
    private final String fileFullPathName;
    private String fileName;
    private final ValidationReport fileReport;
    /**
     * When true, isValid returns false whatever runValidation concluded; the report is not changed
     * by it.
     */
    private final boolean forceInvalid;
    private final ValidatorSetup setup;

    /**
     * Starts false, so isValid stays false until runValidation succeeds.
     */
    private boolean validationResult;

    public NonFitsValidator(ValidatorSetup setup, String fileFullPathName, String fileCategory) {
        this(setup, fileFullPathName, fileCategory, false);
    }

    public String toString() {
        return ("VS of nonfits " + fileName);
    }

    public NonFitsValidator(ValidatorSetup setup, String fileFullPathName, String fileCategory, boolean forceInvalid) {
        if (fileFullPathName == null) {
            logger.error("Null input argument: fileFullPathName");
            throw new IllegalArgumentException("Null input argument: fileFullPathName");
        }

        this.forceInvalid = forceInvalid;

        fileReport = new ValidationReport("FitsValidator on fits " + fileFullPathName + " [catg:" + fileCategory + "]", null);

        this.fileFullPathName = fileFullPathName;
        this.fileCategory = fileCategory;
        validationResult = false;
        this.setup = setup;
        fileName = null;
        try {
            // Keeps the text after the last separator, so "/data/x.txt" on Unix gives "x.txt";
            // with no separator, lastIndexOf gives -1 and the whole path is kept.
            fileName = fileFullPathName.substring(1 + fileFullPathName.lastIndexOf(File.separator));
        } catch (IndexOutOfBoundsException e) {
            fileName = fileFullPathName;
        }
    }

    public boolean isValid() {
        logger.trace("");
        if (forceInvalid) {
            logger.debug("validation forced to error for " + fileName);
            return false;
        }

        logger.debug("Validation success for " + fileName + ": " + validationResult);
        return validationResult;
    }

    public void runValidation() {
        logger.trace("");
        logger.debug("Validating file: " + fileFullPathName);

        // Assumed good until a check fails; runMd5Sum may reset it to false.
        validationResult = true;

        // Runs before the category checks, so a checksum error is reported even when the category
        // is also bad.
        runMd5Sum();

        // 1- fileCategory non-null.
        if (fileCategory == null) {
            validationResult = false;
            String msg = fileName + ": category is not set. Cannot validate file.";
            fileReport.attemptStatus(ValidationReport.STATUS.ERROR, msg);
            logger.error(msg);
            return;
        }

        // 2- fileCategory must be in HttpConfMH declared category list
        if (!setup.getHttpConf().isValid(fileCategory)) {

            validationResult = false;

            // Looks up, by bare file name, where the category was defined, so the message can name
            // it.
            String origin = setup.getReleaseParser().getCategoryLocationMap().get(fileName);
            if (origin == null) {
                origin = "(original file no longer available)";
            }

            String msg = origin + ": invalid category " + fileCategory + " defined for file " + fileName;

            fileReport.attemptStatus(ValidationReport.STATUS.ERROR, msg);
            logger.error(msg);
            return;
        } else
            logger.debug(fileCategory + " is a valid category");

        // False here only after an md5 failure; the report then already holds ERROR and is not set
        // to VALID.
        if (validationResult) {
            fileReport.attemptStatus(ValidationReport.STATUS.VALID);
            logger.info("Validation correctly performed for: " + fileFullPathName);
        }
    }

    /**
     * Computes md5sum for fileFullPathName and compares it with the expected md5sum given by the release parser.
     */
    private void runMd5Sum() {
        // A file the release parser has no checksum for skips the md5 check entirely.
        String expected = setup.getReleaseParser().getMd5Sum(fileName);
        if (expected == null) {
            return;
        }
        try {
            String computed = ValidationUtil.md5sum(fileFullPathName);
            // Compared case-insensitively, so upper- and lower-case hex digests match.
            if (computed.toLowerCase().equals(expected.toLowerCase())) {
                logger.debug(fileName + " . Computed md5sum matches the expected md5sum (" + expected + ")");
            } else {
                String msg = fileName + ": expected md5sum=" + expected + " is different from the computed md5sum=" +
                        computed;
                logger.error(msg);
                validationResult = false;
                fileReport.attemptStatus(ValidationReport.STATUS.ERROR, msg);
                // Each checksum mismatch or exception adds one ERROR_MD5 entry to the shared
                // statistics.
                setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_MD5);
            }

        } catch (Exception e) {
            String msg = fileName + " - Exception computing md5sum: ";
            logger.error(msg + e.toString());
            validationResult = false;
            fileReport.attemptStatus(ValidationReport.STATUS.ERROR, msg + e.getMessage());
            setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_MD5);

        }
    }

    public synchronized ValidationReport validationReport() {
        logger.trace("");
        return fileReport;
    }
}
