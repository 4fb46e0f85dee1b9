package org.renvivel.phase3.validator;

import java.io.File;

/**
 * The parts of one validation run, built from its command line options.
 */
public interface ValidatorSetup {

    ValidatorConfiguration getConfiguration();

    HttpConfMHI getHttpConf();

    ReleaseParserWithExtraInfo getReleaseParser();

    ValidatorStat getValidatorStat();

    ProgressBar getProgressBar();

    ValidatorManager getValidatorManager() throws ValidatorException;

    /** True for the modification type create, false for update. */
    boolean isNewRelease();

    ArchivedFilesClient getArchivedFilesClient();

    ValidationStepRunnerManager createStepRunnerManager(double incPerStep);

    /** The validation of one file: FITS or not, forced invalid when the parser failed on it. */
    ValidationStep createValidationStep(File file, String category, boolean inError, boolean internal);

    /** The fitsverify runner for a file; for a null file only its start-up check. */
    FitsVerifyExecutor createFitsVerifyExecutor(String fileFullPathName) throws ValidatorException;
}
