/*
 * Builds a catalog description from the header cards of a FITS file and turns it into SQL
 * table-creation text. fromFitsFile reads two headers into keyword-to-card maps. Extension 0
 * supplies catalog-wide values, and the catalog header supplies one CatalogColumn per TFIELDS
 * column, with optional associations taken from TXLNK keywords. Callers can then append hidden
 * helper columns with addSpatialColumns and addFilenameColumn. They must set the schema and table
 * names before toCreateTableStatement reads them. The private extract helpers share one rule: a
 * missing optional keyword yields null or false, and a missing required keyword throws
 * TypedHeaderCardException.
 */
package org.renvivel.phase3.catalog.domain;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.FITSHandler;
import org.renvivel.oca.fits.FileHandlerException;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.TypedHeaderCardException;
import org.renvivel.phase3.domain.Constants;
import org.renvivel.phase3.domain.Release;
import org.renvivel.phase3.validator.Util;

/**
 * Mutable bean: fromFitsFile fills it, the add methods append to the stored column list, and the
 * list setters and getters store and hand out the given references as they are.
 */
public class Catalog {

	/**
	 * Exact UCD strings for the main right ascension and declination columns;
	 * containsSpatialInformation compares them with equals, so a different case or extra words do
	 * not match.
	 */
	public static final String raUCD = "pos.eq.ra;meta.main";
	public static final String decUCD = "pos.eq.dec;meta.main";

	/**
	 * Name of the hidden column that addFilenameColumn appends.
	 */
	public static final String CATALOG_FILENAME_COLUMN = "_catalog_filename";
	
	/**
	 * Names of the hidden columns that addSpatialColumns appends; toCreateTableStatement also
	 * indexes the HTM one.
	 */
	public static final String CATALOG_CX_COLUMN = "_cx";
	public static final String CATALOG_CY_COLUMN = "_cy";
	public static final String CATALOG_CZ_COLUMN = "_cz";
	public static final String CATALOG_HTM20_COLUMN = "_htm20";

	/**
	 * fromFitsFile never sets this, so it stays 0 while the columns it creates copy it through
	 * setCatId.
	 */
	private int id;

	private Release release;

	/**
	 * Holds the file's columns at positions 1 to TFIELDS, followed by any columns appended later;
	 * the add methods and containsSpatialInformation iterate it directly, so it must be set first.
	 */
	private List<CatalogColumn> columns;

	private String reference;

	/**
	 * Copied from TFIELDS and not changed when hidden columns are appended, so after the add
	 * methods it is smaller than columns.size().
	 */
	private int numberOfColumns;

	private Long numberOfRows;

	private String acknowledgmentPolicy;

	private Double endOfObservations;

	private Double startOfObservations;

	private Timestamp creationDate;

	private Timestamp dataIngestionDate;

	private Double skySolidAngle;

	private String origin;

	private String telescope;

	private String instrument;

	private String obsTech;

	private List<String> filters;

	private List<String> programIds;

	/**
	 * Neither name comes from the file; toCreateTableStatement concatenates both, and string
	 * concatenation renders an unset one as the text null.
	 */
	private String schemaName;

	private String tableName;

