package org.renvivel.phase3.validator;

/**
 * The checked exception of the validator: a start-up, configuration or validation failure.
 */
public class ValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidatorException(String message) {
        super(message);
    }

    public ValidatorException(Throwable cause) {
        super(cause);
    }
}
