// Stand-in for the FITS and rules library's TypedHeaderCard: one header card with its key, typed
// value (logical, integer, real or string; none for commentary or absent keywords) and comment.
package org.renvivel.oca.fits;

/**
 * A header card. The value is a Boolean, an Integer or Long, a Double or a String; a card without
 * value (a keyword absent from the header, COMMENT, HISTORY) is undefined.
 */
public class TypedHeaderCard {

    private final String key;
    private final Object value;
    private final String comment;

    /**
     * A card with an integer value.
     */
    public TypedHeaderCard(final String key, final int value, final String comment) {
        this(key, Integer.valueOf(value), comment);
    }

    TypedHeaderCard(final String key, final Object value, final String comment) {
        this.key = key;
        this.value = value;
        this.comment = comment;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the value as text (a logical as T or F), null for an undefined card
     */
    public String getValue() {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "T" : "F";
        }
        return value == null ? null : value.toString();
    }

    /** @return the comment, or the text of a COMMENT or HISTORY card; null if none */
    public String getComment() {
        return comment;
    }

    /** @return the typed value, null for an undefined card */
    public Object getValueObject() {
        return value;
    }

    public boolean isDefined() {
        return value != null;
    }

    public boolean isUndefined() {
        return value == null;
    }
}