	/**
	 * Builds a catalog description from the primary header and the catalog
	 * header of a FITS file.
	 */
	public static Catalog fromFitsFile(String filename, boolean isMainFile) throws Exception {

		Catalog cat = null;
		// Open the FITS file
		DataTransportFormatHandler handler = new FITSHandler(filename);
		// The catalog header index comes from Util.findCatalogHeader; every per-column keyword
		// below (TTYPE, TFORM, TUCD and the rest) is looked up in this second map, and only
		// catalog-wide keywords use the primary map.
		Map<String, TypedHeaderCard> cardMapMainHdr = extractCards(handler, 0);
		Map<String, TypedHeaderCard> cardMapCatHdr = extractCards(handler, Util.findCatalogHeader(handler));

		cat = new Catalog();

		// REFERENC
		String value = extractValue(cardMapMainHdr, "REFERENC", true);
		cat.setReference(value);

		// DATE
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The pattern covers only the date part, and parse ignores text after it, so a value
		// shaped YYYY-MM-DDThh:mm:ss becomes midnight of that day in the JVM default time zone;
		// text that does not start with such a date throws ParseException out of this method.
		value = extractValue(cardMapMainHdr, "DATE", true);
		if (value != null) {
			cat.setCreationDate(new Timestamp(sdf.parse(value).getTime()));
		}

		// MJD-OBS
		cat.setStartOfObservations(extractDoubleValue(cardMapMainHdr, "MJD-OBS", true));

		// MJD-END
		cat.setEndOfObservations(extractDoubleValue(cardMapMainHdr, "MJD-END", true));

		// SKYSQDEG
		cat.setSkySolidAngle(extractDoubleValue(cardMapMainHdr, "SKYSQDEG", true));

		// ORIGIN
		value = extractValue(cardMapMainHdr, "ORIGIN", true);
		cat.setOrigin(value);

		// TELESCOP
		value = extractValue(cardMapMainHdr, "TELESCOP", true);
		cat.setTelescope(value);

		// INSTRUME
		value = extractValue(cardMapMainHdr, "INSTRUME", true);
		cat.setInstrument(value);

		// OBSTECH
		value = extractValue(cardMapMainHdr, "OBSTECH", true);
		cat.setObsTech(value);

		// FILTER
		List<String> filters = extractMultipleKeywords(cardMapMainHdr, "FILTER", "FILTER",
				"No catalog filter specified");
		// An absent FILTER card gives an empty list, not null.
		cat.setFilters(filters);

		// PROG_ID
		String acknowledgment = "Please include the following acknowledgment in any published material that makes use of this data products: Based on observations made with ESO Telescopes at the La Silla or Paranal Observatories under programme ID(s) ";
		// With PROG_ID=MULTI the ids come from PROGID1, PROGID2 and so on; MULTI without a PROGID1
		// card throws TypedHeaderCardException with the message given here.
		List<String> programIds = extractMultipleKeywords(cardMapMainHdr, "PROG_ID", "PROGID",
				"No program id specified");
		if (programIds != null) {
			cat.setProgramIds(programIds);
			// Joins the ids onto the fixed prefix with a comma and a space between them, so ids A
			// and B give the prefix followed by A, B with no trailing separator.
			Iterator<String> it = programIds.iterator();
			while (it.hasNext()) {
				String progId = it.next();
				acknowledgment += progId;
				if (it.hasNext()) {
					acknowledgment += ", ";
				}
			}
			cat.setAcknowledgmentPolicy(acknowledgment);
		}

		// TFIELDS is required: a missing card throws TypedHeaderCardException, a non-integer value
		// throws NumberFormatException, and the parsed count bounds the column loop.
		int numColumns = Integer
				.valueOf(extractValue(cardMapCatHdr, "TFIELDS", false)).intValue();
		cat.setNumberOfColumns(numColumns);

		List<CatalogColumn> columns = new ArrayList<CatalogColumn>();
		// FITS column keywords are numbered from 1, so idx runs 1 to TFIELDS and also serves as
		// the column position.
		for (int idx = 1; idx <= numColumns; idx++) {
			CatalogColumn column = new CatalogColumn();
			// Columns read from the file are visible; only the helper columns appended later are
			// hidden.
			column.setVisible(true);
			column.setPosition(idx);
			column.setCatId(cat.getId());

			// TTYPE
			column.setName(extractValue(cardMapCatHdr, "TTYPE" + idx, false));

			// TCOMM
			String description = extractValue(cardMapCatHdr, "TCOMM" + idx, false);
			// The same description is reused below as the association description.
			column.setDescription(description);

			// TFORM
			Object[] res = Util.extractTFormInformation(cardMapCatHdr.get("TFORM" + idx));
			column.setDataType((String) res[0]);
			column.setDataSize((Integer) res[1]);

			// TDISP
			column.setDisplayFormat(extractValue(cardMapCatHdr, "TDISP" + idx, true));

			// TUNIT
			column.setPhysicalUnit(extractValue(cardMapCatHdr, "TUNIT" + idx, true));

			// TUCD
			column.setUnifiedContentDescriptor(extractValue(cardMapCatHdr, "TUCD" + idx, true));

			// TUTYPn
			column.setuType(extractValue(cardMapCatHdr, "TUTYP" + idx, true));

			// TDMINn
			column.setMinimumDataRange(extractFloatValue(cardMapCatHdr, "TDMIN" + idx, true));

			// TDMAXn
			column.setMaximumDataRange(extractFloatValue(cardMapCatHdr, "TDMAX" + idx, true));

			// idColumn (optional)
			column.setIdentifierColumn(extractBooleanValue(cardMapCatHdr, "TUCD" + idx, true,
					"meta.id;meta.main"));

			// indexedColumn (optional)
			column.setIndexedColumn(column.isIdentifierColumn() ? true
					: extractBooleanValue(cardMapCatHdr, "TINDX" + idx, true, "T"));

			// principalColumn (optional)
			column.setPrincipalColumn(extractBooleanValue(cardMapCatHdr, "TPRIC" + idx, true, "T"));

			// derivedColumn (optional)
			column.setDerivedColumn(extractBooleanValue(cardMapCatHdr, "TDERV" + idx, true, "T"));

			// first approximation of target data type
			column.setTargetDataType(CatalogColumn.fitsType2DbType(column.getDataType()));

			// Starting target values: the length copies the FITS size, and every column gets
			// precision 30 and scale 15. toCreateTableStatement uses the length only for char and
			// precision and scale only for numeric, so the other pairs are ignored.
			column.setTargetLength(column.getDataSize());
			column.setTargetScale(15);
			column.setTargetPrecision(30);

			// A TXLNKn card makes the column the source of an association. Its value must equal a
			// LinkType constant name exactly, and the TXCTY, TXP3C and TXP3R cards with the same
			// index decide whether the link is accepted.
			String linkType = extractValue(cardMapCatHdr, "TXLNK" + idx, true);
			if (linkType != null) {
				Association assoc = new Association();
				try {
					assoc.setLinkType(LinkType.valueOf(linkType));
					assoc.setDescription(description);
					String TXCTY = extractValue(cardMapCatHdr, "TXCTY" + idx, true);
					String TXP3C = extractValue(cardMapCatHdr, "TXP3C" + idx, true);
					String TXP3R = extractValue(cardMapCatHdr, "TXP3R" + idx, true);
					// Accepted keyword sets: CATALOG needs all three, ARCFILE none of them, and
					// ORIGFILE needs TXP3C and TXP3R without TXCTY; other link types take none of
					// them. For example, ORIGFILE with TXCTY absent, TXP3C=x and TXP3R=y stores
					// both values in assocKeywords.
					switch (assoc.getLinkType()) {
					case CATALOG:
						if (TXCTY != null && TXP3C != null && TXP3R != null) {
							assoc.setToColumnName(TXCTY);
							assoc.getAssocKeywords().put("TXP3C", TXP3C);
							assoc.getAssocKeywords().put("TXP3R", TXP3R);
							break;
						} else {
							String msg = "The following combination of keywords does not describe a valid catalog association, please refer to the user documentation: "
									+ "TXCTY" + idx + "=" + TXCTY + ", "
									+ "TXP3C" + idx + "=" + TXP3C + ", "
									+ "TXP3R" + idx + "=" + TXP3R;
							throw new ParseException(msg, 0);

						}

					case ARCFILE:
						if (TXCTY != null || TXP3C != null || TXP3R != null) {
							String msg = "The following combination of keywords does not describe a valid catalog association, please refer to the user documentation: "
									+ "TXCTY" + idx + "=" + TXCTY + ", "
									+ "TXP3C" + idx + "=" + TXP3C + ", "
									+ "TXP3R" + idx + "=" + TXP3R;
							throw new ParseException(msg, 0);
						}

						break;
					case ORIGFILE:
						if (TXCTY == null && TXP3C != null && TXP3R != null) {
							assoc.getAssocKeywords().put("TXP3C", TXP3C);
							assoc.getAssocKeywords().put("TXP3R", TXP3R);
							break;
						} else {
							String msg = "The following combination of keywords does not describe a valid catalog association, please refer to the user documentation: "
									+ "TXCTY" + idx + "=" + TXCTY + ", "
									+ "TXP3C" + idx + "=" + TXP3C + ", "
									+ "TXP3R" + idx + "=" + TXP3R;
							throw new ParseException(msg, 0);
						}

					default:
						break;

					}
					// Reached only when the switch accepts the keyword combination, so a rejected
					// link never leaves a partly built association on the column.
					column.getAssociations().add(assoc);
				} catch (Exception e) {
					// Every failure in the block surfaces as a ParseException that carries the
					// original message at offset 0. This includes the IllegalArgumentException
					// that LinkType.valueOf throws for an unknown name.
					throw new ParseException(e.getMessage(), 0);
				}
			}
			columns.add(column);
		}
		// The list is attached only after every column is built, so a throw inside the loop
		// returns no catalog at all, just the exception.
		cat.setColumns(columns);
		return cat;
	}

