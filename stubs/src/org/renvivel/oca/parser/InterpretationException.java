// Stand-in for the FITS and rules library's InterpretationException: the checked exception thrown when
// a rule cannot be applied to the values of a file.
package org.renvivel.oca.parser;

/**
 * Thrown when a rule cannot be applied to the values of a file.
 */
public class InterpretationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InterpretationException(String message) {
        super(message);
    }
}
