// Stand-in for the FITS and rules library's HDRHandler: reads a .hdr file, a FITS header written
// as text (one card a line, or 80-character cards run together), each card parsed by STIL.
package org.renvivel.oca.fits;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import uk.ac.starlink.fits.CardType;
import uk.ac.starlink.fits.FitsUtil;
import uk.ac.starlink.fits.ParsedCard;

/**
 * The headers of a .hdr text file, all read when the handler is created. Each END card closes an
 * HDU; cards after the last END form one more HDU.
 */
public class HDRHandler extends HeaderListHandler {

    private static final Logger logger = Logger.getLogger(HDRHandler.class);

    /**
     * @param fileName the .hdr file
     * @throws FileHandlerException if the file cannot be read
     */
    public HDRHandler(final String fileName) throws FileHandlerException {
        super(fileName);
        final List<ParsedCard<?>> cards = new ArrayList<ParsedCard<?>>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(fileName), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                for (int start = 0; start < line.length(); start += FitsUtil.CARD_LENG) {
                    final String text = line.substring(start, Math.min(line.length(), start + FitsUtil.CARD_LENG));
                    if (text.trim().isEmpty()) {
                        continue;
                    }
                    final ParsedCard<?> card = FitsUtil.parseCard(
                            String.format("%-80s", text).getBytes(StandardCharsets.US_ASCII));
                    cards.add(card);
                    if (card.getType() == CardType.END) {
                        addHdu(cards.toArray(new ParsedCard<?>[0]));
                        cards.clear();
                    }
                }
            }
        } catch (IOException e) {
            throw new FileHandlerException(fileName + ": cannot read header file [" + e + "]");
        }
        if (!cards.isEmpty()) {
            addHdu(cards.toArray(new ParsedCard<?>[0]));
        }
        logger.debug(fileName + ": " + getNumberOfHDUs() + " header(s) read.");
    }
}
