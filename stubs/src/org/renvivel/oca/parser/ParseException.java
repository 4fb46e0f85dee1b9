// Stand-in for the FITS and rules library's ParseException: the checked exception thrown when
// a rules text does not follow the rules grammar.
package org.renvivel.oca.parser;

/**
 * Thrown when a rules text does not follow the rules grammar.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