	/**
	 * For a missing key, cardMap.get returns null and getValue throws NullPointerException. This
	 * method turns that into null for an optional keyword, or into a TypedHeaderCardException
	 * naming the key for a required one. A present card's value is returned as it is.
	 */
	private static String extractValue(Map<String, TypedHeaderCard> cardMap, String key, boolean nullable)
			throws TypedHeaderCardException {
		try {
			return cardMap.get(key).getValue();
		} catch (NullPointerException e) {
			if (nullable) {
				return null;
			}
			throw new TypedHeaderCardException("Keyword " + key + " cannot be null");

		}

	}

	/**
	 * Returns true only when the value equals trueValue exactly, so the comparison is
	 * case-sensitive. For an absent optional keyword, extractValue returns null and equals throws
	 * NullPointerException, which maps to false here; an absent required keyword already throws
	 * inside extractValue. For example, TINDX3=T gives true, while F or a missing card gives
	 * false.
	 */
	private static boolean extractBooleanValue(Map<String, TypedHeaderCard> cardMap, String key, boolean nullable,
			String trueValue) throws TypedHeaderCardException {
		try {
			if (!extractValue(cardMap, key, nullable).equals(trueValue)) {
				return false;
			}
		} catch (NullPointerException e) {
			if (nullable) {
				return false;
			}
			throw new TypedHeaderCardException("Keyword " + key + " cannot be null");
		}
		return true;
	}

