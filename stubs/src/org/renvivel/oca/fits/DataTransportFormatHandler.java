// Stand-in for the FITS and rules library's DataTransportFormatHandler: read access to the
// headers (HDUs) of one file, FITS or .hdr text header.
package org.renvivel.oca.fits;

/**
 * The headers of one file, by HDU index (0 is the primary header).
 */
public interface DataTransportFormatHandler {

    /**
     * @return the number of HDUs of the file
     * @throws FileHandlerException if the handler was disposed
     */
    int getNumberOfHDUs() throws FileHandlerException;

    /**
     * @return all the cards of the HDU, in header order (END excluded)
     * @throws FileHandlerException if there is no such HDU
     */
    TypedHeaderCard[] getFITSCards(int hduIndex) throws FileHandlerException;

    /**
     * @return one card per requested keyword, in the order asked: the first card of that keyword
     *         in the HDU, or an undefined card if the HDU does not hold it
     * @throws FileHandlerException if there is no such HDU
     */
    TypedHeaderCard[] getFITSCards(int hduIndex, String[] keywords) throws FileHandlerException;

    /** Releases the headers read; the handler cannot be used afterwards. */
    void dispose();
}
