package org.renvivel.phase3.validator;

import org.apache.log4j.Logger;

/**
 * Not 'null' in the mathematical significance. It's an identifier
 * of a validator which is set to valid or invalid. Methods that are not the
 * state checks are actually no-op.
 *
 */

public class NullValidator implements ValidationStep {

    private static final Logger logger = Logger.getLogger(NullValidator.class);

    /**
     * The constructor is private, so these two shared instances are the only ones.
     */
    public static final ValidationStep validStep = new NullValidator(true);
    public static final ValidationStep invalidStep = new NullValidator(false);


    private final boolean valid;


	/**
	 * Constructor.
	 *
	 * @param valid the fixed validation outcome
	 */
	private NullValidator(boolean valid) {
		this.valid = valid;
	}

    public String toString() {
        if (valid) {
            return "NullValidator (valid)";
        } else {
            return "NullValidator (invalid)";
        }
    }

	@Override
	public boolean isValid() {
            String methodName = "NullValidator::isValid";
            logger.trace(methodName);
            if (!valid) {
                logger.debug("This null validation is in status failed .");
            }
			return valid;
	}


    @Override
	public void runValidation() {
            String methodName = "NullValidator::runValidation";
            logger.trace(methodName);
            logger.debug("runValidation called on a null validation.");
	}

	
	@Override
	public synchronized ValidationReport validationReport() {
            String methodName = "NullValidator::validationReport";
            logger.trace(methodName);
            return (new ValidationReport("Null validation", null));
	}

}
