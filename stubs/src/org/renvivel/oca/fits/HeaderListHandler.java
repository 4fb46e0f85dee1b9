// Stand-in for the FITS and rules library: the part common to FITSHandler and HDRHandler, which
// keeps the cards of every HDU once read and turns STIL's parsed cards into TypedHeaderCards.
package org.renvivel.oca.fits;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import uk.ac.starlink.fits.CardType;
import uk.ac.starlink.fits.ParsedCard;

/**
 * A handler over headers read in full by the constructor of its subclass.
 */
abstract class HeaderListHandler implements DataTransportFormatHandler {

    /** The name of the file read, for messages. */
    private final String fileName;

    /** The cards of each HDU; null once disposed. */
    private List<TypedHeaderCard[]> hdus = new ArrayList<TypedHeaderCard[]>();

    HeaderListHandler(final String fileName) {
        this.fileName = fileName;
    }

    /** Adds the next HDU from STIL's cards; END and cards STIL could not name are left out. */
    void addHdu(final ParsedCard<?>[] parsed) {
        final List<TypedHeaderCard> cards = new ArrayList<TypedHeaderCard>();
        for (final ParsedCard<?> p : parsed) {
            if (p.getKey() == null || p.getType() == CardType.END) {
                continue;
            }
            Object value = p.getValue();
            if (value instanceof BigInteger) {
                final BigInteger i = (BigInteger) value;
                value = i.bitLength() < 32 ? (Object) Integer.valueOf(i.intValue()) : (Object) Long.valueOf(i.longValue());
            } else if (!(value instanceof Boolean || value instanceof Double || value instanceof String)) {
                value = null; // commentary cards and kinds of value not kept (complex)
            }
            cards.add(new TypedHeaderCard(p.getKey(), value, p.getComment()));
        }
        hdus.add(cards.toArray(new TypedHeaderCard[0]));
    }

    @Override
    public int getNumberOfHDUs() throws FileHandlerException {
        return hdus().size();
    }

    @Override
    public TypedHeaderCard[] getFITSCards(final int hduIndex) throws FileHandlerException {
        final List<TypedHeaderCard[]> all = hdus();
        if (hduIndex < 0 || hduIndex >= all.size()) {
            throw new FileHandlerException(fileName + ": no HDU of index " + hduIndex + " (it has "
                    + all.size() + ")");
        }
        return all.get(hduIndex).clone();
    }

    @Override
    public TypedHeaderCard[] getFITSCards(final int hduIndex, final String[] keywords)
            throws FileHandlerException {
        final TypedHeaderCard[] hdu = getFITSCards(hduIndex);
        final TypedHeaderCard[] found = new TypedHeaderCard[keywords.length];
        for (int k = 0; k < keywords.length; k++) {
            for (final TypedHeaderCard c : hdu) {
                if (c.getKey().equals(keywords[k])) {
                    found[k] = c;
                    break;
                }
            }
            if (found[k] == null) {
                found[k] = new TypedHeaderCard(keywords[k], null, null);
            }
        }
        return found;
    }

    @Override
    public void dispose() {
        hdus = null;
    }

    private List<TypedHeaderCard[]> hdus() throws FileHandlerException {
        if (hdus == null) {
            throw new FileHandlerException(fileName + ": the handler was disposed");
        }
        return hdus;
    }
}
