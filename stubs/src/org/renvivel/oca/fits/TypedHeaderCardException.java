// Stand-in for the FITS and rules library's TypedHeaderCardException: the checked exception thrown when
// a header card cannot be used as asked.
package org.renvivel.oca.fits;

/**
 * Thrown when a header card cannot be used as asked.
 */
public class TypedHeaderCardException extends Exception {

    private static final long serialVersionUID = 1L;

    public TypedHeaderCardException(String message) {
        super(message);
    }
}
