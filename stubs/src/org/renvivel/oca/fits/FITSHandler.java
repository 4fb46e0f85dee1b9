// Stand-in for the FITS and rules library's FITSHandler: reads the headers of every HDU of a FITS
// file with STIL (uk.ac.starlink.fits.FitsUtil), skipping the data.
package org.renvivel.oca.fits;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import uk.ac.starlink.fits.FitsHeader;
import uk.ac.starlink.fits.FitsUtil;

/**
 * The headers of a FITS file, all read when the handler is created. A tile-compressed file
 * (.fits.fz) is read as it is stored: its image header is the first extension, which holds ZSIMPLE.
 */
public class FITSHandler extends HeaderListHandler {

    private static final Logger logger = Logger.getLogger(FITSHandler.class);

    /**
     * @param fileName the FITS file
     * @throws FileHandlerException if the file cannot be read or a header is broken
     */
    public FITSHandler(final String fileName) throws FileHandlerException {
        super(fileName);
        try (InputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
            FitsHeader header;
            while ((header = FitsUtil.readHeaderIfPresent(in)) != null) {
                addHdu(header.getCards());
                long toSkip = header.getDataByteCount();
                while (toSkip > 0) {
                    final long skipped = in.skip(toSkip);
                    if (skipped <= 0) {
                        break; // data cut short: no further header
                    }
                    toSkip -= skipped;
                }
            }
        } catch (IOException e) {
            throw new FileHandlerException(fileName + ": cannot read FITS headers [" + e + "]");
        }
        logger.debug(fileName + ": " + getNumberOfHDUs() + " HDU(s) read.");
    }

    /**
     * @param fileName the FITS file
     * @param compressed whether the file is tile-compressed; the headers are read alike
     * @throws FileHandlerException if the file cannot be read or a header is broken
     */
    public FITSHandler(final String fileName, final boolean compressed) throws FileHandlerException {
        this(fileName);
    }
}