	/**
	 * Float.valueOf(null) throws NullPointerException, so an absent optional keyword returns null.
	 * A present but non-numeric value throws NumberFormatException, which passes through uncaught.
	 */
	private static Float extractFloatValue(Map<String, TypedHeaderCard> cardMap, String key, boolean nullable)
			throws TypedHeaderCardException {

		try {
			return Float.valueOf(extractValue(cardMap, key, nullable));
		} catch (NullPointerException e) {
			if (nullable) {
				return null;
			}
			throw new TypedHeaderCardException("Keyword " + key + " cannot be null");
		}

	}

	/**
	 * Works like extractFloatValue but produces a Double: a value of 12.5 gives 12.5, and a
	 * missing optional card gives null.
	 */
	private static Double extractDoubleValue(Map<String, TypedHeaderCard> cardMap, String key, boolean nullable)
			throws TypedHeaderCardException {
		try {
			return Double.valueOf(extractValue(cardMap, key, nullable));
		} catch (NullPointerException e) {
			if (nullable) {
				return null;
			}
			throw new TypedHeaderCardException("Keyword " + key + " cannot be null");
		}
	}

	/**
	 * Returns the whole script as one string: CREATE TABLE with one line per column, a primary key
	 * over the identifier columns, the IN clause naming dbSpace, then the index statements and a
	 * GRANT. Schema and table names are joined without quoting, while column names and dbSpace go
	 * through quoteIdentifier.
	 */
	public String toCreateTableStatement(String dbSpace) throws NullPointerException {
		String catName = getSchemaName() + "." + getTableName();
		String stmt = "CREATE TABLE " + catName + " (\n";

		for (CatalogColumn column : getColumns()) {
			try {
				// A null target type makes equalsIgnoreCase throw, and the catch below rethrows
				// with the column name. For example, length 20 gives char(20), and precision 30
				// with scale 15 gives numeric(30,15); other types such as double are written bare.
				String type = column.getTargetDataType();
				if (type.equalsIgnoreCase("char")) {
					type += "(" + column.getTargetLength() + ")";
				} else if (type.equalsIgnoreCase("numeric")) {
					type += "(" + column.getTargetPrecision() + "," + column.getTargetScale() + ")";
				}

				stmt += quoteIdentifier(column.getName()) + "\t" + type;

				// Adding the NOT NULL constraint to the identifier column(s) in
				// order to have a primary key constraint defined.

				if (Boolean.TRUE.equals(column.isIdentifierColumn())) {
					stmt += " NOT";
				}
				stmt += " NULL";
				// Identifier columns end in NOT NULL, and all others in NULL IQ UNIQUE(255). For
				// example, a column mag of type double yields the quoted name, a tab, then double
				// NULL IQ UNIQUE(255) and a comma.
				if (!Boolean.TRUE.equals(column.isIdentifierColumn())) {
					stmt += " IQ UNIQUE(255)";
				}

				stmt += ",\n";

			} catch (NullPointerException npe) {
				throw new NullPointerException("Error encountered processing column " + column.getName()
						+ ": please check that all required fields are defined");
			}
		}

		// Add the table constraint
		stmt += "CONSTRAINT " + getTableName() + "_PK PRIMARY KEY (";

		// Every identifier column joins the key in list order, each followed by a comma.
		for (CatalogColumn column : getColumns()) {
			if (Boolean.TRUE.equals(column.isIdentifierColumn())) {
				stmt += quoteIdentifier(column.getName()) + ",";
			}
		}
		// Removes the comma left after the last key column before the closing parenthesis is
		// added.
		stmt = stmt.substring(0, stmt.length() - 1);
		stmt += ")";

		// This parenthesis closes the column list opened by CREATE TABLE, and the blank line
		// separates the table from the statements after it.
		stmt += "\n) IN " + quoteIdentifier(dbSpace) + "\n\n";

		// also HTM 20 high resolution index
		if (containsSpatialInformation()) {
			// Added under the same condition that makes addSpatialColumns create the HTM column,
			// checked against the columns present when this method runs.
			stmt += "CREATE HG INDEX htm20_hg on " + catName + "(" + CATALOG_HTM20_COLUMN + ")\n";
		}

		// also create requested indexes
		for (CatalogColumn col : columns) {
			if (Boolean.TRUE.equals(col.isIndexedColumn())) {
				stmt += "CREATE [HG,HNG,LF] INDEX " + quoteIdentifier(col.getName() + "_[hg,hng,lf]") + " on "
						+ catName + "(" + quoteIdentifier(col.getName()) + ")\n";
			}
		}

		// SELECT on the new table is granted to cat_web every time.
		stmt += "\nGRANT SELECT ON " + catName + " to cat_web\n";

		return stmt;
	}

