// Stand-in for the FITS and rules library's DefaultFileFilter: the filter that keeps every file.
package org.renvivel.oca.fits;

/**
 * Keeps every file.
 */
public class DefaultFileFilter implements OCAFileFilter {

    @Override
    public boolean filter(final OCAFile file) {
        return true;
    }
}
