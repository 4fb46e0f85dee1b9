package org.renvivel.phase3.validator;

/**
 * ValidatorFactory returns ValidatorManagerImp, or a mockup class mapped to that name, and builds
 * either from the factory's ValidatorSetup.
 */
public interface ValidatorManager 
{

    /**
     * Validate the release
     * 
     * @param internal If the files are validated as internal products
     * @return True if no errors are detected
     */
    public abstract boolean validateRelease(boolean internal);

    /**
     * 
     * @return All the errors detected
     */
    public abstract String getErrors();

    /**
     * Get the summary report.
     * 
     * The report is delivered in the necessary formats.
     * 
     * @return 
     *         The ValidationReport
     */
    public ValidationReport getReport();

    /**
     * 
     * @return Statistic about the validation
     */
    public abstract String statistic();

    /**
     * 
     * @return The table with the verification results
     */
    public abstract String reportTable();

}