	/**
	 * Wraps the name in double quotes and doubles each embedded quote, so a"b becomes "a""b"; a
	 * null name becomes the quoted text null through String.valueOf.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Stops scanning once both UCDs have been seen. A single column can satisfy only one of them,
	 * and an empty list gives false.
	 */
	public boolean containsSpatialInformation() {
		boolean foundRACol = false;
		boolean foundDECCol = false;
		for (CatalogColumn col : columns) {
			if (raUCD.equals(col.getUnifiedContentDescriptor())) {
				foundRACol = true;
			} else if (decUCD.equals(col.getUnifiedContentDescriptor())) {
				foundDECCol = true;
			}
			if (foundRACol && foundDECCol) {
				break;
			}
		}
		return foundRACol && foundDECCol;
	}

	/**
	 * Each new position is columns.size() + 1, read before its add. With 10 columns, _cx, _cy and
	 * _cz take positions 11, 12 and 13, and _htm20 takes 14; all four are hidden.
	 */
	public void addSpatialColumns() {

		// if no ra and dec columns there's nothing to do
		if (!containsSpatialInformation()) {
			return;
		}

		String[] cnames = { CATALOG_CX_COLUMN, CATALOG_CY_COLUMN, CATALOG_CZ_COLUMN };

		for (int i = 0; i < 3; i++) {
			CatalogColumn col = new CatalogColumn();
			col.setName(cnames[i]);
			col.setPosition(columns.size() + 1);
			col.setCatId(getId());
			// The description ends in the loop index, 0 to 2, in the same order as cnames.
			col.setDescription("c vector coordinate " + i);
			col.setDataType("D");
			col.setDataSize(1);
			col.setTargetDataType("double");
			col.setVisible(false);
			columns.add(col);
		}

		// add the HTM column
		CatalogColumn col = new CatalogColumn();
		col.setName(CATALOG_HTM20_COLUMN);
		col.setPosition(columns.size() + 1);
		col.setCatId(getId());
		col.setDescription("HTM index");
		col.setTargetDataType("numeric");
		col.setDataType("K");
		col.setDataSize(1);
		col.setVisible(false);
		col.setTargetPrecision(15);
		col.setTargetScale(0);
		columns.add(col);
	}

