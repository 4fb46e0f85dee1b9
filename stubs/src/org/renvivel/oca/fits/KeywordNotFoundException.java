// Stand-in for the FITS and rules library's KeywordNotFoundException: the checked exception thrown when
// a keyword is not among the values of an OCAFile.
package org.renvivel.oca.fits;

/**
 * Thrown when a keyword is not among the values of an OCAFile.
 */
public class KeywordNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeywordNotFoundException(String message) {
        super(message);
    }
}
