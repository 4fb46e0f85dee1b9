// Stand-in for the FITS and rules library's UndefinedValueException: the checked exception thrown when
// a keyword is present but has no value.
package org.renvivel.oca.fits;

/**
 * Thrown when a keyword is present but has no value.
 */
public class UndefinedValueException extends Exception {

    private static final long serialVersionUID = 1L;

    public UndefinedValueException(String message) {
        super(message);
    }
}
