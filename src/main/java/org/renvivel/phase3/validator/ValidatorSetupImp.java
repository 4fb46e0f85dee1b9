package org.renvivel.phase3.validator;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The setup of one validation run, built from its command line options: the configuration, the
 * release parser of its modification type, the rules server, the archive client, the progress bar,
 * the statistics and the validation manager.
 */
public class ValidatorSetupImp implements ValidatorSetup {

    private static final Logger logger = Logger.getLogger(ValidatorSetupImp.class);

    private final ValidatorConfiguration configuration;
    private final ValidatorFactory factory;
    private final ProgressBar progressBar = new ProgressBar();
    private final ValidatorStat validatorStat = new ValidatorStat();
    private final boolean newRelease;
    private final ReleaseParserWithExtraInfo releaseParser;
    private final HttpConfMHI httpConf;
    private final ArchivedFilesClient archivedFilesClient;
    private ValidatorManager validatorManager;

    /**
     * @param args the command line options
     * @throws ValidatorException for a missing or wrong option, an unreadable release directory or
     *             rules server
     */
    public ValidatorSetupImp(String[] args) throws ValidatorException {
        configuration = new ValidatorConfigurationCli(args);
        factory = new ValidatorFactory(this);
        newRelease = "create".equals(configuration.getOptionValue(ValidatorConfiguration.MODIFICATION_TYPE.name));
        try {
            releaseParser = newRelease ? factory.createParser() : factory.createUpdateParser();
        } catch (IOException e) {
            throw new ValidatorException(e);
        }
        releaseParser.setProgressBar(progressBar,
                Consts.ValidationPhase.getPercentValues(newRelease).get(Consts.ValidationPhase.END_PARSING));
        releaseParser.setStat(validatorStat);
        httpConf = factory.createHttpConf();
        archivedFilesClient = factory.createArchivedFilesClient();
    }

    public ValidatorConfiguration getConfiguration() {
        return configuration;
    }

    public HttpConfMHI getHttpConf() {
        return httpConf;
    }

    public ReleaseParserWithExtraInfo getReleaseParser() {
        return releaseParser;
    }

    public ValidatorStat getValidatorStat() {
        return validatorStat;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /** The one manager of this setup, built at the first call. */
    public synchronized ValidatorManager getValidatorManager() throws ValidatorException {
        if (validatorManager == null) {
            validatorManager = factory.createValidatorManager();
        }
        return validatorManager;
    }

    public boolean isNewRelease() {
        return newRelease;
    }

    public ArchivedFilesClient getArchivedFilesClient() {
        return archivedFilesClient;
    }

    /** Runs the steps on the configured number of threads; 0 means one per available processor. */
    public ValidationStepRunnerManager createStepRunnerManager(double incPerStep) {
        int threads = Integer.parseInt(configuration.getOptionValue(ValidatorConfiguration.THREADS.name).trim());
        if (threads == 0) {
            threads = Runtime.getRuntime().availableProcessors();
        }
        logger.debug("Validating files on " + threads + " thread(s).");
        return new MultiThreadValidationStepRunnerManager(incPerStep, progressBar, threads);
    }

    public ValidationStep createValidationStep(File file, String category, boolean inError, boolean internal) {
        if (ValidationUtil.isConsideredFits(file.getName())) {
            return new FitsValidator(this, factory, file.getAbsolutePath(), category, inError, internal);
        }
        return new NonFitsValidator(this, file.getAbsolutePath(), category, inError);
    }

    public FitsVerifyExecutor createFitsVerifyExecutor(String fileFullPathName) throws ValidatorException {
        return new FitsVerifyExecutor(configuration.getOptionValue(ValidatorConfiguration.FITSVERIFY.name),
                fileFullPathName);
    }
}
