package org.renvivel.phase3.validator;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.phase3.catalog.domain.Catalog;
import org.renvivel.phase3.validator.catalog.IndexedKeywordValidator;

/**
 * Validation of a FITS file: its md5 sum, when the release lists one, and its category, through
 * NonFitsValidator; then its failed preconditions, fitsverify's errors (not for a .hdr header),
 * the keyword rules of its category and, for catalogs, the catalog model and the column keywords
 * shared by the catalog parts. Each failure is an ERROR in the report and a count in the
 * ValidatorStat.
 */
public class FitsValidator implements ValidationStep {
    private static final Logger logger = Logger.getLogger(FitsValidator.class);

    private final String fileCategory;
    private final String fileFullPathName;
    private String fileName;
    private final ValidationReport fileReport;
    private final boolean forceInvalid;
    private final boolean internal;
    private final ValidatorSetup setup;
    private final ValidatorFactory factory;

    private boolean validationResult;

    /**
     * With forceInvalid, isValid is false whatever runValidation finds; the report still records
     * the checks. internal is passed on to the keyword rules (internal or external product).
     */
    public FitsValidator(ValidatorSetup setup, ValidatorFactory factory, String fileFullPathName, String fileCategory,
            boolean forceInvalid, boolean internal) {
        if (fileFullPathName == null) {
            logger.error("Null input argument: fileFullPathName");
            throw new IllegalArgumentException("Null input argument: fileFullPathName");
        }

        this.forceInvalid = forceInvalid;
        this.internal = internal;

        fileReport = new ValidationReport("FitsValidator on fits " + fileFullPathName + " [catg:" + fileCategory + "]", null);

        this.fileFullPathName = fileFullPathName;
        this.fileCategory = fileCategory;
        validationResult = false;
        this.setup = setup;
        this.factory = factory;
        fileName = new File(fileFullPathName).getName();
    }

    public String toString() {
        return ("VS of fits " + fileName);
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

        // The md5 sum and the category are checked as for any other file, in a report of their own.
        NonFitsValidator fileChecks = new NonFitsValidator(setup, fileFullPathName, fileCategory);
        fileChecks.runValidation();
        fileReport.addsubreport(fileChecks.validationReport());
        validationResult = fileChecks.isValid();
        if (fileCategory == null || !setup.getHttpConf().isValid(fileCategory)) {
            return;
        }

        // The preconditions (CHECKSUM, DATASUM) that the release parser found missing
        for (FailedPrecondition fp : setup.getReleaseParser().failedPreconditions(fileName)) {
            error(fileName + ": " + fp.toString(), null);
            fp.updateStat(setup.getValidatorStat());
        }

        // fitsverify reads FITS files only, not the text of a .hdr header
        if (!ValidationUtil.isFitsHeader(fileName)) {
            runFitsVerify();
        }
        runKeywordRules();

        if (Util.isCatalog(fileCategory)) {
            runCatalogValidation();
        }

        if (validationResult) {
            fileReport.attemptStatus(ValidationReport.STATUS.VALID);
            logger.info("Validation correctly performed for: " + fileFullPathName);
        }
    }

    /**
     * Runs fitsverify on the file; its failure carries its exit status and report.
     */
    private void runFitsVerify() {
        try {
            FitsVerifyExecutor fve = setup.createFitsVerifyExecutor(fileFullPathName);
            if (!fve.verify()) {
                error(fileName + ": " + fve.getError(), ValidatorStat.StatType.ERROR_FITS_VALIDATION);
            }
        } catch (ValidatorException e) {
            error(fileName + ": cannot run fitsverify: " + e.getMessage(), ValidatorStat.StatType.ERROR_FITS_VALIDATION);
        }
    }

    /**
     * Applies the keyword rules of the category, when the rules server names selection rules for
     * it, to the parsed header and to each HDU after it (offset k for the HDU k places after it).
     */
    private void runKeywordRules() {
        if (setup.getHttpConf().getSelectionRulesFileName(fileCategory) == null) {
            logger.debug("No keyword rules for category " + fileCategory);
            return;
        }
        DataTransportFormatHandler dtfh = null;
        try {
            dtfh = ValidationUtil.allocateDTFH(fileFullPathName);
            int parsedHeader = setup.getReleaseParser().getIndexParsedHeader(fileName);
            int hdus = dtfh.getNumberOfHDUs();
            for (int offset = 0; parsedHeader + offset < hdus; offset++) {
                String where = fileName + " (header index " + (parsedHeader + offset) + ")";
                ValidatorOcaParser parser = factory.createValidatorOcaParser(fileFullPathName, fileCategory, dtfh,
                        parsedHeader + offset, offset);
                if (!parser.isValid()) {
                    error(where + ": " + parser.getErrorMsg(), ValidatorStat.StatType.ERROR_FITS_VALIDATION);
                    continue;
                }
                if (!parser.hasRulesFile()) {
                    continue;
                }
                try {
                    Map<String, String> classification = parser.getClassification(internal);
                    String result = classification.get(Consts.RESULT_METAKEYWORD);
                    // True as in the configuration: a value starting with T or t ("T", "true").
                    if (result != null && !result.trim().toUpperCase().startsWith("T")) {
                        error(where + ": " + classification.get(Consts.LOGMSG_METAKEYWORD),
                                ValidatorStat.StatType.ERROR_FITS_VALIDATION);
                    }
                } catch (Exception e) {
                    error(where + ": keyword rules " + parser.getRulesFilename() + " failed: " + e.getMessage(),
                            ValidatorStat.StatType.ERROR_FITS_VALIDATION);
                }
            }
        } catch (Exception e) {
            error(fileName + ": cannot apply the keyword rules: " + e.getMessage(), ValidatorStat.StatType.ERROR_FITS_VALIDATION);
        } finally {
            if (dtfh != null) {
                dtfh.dispose();
            }
        }
    }

    /**
     * The catalog model must be read from the file; then its column keywords must agree with those
     * of the other catalog parts of the release.
     */
    private void runCatalogValidation() {
        try {
            Catalog.fromFitsFile(fileFullPathName, Util.isMainCatalog(fileCategory));
        } catch (Exception e) {
            error(fileName + ": invalid catalog: " + e.getMessage(), ValidatorStat.StatType.ERROR_CATALOG_VALIDATION);
            return;
        }
        DataTransportFormatHandler dtfh = null;
        try {
            dtfh = ValidationUtil.allocateDTFH(fileFullPathName);
            String msg = IndexedKeywordValidator.check(fileName, dtfh);
            if (msg != null) {
                error(msg, ValidatorStat.StatType.ERROR_CATALOG_VALIDATION);
            }
        } catch (Exception e) {
            error(fileName + ": cannot compare the catalog column keywords: " + e.getMessage(),
                    ValidatorStat.StatType.ERROR_CATALOG_VALIDATION);
        } finally {
            if (dtfh != null) {
                dtfh.dispose();
            }
        }
    }

    /**
     * Records a failure: the ERROR in the report and, when given, its count.
     */
    private void error(String msg, ValidatorStat.StatType type) {
        validationResult = false;
        fileReport.attemptStatus(ValidationReport.STATUS.ERROR, msg);
        logger.error(msg);
        if (type != null) {
            setup.getValidatorStat().add(type);
        }
    }

    public synchronized ValidationReport validationReport() {
        logger.trace("");
        return fileReport;
    }
}
