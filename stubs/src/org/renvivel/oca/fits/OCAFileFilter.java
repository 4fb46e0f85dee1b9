// Stand-in for the FITS and rules library's OCAFileFilter: accepts or rejects an OCAFile.
package org.renvivel.oca.fits;

/**
 * Decides, from its keyword values, whether an OCAFile is kept.
 */
public interface OCAFileFilter {

    /** @return true to keep the file */
    boolean filter(OCAFile file);
}
