// Stand-in for the FITS and rules library's FileHandlerException: the checked exception thrown when
// a FITS or header file cannot be read, or an HDU index is past the last HDU.
package org.renvivel.oca.fits;

/**
 * Thrown when a FITS or header file cannot be read, or an HDU index is past the last HDU.
 */
public class FileHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileHandlerException(String message) {
        super(message);
    }
}
