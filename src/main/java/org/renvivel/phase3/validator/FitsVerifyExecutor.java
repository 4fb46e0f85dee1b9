package org.renvivel.phase3.validator;

import org.apache.log4j.Logger;

/**
 * Runs the fitsverify executable through SystemCommandFromArray: with no file, to check at start-up
 * that it can run (isAvailable); on a file, with "-q -e", to get its errors (verify). Warnings are
 * ignored. The last problem found is given by getError.
 */
public class FitsVerifyExecutor {
    private static final Logger logger = Logger.getLogger(FitsVerifyExecutor.class);

    private final String fitsverifyExecutable;
    private final String fileFullPathName;
    private String error;

    /**
     * @param fitsverifyExecutable the fitsverify executable, a name on the PATH or a path
     * @param fileFullPathName the file to verify; null for the start-up check only
     */
    public FitsVerifyExecutor(String fitsverifyExecutable, String fileFullPathName) {
        this.fitsverifyExecutable = fitsverifyExecutable;
        this.fileFullPathName = fileFullPathName;
        this.error = null;
    }

    /**
     * Runs the executable without arguments (it then prints its usage).
     *
     * @return true when it could be run; otherwise getError tells why
     */
    public boolean isAvailable() {
        try {
            new SystemCommandFromArray(new String[] {fitsverifyExecutable}).execute();
            return true;
        } catch (Exception e) {
            error = "Cannot run the fitsverify executable [" + fitsverifyExecutable + "]: " + e.getMessage();
            logger.error(error);
            return false;
        }
    }

    /**
     * Runs "fitsverify -q -e" on the file.
     *
     * @return true when fitsverify exits with status 0; otherwise getError gives its exit status
     *         (its number of errors) and its report
     */
    public boolean verify() {
        SystemCommandFromArray command = new SystemCommandFromArray(
                new String[] {fitsverifyExecutable, "-q", "-e", fileFullPathName});
        int status;
        try {
            status = command.execute();
        } catch (Exception e) {
            error = "Cannot run fitsverify [" + fitsverifyExecutable + "] on " + fileFullPathName + ": " + e.getMessage();
            logger.error(error);
            return false;
        }
        if (status == 0) {
            logger.debug("fitsverify: " + command.getStandardOutputString().trim());
            return true;
        }
        // The -q report is one line, "verification FAILED: <file>   , N errors"; the file name is
        // padded, so runs of blanks are collapsed.
        String report = (command.getStandardOutputString() + " " + command.getStandardErrorString()).trim()
                .replaceAll("\\s+", " ").replace(" ,", ",");
        error = "fitsverify failed with exit status " + status + ": " + report;
        logger.debug(error);
        return false;
    }

    public String getError() {
        return error;
    }
}