	/**
	 * Appends after whatever columns exist, so a call after addSpatialColumns puts the hidden char
	 * column of length Constants.MAX_FILENAME_LENGTH after _htm20.
	 */
	public void addFilenameColumn() {
		CatalogColumn col = new CatalogColumn();
		col.setName(CATALOG_FILENAME_COLUMN);
		col.setPosition(columns.size() + 1);
		col.setCatId(getId());
		col.setDescription("The catalog tile");
		col.setTargetDataType("char");
		col.setTargetLength(Constants.MAX_FILENAME_LENGTH);
		col.setDataType("A");
		col.setDataSize(Constants.MAX_FILENAME_LENGTH);
		col.setVisible(false);
		columns.add(col);
	}

	/**
	 * Maps one header's cards by keyword. HISTORY and COMMENT cards stay out of the map, so no
	 * lookup can find them, and when another keyword repeats, the later card replaces the earlier
	 * one.
	 */
	private static Map<String, TypedHeaderCard> extractCards(DataTransportFormatHandler handler, int extension)
			throws FileHandlerException, TypedHeaderCardException {
		TypedHeaderCard[] cards = handler.getFITSCards(extension);

		Map<String, TypedHeaderCard> cardMap = new HashMap<String, TypedHeaderCard>();
		String comment = "";
		String history = "";
		for (TypedHeaderCard c : cards) {
			if (c.getKey().equals("HISTORY")) {
				history += c.getComment();
			} else if (c.getKey().equals("COMMENT")) {
				comment += c.getComment();
			} else {
				cardMap.put(c.getKey(), c);
			}
		}
		return cardMap;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Release getRelease() {
		return release;
	}

	public void setRelease(Release release) {
		this.release = release;
	}

	public List<CatalogColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<CatalogColumn> columns) {
		this.columns = columns;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public int getNumberOfColumns() {
		return numberOfColumns;
	}

	public void setNumberOfColumns(int numberOfColumns) {
		this.numberOfColumns = numberOfColumns;
	}

	public Long getNumberOfRows() {
		return numberOfRows;
	}

	public void setNumberOfRows(Long numberOfRows) {
		this.numberOfRows = numberOfRows;
	}

	public String getAcknowledgmentPolicy() {
		return acknowledgmentPolicy;
	}

	public void setAcknowledgmentPolicy(String acknowledgmentPolicy) {
		this.acknowledgmentPolicy = acknowledgmentPolicy;
	}

	public Double getEndOfObservations() {
		return endOfObservations;
	}

	public void setEndOfObservations(Double endOfObservations) {
		this.endOfObservations = endOfObservations;
	}

	public Double getStartOfObservations() {
		return startOfObservations;
	}

	public void setStartOfObservations(Double startOfObservations) {
		this.startOfObservations = startOfObservations;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public Double getSkySolidAngle() {
		return skySolidAngle;
	}

	public void setSkySolidAngle(Double skySolidAngle) {
		this.skySolidAngle = skySolidAngle;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getTelescope() {
		return telescope;
	}

	public void setTelescope(String telescope) {
		this.telescope = telescope;
	}

	public String getInstrument() {
		return instrument;
	}

	public void setInstrument(String instrument) {
		this.instrument = instrument;
	}

	public String getObsTech() {
		return obsTech;
	}

	public void setObsTech(String obsTech) {
		this.obsTech = obsTech;
	}

	public List<String> getFilters() {
		return filters;
	}

	public void setFilters(List<String> filters) {
		this.filters = filters;
	}

	public List<String> getProgramIds() {
		return programIds;
	}

	public void setProgramIds(List<String> programIds) {
		this.programIds = programIds;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Mixes every field except dataIngestionDate using the usual multiplier of 31. Columns and
	 * release contribute through their own hashCode, so changing a column after the catalog is
	 * stored in a hash-based collection changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((acknowledgmentPolicy == null) ? 0 : acknowledgmentPolicy.hashCode());
		result = prime * result + ((columns == null) ? 0 : columns.hashCode());
		result = prime * result + ((creationDate == null) ? 0 : creationDate.hashCode());
		result = prime * result + ((endOfObservations == null) ? 0 : endOfObservations.hashCode());
		result = prime * result + ((filters == null) ? 0 : filters.hashCode());
		result = prime * result + id;
		result = prime * result + ((instrument == null) ? 0 : instrument.hashCode());
		result = prime * result + numberOfColumns;
		result = prime * result + ((numberOfRows == null) ? 0 : numberOfRows.hashCode());
		result = prime * result + ((obsTech == null) ? 0 : obsTech.hashCode());
		result = prime * result + ((origin == null) ? 0 : origin.hashCode());
		result = prime * result + ((programIds == null) ? 0 : programIds.hashCode());
		result = prime * result + ((reference == null) ? 0 : reference.hashCode());
		result = prime * result + ((release == null) ? 0 : release.hashCode());
		result = prime * result + ((schemaName == null) ? 0 : schemaName.hashCode());
		result = prime * result + ((skySolidAngle == null) ? 0 : skySolidAngle.hashCode());
		result = prime * result + ((startOfObservations == null) ? 0 : startOfObservations.hashCode());
		result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
		result = prime * result + ((telescope == null) ? 0 : telescope.hashCode());
		return result;
	}

	/**
	 * Doubles compare by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Compares the same fields as hashCode with the same null handling, which keeps the hashes
		// of equal catalogs equal; two catalogs that differ only in dataIngestionDate compare
		// equal.
		Catalog other = (Catalog) obj;
		if (acknowledgmentPolicy == null) {
			if (other.acknowledgmentPolicy != null) {
				return false;
			}
		} else if (!acknowledgmentPolicy.equals(other.acknowledgmentPolicy)) {
			return false;
		}
		if (columns == null) {
			if (other.columns != null) {
				return false;
			}
		} else if (!columns.equals(other.columns)) {
			return false;
		}
		if (creationDate == null) {
			if (other.creationDate != null) {
				return false;
			}
		} else if (!creationDate.equals(other.creationDate)) {
			return false;
		}
		if (endOfObservations == null) {
			if (other.endOfObservations != null) {
				return false;
			}
		} else if (!endOfObservations.equals(other.endOfObservations)) {
			return false;
		}
		if (filters == null) {
			if (other.filters != null) {
				return false;
			}
		} else if (!filters.equals(other.filters)) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (instrument == null) {
			if (other.instrument != null) {
				return false;
			}
		} else if (!instrument.equals(other.instrument)) {
			return false;
		}
		if (numberOfColumns != other.numberOfColumns) {
			return false;
		}
		if (numberOfRows == null) {
			if (other.numberOfRows != null) {
				return false;
			}
		} else if (!numberOfRows.equals(other.numberOfRows)) {
			return false;
		}
		if (obsTech == null) {
			if (other.obsTech != null) {
				return false;
			}
		} else if (!obsTech.equals(other.obsTech)) {
			return false;
		}
		if (origin == null) {
			if (other.origin != null) {
				return false;
			}
		} else if (!origin.equals(other.origin)) {
			return false;
		}
		if (programIds == null) {
			if (other.programIds != null) {
				return false;
			}
		} else if (!programIds.equals(other.programIds)) {
			return false;
		}
		if (reference == null) {
			if (other.reference != null) {
				return false;
			}
		} else if (!reference.equals(other.reference)) {
			return false;
		}
		if (release == null) {
			if (other.release != null) {
				return false;
			}
		} else if (!release.equals(other.release)) {
			return false;
		}
		if (schemaName == null) {
			if (other.schemaName != null) {
				return false;
			}
		} else if (!schemaName.equals(other.schemaName)) {
			return false;
		}
		if (skySolidAngle == null) {
			if (other.skySolidAngle != null) {
				return false;
			}
		} else if (!skySolidAngle.equals(other.skySolidAngle)) {
			return false;
		}
		if (startOfObservations == null) {
			if (other.startOfObservations != null) {
				return false;
			}
		} else if (!startOfObservations.equals(other.startOfObservations)) {
			return false;
		}
		if (tableName == null) {
			if (other.tableName != null) {
				return false;
			}
		} else if (!tableName.equals(other.tableName)) {
			return false;
		}
		if (telescope == null) {
			if (other.telescope != null) {
				return false;
			}
		} else if (!telescope.equals(other.telescope)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Puts one field per line; columns and dataIngestionDate are left out, so wide tables do
		// not make the output long.
		StringBuilder builder = new StringBuilder();
		builder.append("Catalog \nacknowledgmentPolicy=");
		builder.append(acknowledgmentPolicy);
		builder.append(", \ncreationDate=");
		builder.append(creationDate);
		builder.append(", \nendOfObservations=");
		builder.append(endOfObservations);
		builder.append(", \nfilters=");
		builder.append(filters);
		builder.append(", \nid=");
		builder.append(id);
		builder.append(", \ninstrument=");
		builder.append(instrument);
		builder.append(", \nnumberOfColumns=");
		builder.append(numberOfColumns);
		builder.append(", \nnumberOfRows=");
		builder.append(numberOfRows);
		builder.append(", \nobsTech=");
		builder.append(obsTech);
		builder.append(", \norigin=");
		builder.append(origin);
		builder.append(", \nprogramIds=");
		builder.append(programIds);
		builder.append(", \nreference=");
		builder.append(reference);
		builder.append(", \nrelease=");
		builder.append(release);
		builder.append(", \nschemaName=");
		builder.append(schemaName);
		builder.append(", \nskySolidAngle=");
		builder.append(skySolidAngle);
		builder.append(", \nstartOfObservations=");
		builder.append(startOfObservations);
		builder.append(", \ntableName=");
		builder.append(tableName);
		builder.append(", \ntelescope=");
		builder.append(telescope);

		return builder.toString();
	}

	/*
	 * Utility method for keywords that may contain multiple entries: returns
	 * the single value of the base keyword, or all N indexed values if the
	 * base keyword is MULTI. An empty list is returned when the base keyword
	 * is missing.
	 */

	private static List<String> extractMultipleKeywords(Map<String, TypedHeaderCard> cardMap, String baseKeyword,
			String indexedKeyword, String message) throws TypedHeaderCardException {
		List<String> keywords = new ArrayList<String>();
		String mainKeyword;
		try {
			mainKeyword = cardMap.get(baseKeyword).getValue();
		} catch (NullPointerException npe) {
			return keywords;
		}
		// Only the exact value MULTI switches to indexed mode. For example, FILTER=MULTI with
		// FILTER1=g and FILTER2=r gives [g, r]. The scan stops at the first missing index, so
		// FILTER4 is never read when FILTER3 is absent.
		if (mainKeyword.equals("MULTI")) {
			int idx = 1;
			while (true) {
				try {
					String kwd = cardMap.get(indexedKeyword + idx).getValue();
					keywords.add(kwd);
					idx++;
				} catch (NullPointerException e) {
					// A missing first index means MULTI announced values that are not there,
					// reported with the caller's message; a later miss simply ends the list.
					if (idx == 1) {
						throw new TypedHeaderCardException(message);
					} else {
						break;
					}
				}
			}

		} else {
			keywords.add(mainKeyword);
		}
		return keywords;
	}

	public Timestamp getDataIngestionDate() {
		return dataIngestionDate;
	}

	public void setDataIngestionDate(Timestamp dataIngestionDate) {
		this.dataIngestionDate = dataIngestionDate;
	}

}
