/*
 * Reads the structure declarations of one FITS file: its own science category, the dataset
 * components with their categories and md5sums, and its provenance list. parse opens the file
 * through a DataTransportFormatHandler and records in failedPreconditions which required keywords
 * each HDU lacks. It then passes the cards of one chosen HDU to extractFromCard, which sorts
 * ASSON/ASSOC/ASSOM values into per-call maps and feeds PROVn values straight into the provenance
 * set. When PROVXTN is true, provenance comes from a PHASE3PROVENANCE table extension instead of
 * PROVn keywords, and the two sources may not be mixed. matchKeywords then pairs the keywords by
 * their index text and fills categoryMap, md5sumMap and dataset, which callers read through the
 * getters. The keyword regexes are static and shared by all instances, and acceptLeading0InIndexes
 * rebuilds them for every later parse.
 */
package org.renvivel.phase3.validator;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.FileHandlerException;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.TypedHeaderCardException;
import org.renvivel.phase3.catalog.domain.LinkType;

import uk.ac.starlink.fits.FitsTableBuilder;
import uk.ac.starlink.table.RowSequence;
import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StoragePolicy;
import uk.ac.starlink.util.FileDataSource;

public class FitsReleaseStructureParserImp {

	// Keywords for the Dataset Structure

	public static final String ZSIMPLE_KW = "ZSIMPLE";
	/* Keyword of the category of the PRIMARY HEADER */
	public static final String CATG_KW = "PRODCATG";
	/*
	 * Regular expression for the index inside dataset component keywords. Leading 0
	 * management is decided by the calling code.
	 */
	public static final String NUMBER_PATTERN_NO_LEADING0 = "([1-9]\\d*)"; // no leading 0 allowed.
	/**
	 * Unlike the pattern above, this one also matches 0 and zero-padded indexes, so ASSON0 and
	 * ASSON07 become valid keywords; acceptLeading0InIndexes decides which of the two patterns is
	 * used.
	 */
	public static final String NUMBER_PATTERN_WITH_LEADING0 = "(\\d+)"; // leading 0 allowed.
	/* Starting pattern of a dataset component keyword */
	public static final String NAME_KW_START = "ASSON";
	/* Starting pattern of a dataset component category keyword */
	public static final String CATG_KW_START = "ASSOC";
	/* Starting pattern of a dataset component md5sum keyword */
	public static final String MD5SUM_KW_START = "ASSOM";
	/* Starting pattern of a provenance component keyword */
	public static final String PROVENANCE_KW_START = "PROV";

	/* Pattern of the md5sum keyword of a dataset component */
	private static String DATASET_COMPONENT_MD5SUM_KW;
	/* Pattern of the category keyword of a dataset component */
	private static String DATASET_COMPONENT_CATG_KW;
	/* Pattern of the name keyword of a dataset component */
	private static String DATASET_COMPONENT_NAME_KW;
	/* Pattern of a provenance component keyword */
	private static String PROVENANCE_KW;
	/* Pattern of a generic integer number inside a keyword */
	private static String NUMBER_PATTERN;
	/* Keyword for extension containing provenance info */
	private static final String EXTPROVENANCE_KW = "PROVXTN";

	/**
	 * Compiled patterns keyed by their own regex text, for example under the key
	 * DATASET_COMPONENT_NAME_KW; extractFromCard and the sibling lookups fetch them through those
	 * static strings, so the keys and the strings must be rebuilt together.
	 */
	private static Map<String, Pattern> kwPattern;

	/**
	 * Maps the toString text of each FailedPrecondition.KEYWORD constant to the constant itself,
	 * so a card key can be looked up directly; it is filled once in the static block.
	 */
	private static Map<String, FailedPrecondition.KEYWORD> preconditionKeys;

	/* Allocate a static logger */
	private static final Logger logger = Logger.getLogger(FitsReleaseStructureParserImp.class);

	/* Index of the HDU that was parsed */
	private int parsedHeaderIndex;

	/**
	 * A filename is the key of this association. The value is the category
	 * found by parsing the header of the file.
	 */
	private final Map<String, String> categoryMap;
	/** The set of file is the dataset */
	private final Set<String> dataset;
	/** The set of provenance components of the given filename */
	private final Set<String> provenanceComponents;
	/** This filename */
	private final String filename;
	/** This file path name */
	private final String filePathName;
	/** Preconditions that were not met */
	private List<FailedPrecondition> failedPreconditions;
	/**
	 * A dataset component filename is the key of this association. The value is the
	 * md5sum found by parsing the header of the file.
	 */
	private final Map<String, String> md5sumMap;
	/* Number of HDUs in this file */
	private int hduNum;

	/**
	 * Stays 0 until parse has read the HDU count.
	 */
	public int getHduNum() {
		return hduNum;
	}

	/**
	 * Only records the file's name and absolute path and creates empty collections; nothing is
	 * read until parse. parse adds to these collections without ever clearing them, so one
	 * instance serves one parse.
	 */
	public FitsReleaseStructureParserImp(File fitsfile) {
		logger.trace("");
		this.filename = fitsfile.getName();
		this.filePathName = fitsfile.getAbsolutePath();

		this.categoryMap = new HashMap<String, String>();
		this.dataset = new HashSet<String>();
		this.provenanceComponents = new HashSet<String>();
		this.md5sumMap = new HashMap<String, String>();
		this.failedPreconditions = new ArrayList<FailedPrecondition>();

	}

	@Override
	public String toString() {
		String ret = "File " + filename + " dataset = ";
		ret += Arrays.toString(dataset.toArray());
		ret += " provenance = ";
		ret += Arrays.toString(provenanceComponents.toArray());
		ret += " categoryMap = ";

		// The category pairs are joined as name=category, separated by commas with no spaces, in
		// HashMap iteration order.
		Iterator<String> it = categoryMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			ret += key + "=" + categoryMap.get(key);
			if (it.hasNext()) {
				ret += ",";
			}
		}
		return ret;
	}

	/**
	 * Like the other getters below, this returns the field itself, so any change the caller makes
	 * alters this parser's results.
	 */
	public Map<String, String> getMd5sumMap() {
		return md5sumMap;
	}

	public List<FailedPrecondition> getFailedPreconditions() {
		return failedPreconditions;
	}

	public Map<String, String> getCategoryMap() {
		return categoryMap;
	}

	public Set<String> getDataset() {
		return dataset;
	}

	public String getFilename() {
		return filename;
	}

	public Set<String> getProvenance() {
		return provenanceComponents;
	}

	/**
	 * Checks every HDU, not only the parsed one, for each key in preconditionKeys and adds one
	 * FailedPrecondition per missing key per HDU; these failures are collected rather than thrown,
	 * so parsing continues. The cards returned belong to the HDU whose index equals the field
	 * parsedHeaderIndex, so parse must set that field before calling.
	 */
	private TypedHeaderCard[] checkPreconditions(DataTransportFormatHandler fh, int parseHeaderIndex)
			throws FileHandlerException, TypedHeaderCardException {
		TypedHeaderCard[] returnCards = null;

		for (int headerIndex = 0; headerIndex < hduNum; headerIndex++) {
			int foundCounter = 0;
			Set<String> foundKeys = new HashSet<>();

			TypedHeaderCard[] cards = fh.getFITSCards(headerIndex);
			if (headerIndex == parsedHeaderIndex) {
				returnCards = cards;
			}

			for (TypedHeaderCard card : cards) {
				String key = card.getKey();
				if (preconditionKeys.containsKey(key)) {
					logger.debug("OK Found keyword " + key + " in header index=" + headerIndex + " of file " + filename);
					// Set.add returns false for a repeated key, so a duplicate only logs a warning
					// and is not counted twice; the counter therefore equals the number of
					// distinct precondition keys seen.
					if (foundKeys.add(key)) {
						foundCounter++;
					} else {
						logger.warn("Found multiple instances of keyword " + key + " in header index=" + headerIndex
								+ " of file " + filename);
					}
					// Once every distinct key has been seen, the rest of this header is skipped,
					// but the loop over the remaining headers goes on.
					if (foundCounter == preconditionKeys.keySet().size()) {
						break;
					}
				}

			}
			// Example: with three precondition keys and only two of them present in HDU 2, the
			// third is reported as FailedPrecondition(2, thatKeyword).
			if (foundCounter < preconditionKeys.keySet().size()) {
				for (String key : preconditionKeys.keySet()) {
					if (!foundKeys.contains(key)) {
						logger.warn(
								"Missing keyword " + key + " in header index=" + headerIndex + " of file " + filename);
						failedPreconditions.add(new FailedPrecondition(headerIndex, preconditionKeys.get(key)));
					}
				}
			}
		}

		return returnCards;

	}

	/**
	 * Highest n seen among matching PROVn keywords; parse compares it with the number of
	 * provenance components to detect gaps.
	 */
	private int maxProvIndex = 0;
	/**
	 * Set from a boolean PROVXTN card; when true, provenance is read from the PHASE3PROVENANCE
	 * table instead of from PROVn keywords.
	 */
	private boolean hasExtensionProvenance = false;

	/**
	 * A static switch shared by every instance: it rebuilds NUMBER_PATTERN, the keyword regex
	 * strings and a fresh kwPattern map, so it changes how all later parses read
	 * ASSON/ASSOC/ASSOM/PROV indexes.
	 */
	public static void acceptLeading0InIndexes(boolean accept) {
		// allow leading 0 or not when parsing keywords with numeric indexes (allow leading 0 = true ; no leading 0 = false )
		if (accept) {
			NUMBER_PATTERN = NUMBER_PATTERN_WITH_LEADING0;
		} else {
			NUMBER_PATTERN = NUMBER_PATTERN_NO_LEADING0;
		}

		kwPattern = new HashMap<String, Pattern>();

		kwPattern.put(CATG_KW, Pattern.compile(CATG_KW));

		// Without leading 0 this yields (ASSON)(([1-9]\d*)); group 1 is the prefix and group 2 the
		// index text, which siblingKeyword and siblingNameKeyword reuse to build the paired
		// keyword.
		DATASET_COMPONENT_NAME_KW = "(" + NAME_KW_START + ")(" + NUMBER_PATTERN + ")";
		kwPattern.put(DATASET_COMPONENT_NAME_KW, Pattern.compile(DATASET_COMPONENT_NAME_KW));

		DATASET_COMPONENT_CATG_KW = "(" + CATG_KW_START + ")(" + NUMBER_PATTERN + ")";
		kwPattern.put(DATASET_COMPONENT_CATG_KW, Pattern.compile(DATASET_COMPONENT_CATG_KW));

		DATASET_COMPONENT_MD5SUM_KW = "(" + MD5SUM_KW_START + ")(" + NUMBER_PATTERN + ")";
		kwPattern.put(DATASET_COMPONENT_MD5SUM_KW, Pattern.compile(DATASET_COMPONENT_MD5SUM_KW));

		// This pattern has no group around the prefix, so the index is group 1, as read in
		// extractFromCard; PROV12 gives 12, while PROV0 and PROVXTN do not match.
		PROVENANCE_KW = PROVENANCE_KW_START + "(" + NUMBER_PATTERN + ")";
		kwPattern.put(PROVENANCE_KW, Pattern.compile(PROVENANCE_KW));

	}

	static {
		// Must run before any parse, because the regex strings and kwPattern stay null until it
		// has.
		acceptLeading0InIndexes(false); // leading 0 not accepted in indexes

		preconditionKeys = new HashMap<String, FailedPrecondition.KEYWORD>();
		for (FailedPrecondition.KEYWORD value : FailedPrecondition.KEYWORD.values()) {
			String key = value.toString();
			preconditionKeys.put(key, value);
		}
	}

	/**
	 * Returns the index of the HDU whose cards were parsed. matchKeywords runs after the handler
	 * is released because it only needs the maps already filled from the cards.
	 */
	public int parse() throws ParseException {
		logger.trace("");

		TypedHeaderCard[] cards = null;

		DataTransportFormatHandler fileHandlerOnlyForParse = null;
		try {
			fileHandlerOnlyForParse = ValidationUtil.allocateDTFH(filePathName);
			hduNum = fileHandlerOnlyForParse.getNumberOfHDUs();
			logger.debug(filename + " has " + hduNum + " HDU(s).");

			parsedHeaderIndex = ValidationUtil.indexHeaderToParse(fileHandlerOnlyForParse, filename);

			logger.debug("Extracting keywords from header index = " + parsedHeaderIndex + " (index range is 0.. "
					+ (hduNum - 1) + ")");


			// check of preconditions
			cards = checkPreconditions(fileHandlerOnlyForParse, parsedHeaderIndex);

		} catch (FileHandlerException e) {
			logger.error(filename + ": " + e.toString());
			if (fileHandlerOnlyForParse != null) {
				fileHandlerOnlyForParse.dispose();
			}
			// Header read failures become a ParseException with offset 0, as everywhere in this
			// class, since no character position applies.
			throw new ParseException(e.getMessage(), 0);
		} catch (TypedHeaderCardException e) {
			logger.error(filename + ": " + e.toString());
			if (fileHandlerOnlyForParse != null) {
				fileHandlerOnlyForParse.dispose();
			}
			throw new ParseException(e.getMessage(), 0);
		}

		Map<String, String> datasetKwNameVal = new HashMap<String, String>();
		Map<String, String> datasetKwCatgVal = new HashMap<String, String>();
		Map<String, String> datasetKwmd5sumVal = new HashMap<String, String>();

		String key = null;
		int cardCounter = 0;
		try {
			for (TypedHeaderCard card : cards) {
				key = card.getKey();
				// key and cardCounter live outside the loop so the rewrapped error below can say
				// which card failed; for errors raised after the loop they name the last card.
				cardCounter++;
				extractFromCard(card, datasetKwNameVal, datasetKwCatgVal, datasetKwmd5sumVal);
			}
			
			// The provenance checks need all cards first: PROVXTN may come after PROVn cards, and
			// maxProvIndex is final only once the loop ends.
			if ( hasExtensionProvenance ) {
				if ( provenanceComponents.size()>0) {
					final String msg = EXTPROVENANCE_KW + " and " + PROVENANCE_KW_START + " keywords are not allowed at the same time";
					logger.error(filename + ": " + msg);
					throw new ParseException(msg, 0);
				}
				extractExtensionProvenance(filePathName);
			} else if (provenanceComponents.size()!=maxProvIndex) {
					final String msg = "incomplete sequence of "+PROVENANCE_KW_START+" keywords";
					logger.error(filename + ": " + msg);
					throw new ParseException(msg, 0);				
			}
		} catch (ParseException | IOException e) {
			// Adds where parsing stopped to the message; e.getMessage() is joined to it without a
			// separator.
			String msg = e.getMessage() + "Header index=" + parsedHeaderIndex + " (index range is 0.." + (hduNum - 1)
					+ "), keyword nr.=" + cardCounter + " key=" + key;
			throw new ParseException(msg, 0);
		} finally {
			// Releases the handler on the normal path and on every failure of this block; the
			// first try block disposes it itself before throwing.
			fileHandlerOnlyForParse.dispose();
		}

		// ParseExceptions from here are not rewrapped; they carry their own Extension id text.
		matchKeywords(datasetKwNameVal, datasetKwCatgVal, datasetKwmd5sumVal);

		logger.debug("Parsing completed for " + filename);
		return parsedHeaderIndex;

	}

	/**
	 * Looks through HDUs 1 to hduNum-1 for the first table that STIL names PHASE3PROVENANCE, then
	 * passes every cell of its PROV column to addProvenanceComponent. An HDU that fails to load as
	 * a table is logged at info level and skipped; if no table matches, the IOException below is
	 * rewrapped by parse as a ParseException.
	 */
	private void extractExtensionProvenance(String filePath) throws IOException, ParseException {
		FitsTableBuilder ftb = new FitsTableBuilder();
		StarTable table = null;
		for (int idx = 1; idx < hduNum; idx++) {
			try {
				table = ftb.makeStarTable(
						new FileDataSource(new File(filePath), Integer.toString(idx)),
						false, StoragePolicy.getDefaultPolicy());
			
				
				if (table.getName().equals("PHASE3PROVENANCE")) {
					break;
				}
				// Reset so that when the last HDU does not match, table is null and the check
				// below fails.
				table = null;
				
			} catch (IOException e) {
				logger.info(e.getMessage());
			}
		}

		if ( table == null ) {
			throw new IOException("No extension with EXTNAME=PHASE3PROVENANCE was found");
		}
		
		Integer provColIndex = null; 
		// Only the first column named exactly PROV is used.
		for ( int idx = 0 ; idx<table.getColumnCount() ; idx++) {
			if (table.getColumnInfo(idx).getName().equals("PROV")) {
				provColIndex = idx;
				break;
			}
		}

		if ( provColIndex == null ) {
			throw new IOException("Provenance column name must be PROV, not " + table.getColumnInfo(0).getName());
		}
		RowSequence rseq = table.getRowSequence();
		// Each cell goes through addProvenanceComponent, so empty, blank or repeated entries in the
		// table fail the same way as PROVn values.
		try {
			while (rseq.next()) {
				// A null cell stays null rather than becoming the text null, so
				// addProvenanceComponent rejects it.
				String prov = Objects.toString(rseq.getCell(provColIndex), null);
				addProvenanceComponent(prov);
			}
		} finally {
			// Closed in finally because addProvenanceComponent can throw on a bad cell partway
			// through the rows.
			rseq.close();
		}

	}

	private Set<String> extractCatalogProvenance(String filePath)
			throws IOException, ParseException, FileHandlerException, TypedHeaderCardException {
		FitsTableBuilder ftb = new FitsTableBuilder();
		StarTable table = null;

		// get PHASE3CATALOG table
		int idx;
		for (idx = 1; idx < hduNum; idx++) {
			try {
				table = ftb.makeStarTable(
						new FileDataSource(new File(filePath), Integer.toString(idx)),
						false, StoragePolicy.getDefaultPolicy());

				if (table.getName().equals("PHASE3CATALOG")) {
					break;
				}
				table = null;
			} catch (IOException e) {
				logger.info(e.getMessage());
			}
		}

		if (table == null) {
			throw new IOException("No extension with EXTNAME=PHASE3CATALOG was found");
		}

		// get the column indexes with TXLNKnr=
		List<Integer> provColIndices = new ArrayList<>();
		DataTransportFormatHandler dtfh = ValidationUtil.allocateDTFH(filePathName);
		// idx < hduNum here, since the table was found
		TypedHeaderCard[] cards = dtfh.getFITSCards(idx);
		for (TypedHeaderCard card : cards) {
			if (!card.getKey().startsWith("TXLNK")) {
				continue;
			}
			try {
				int colIndex = Integer.valueOf(card.getKey().replaceFirst("TXLNK", "")) - 1; // use indices starting with 0
				LinkType.valueOf(card.getValue());
				provColIndices.add(colIndex);
			} catch (Exception e) {
				// ignore
			}
		}
		if (provColIndices.size() == 0) {
			throw new IOException("Found no column with TXLNK ORIGFILE or ARCFILE");
		}

		// get the provenance components in PHASE3CATALOG table
		Set<String> provenanceComponents = new HashSet<>();
		for ( int provColIndex: provColIndices) {
			logger.debug("Extracting provenance from column " + provColIndex);
			RowSequence rseq = table.getRowSequence();
			while (rseq.next()) {
				String prov = rseq.getCell(provColIndex).toString();
				provenanceComponents.add(prov);
			}
			rseq.close();
		}

		return provenanceComponents;
	}

	/**
	 * Routes one card by its key. The startsWith test is a cheap filter before the full regex, and
	 * a key that has a known prefix but fails the regex, such as ASSON0 when leading 0 is not
	 * allowed, falls through to the later branches and is skipped.
	 */
	private void extractFromCard(TypedHeaderCard card, Map<String, String> datasetKwNameVal,
			Map<String, String> datasetKwCatgVal, Map<String, String> datasetKwmd5sumVal) throws ParseException {
		String key = card.getKey();
		String val = card.getValue();
		logger.trace("Extracted: " + key + "=" + val);

		if (key.equals(CATG_KW)) {
			// Only science files may carry PRODCATG, and its value becomes this file's own entry
			// in categoryMap.
			if (!Util.isScience(val)) {
				String msg = "Keyword PRODCATG is allowed only in science files, i.e. the value must start with: "
						+ "SCIENCE" + ". Parsed value will be ignored [" + val + "]";
				throw new ParseException(msg, 0);
			}
			addCatg(filename, val);
		} else if (key.startsWith(NAME_KW_START)
				&& kwPattern.get(DATASET_COMPONENT_NAME_KW).matcher(key).matches()) {
			logger.debug("Found a dataset component key=val: " + key + "=" + val);
			datasetKwNameVal.put(key, val);

		} else if (key.startsWith(CATG_KW_START)
				&& kwPattern.get(DATASET_COMPONENT_CATG_KW).matcher(key).matches()) {
			logger.debug("Found a dataset component category key=val: " + key + "=" + val);
			// The reverse rule: a component category may not be a science one, so a science file
			// can never be listed as a component of another file.
			if (Util.isScience(val)) {
				String msg = "Category starting with " + "SCIENCE"
						+ ". is allowed only in keyword PRODCATG (a science file cannot be defined as dataset component) - Parsed value will be ignored ["
						+ val + "]";
				throw new ParseException(msg, 0);

			} else {
				datasetKwCatgVal.put(key, val);
				// the value inserted in the dataset will be done in the matchKeywords method

			}

		} else if (key.startsWith(MD5SUM_KW_START)
				&& kwPattern.get(DATASET_COMPONENT_MD5SUM_KW).matcher(key).matches()) {
			logger.debug("Found a dataset component md5sum key=val: " + key + "=" + val);

			// Only collected here; matchKeywords checks that an ASSONn with the same index text
			// exists.
			datasetKwmd5sumVal.put(key, val);

		} else {
			// PROVXTN is tested before the PROV prefix branch because it shares that prefix but
			// does not match the PROVn pattern.
			if ( key.equals(EXTPROVENANCE_KW)) {
				logger.debug("Found a provenance component name: " + key + "=" + val);
				Object obj = card.getValueObject();
				if ( obj instanceof Boolean ) {
					// Only a Boolean value is taken; any other type is logged and leaves the flag
					// unchanged.
					hasExtensionProvenance = (Boolean)obj;
				} else { 
						logger.error("Keyword " + EXTPROVENANCE_KW + " must be a boolean, not a " + obj.getClass().toString());
					}
			} else if (key.startsWith(PROVENANCE_KW_START)) {
				Matcher m = kwPattern.get(PROVENANCE_KW).matcher(key);
				if (m.matches()) {
					logger.debug("Found a provenance component name: " + key + "=" + val);
							
					// Group 1 is the index digits, so PROV7 gives 7.
					int index = Integer.valueOf(m.group(1));
					if (index>maxProvIndex) {
						maxProvIndex=index;
					}

					addProvenanceComponent(val);
				}
			} else {
			logger.trace(key + " is not a keyword for the release structure. Skipping.");
			}
		}

	}

	/**
	 * Pairs the collected keywords by index text and commits them: ASSOMn values go to md5sumMap,
	 * and ASSOCn values go to categoryMap and dataset, under the file named by ASSONn. Every
	 * ASSOMn and ASSOCn needs its ASSONn, and every ASSONn needs its ASSOCn, or a ParseException
	 * is thrown; when there are several errors, HashMap order decides which one is reported.
	 * Example: ASSON1=a.fits, ASSOC1=X, ASSOM1=m gives md5sumMap {a.fits=m}, categoryMap entry
	 * a.fits=X and dataset {a.fits, this file}.
	 */
	private void matchKeywords(Map<String, String> datasetKwNameVal, Map<String, String> datasetKwCatgVal,
			Map<String, String> datasetKwmd5sumVal) throws ParseException {
		List<String> matchedNameKeywords = new ArrayList<String>();

		if (datasetKwCatgVal.keySet().size() > 0) {
			logger.debug("Adding the parsed dataset name/category components (" + datasetKwCatgVal.keySet().size()
					+ ") to the global map.");
		}

		Iterator<String> itMd5sum = datasetKwmd5sumVal.keySet().iterator();
		while (itMd5sum.hasNext()) {
			String md5sumKeyword = itMd5sum.next();
			String md5sum = datasetKwmd5sumVal.get(md5sumKeyword);
			// The index text must match exactly: ASSOM01 looks for ASSON01, not ASSON1.
			String componentNameKeyword = siblingNameKeyword(md5sumKeyword);
			String filenameForMd5sum = datasetKwNameVal.get(componentNameKeyword);
			// Like every ASSOCn, every ASSOMn needs an ASSONn with the same index text.
			if (!datasetKwNameVal.containsKey(componentNameKeyword)) {
				String msg = "Extension id=" + parsedHeaderIndex + " . Parsed md5sum from:" + md5sumKeyword + "="
						+ md5sum + " But the matching name keyword [" + componentNameKeyword + "] was not found.";
				logger.error(msg);
				throw new ParseException(msg, 0);
			}

			// Keyed by the component file name; when two ASSONn keywords name the same file the
			// later md5sum replaces the earlier, and that file then fails the checks below.
			md5sumMap.put(filenameForMd5sum, md5sum);
		}

		Iterator<String> itCatg = datasetKwCatgVal.keySet().iterator();
		while (itCatg.hasNext()) {
			String categoryKeyword = itCatg.next();
			String category = datasetKwCatgVal.get(categoryKeyword);
			String componentNameKeyword = siblingKeyword(categoryKeyword);
			if (!datasetKwNameVal.containsKey(componentNameKeyword)) {
				String msg = "Extension id=" + parsedHeaderIndex + " . Parsed category from:" + categoryKeyword + "="
						+ category + " But the matching name keyword [" + componentNameKeyword + "] was not found.";
				logger.error(msg);
				throw new ParseException(msg, 0);

			} else {
				// Recorded so the final loop can find ASSONn keywords that no ASSOCn referred to.
				matchedNameKeywords.add(componentNameKeyword);
				String filenameForCategory = datasetKwNameVal.get(componentNameKeyword);
				logger.debug("Adding to the category map: " + filenameForCategory + ", " + category);
				// addCatg also rejects a component whose name already has a category, such as this
				// file itself when it carries PRODCATG.
				addCatg(filenameForCategory, category);
				logger.debug("Adding to the dataset of this file: " + filenameForCategory);
				// Two ASSONn keywords that name the same file are caught here.
				if (!dataset.add(filenameForCategory)) {
					String msg = "Extension id=" + parsedHeaderIndex + " . Duplicated dataset component from:"
							+ componentNameKeyword + "=" + filenameForCategory;
					throw new ParseException(msg, 0);

				}

			}
		}

		// check if there are some name keywords missing the category keyword
		Iterator<String> itName = datasetKwNameVal.keySet().iterator();
		while (itName.hasNext()) {
			String componentNameKeyword = itName.next();
			if (!matchedNameKeywords.contains(componentNameKeyword)) {
				String msg = "Extension id=" + parsedHeaderIndex + " . Parsed dataset component name keyword:"
						+ componentNameKeyword + " But the matching category keyword ["
						+ siblingKeyword(componentNameKeyword) + "] was not found.";
				logger.error(msg);
				throw new ParseException(msg, 0);
			}
		}

		// A file with no components still forms a one-file dataset when its own PRODCATG is a
		// science category; otherwise dataset stays empty.
		if (dataset.isEmpty()) {
			// if there is a science category, make a dataset composed by just this file
			if (categoryMap.containsKey(filename) && Util.isScience(categoryMap.get(filename))) {
				logger.debug("Create a dataset just for this science file.");
				dataset.add(filename);
			}
		} else {
			dataset.add(filename); // a dataset is defined, so the file itself must be included
		}

	}

	/**
	 * Add a category to the category map. For a single file there can be only a
	 * single category
	 */
	private void addCatg(String key, String val) throws ParseException {
		logger.trace("");
		String msg = "";
		if (key == null) {
			msg = "Null input filename of category.";
			logger.error(msg);
			throw new ParseException(msg, 0);

		}
		if (val == null) {
			msg = "Null input category for file " + key;
			logger.error(msg);
			throw new ParseException(msg, 0);
		}

		// Trimming comes after the null checks and before the empty checks, so a value made only
		// of spaces is reported as empty, and the trimmed name becomes the categoryMap key.
		key = key.trim();
		val = val.trim();

		if (key.length() == 0) {
			msg = "Empty filename";
			logger.error(msg);
			throw new ParseException(msg, 0);
		}

		if (val.length() == 0) {
			msg = "Empty category for file " + key;
			logger.error(msg);
			throw new ParseException(msg, 0);
		}

		logger.debug("Found for file " + key + " category: " + val);

		// Allows one category per file name, counting PRODCATG and ASSOCn together.
		if (categoryMap.containsKey(key)) {
			msg = "Multiple category definition for file " + key + " [previous: " + categoryMap.get(key) + " new: "
					+ val + "]";
			logger.error(filename + ": " + msg);
			throw new ParseException(msg, 0);
		} else {
			categoryMap.put(key, val);
		}
	}

	/**
	 * Add the file to the provenance set.
	 */
	private void addProvenanceComponent(String val) throws ParseException {
		logger.trace("");
		String msg = "";
		if (val == null) {
			msg = "Null keyword value.";
			logger.error(filename + ": " + msg);
			throw new ParseException(msg, 0);
		}
		// Duplicates are judged after trimming, so " a.fits" and "a.fits" count as the same
		// component.
		String component = val.trim();

		if (component.length() == 0) {
			msg = "Empty keyword value.";
			logger.error(filename + ": " + msg);
			throw new ParseException(msg, 0);
		}

		if (provenanceComponents.contains(component)) {
			msg = "Duplicated provenance component found: [" + component + "]";
			logger.error(filename + ": " + msg);
			throw new ParseException(msg, 0);
		}
		logger.debug("Adding to the provenance definition of file " + filename + " the component " + component);
		provenanceComponents.add(component);
	}

	/**
	 * Maps an ASSOCn keyword to ASSONn and back, reusing the index text from group 2; ASSOC12
	 * gives ASSON12 and ASSON12 gives ASSOC12. Any other prefix, or a key that fails its regex,
	 * throws the unchecked IllegalArgumentException, which parse does not convert.
	 */
	private String siblingKeyword(String nameOrCatg) {
		logger.trace("");

		if (nameOrCatg == null) {
			logger.error("Null input argument: nameOrCatg");
			throw new IllegalArgumentException("Null input argument: nameOrCatg");

		}

		Matcher m = null;
		String siblingKeywordStart = null;

		if (nameOrCatg.startsWith(CATG_KW_START)) {
			logger.debug(nameOrCatg + " is a keyword for a category value.");
			m = kwPattern.get(DATASET_COMPONENT_CATG_KW).matcher(nameOrCatg);
			siblingKeywordStart = NAME_KW_START;

		} else if (nameOrCatg.startsWith(NAME_KW_START)) {
			siblingKeywordStart = CATG_KW_START;
			logger.debug(nameOrCatg + " is a keyword for a name value");
			m = kwPattern.get(DATASET_COMPONENT_NAME_KW).matcher(nameOrCatg);

		} else {
			String msg = "Invalid input keyword: " + nameOrCatg + " (should start with either " + CATG_KW_START + " or "
					+ NAME_KW_START + " followed by a number.";
			logger.error(filename + ": " + msg);
			throw new IllegalArgumentException(msg);
		}
		// matchKeywords passes only keys that already matched this same regex when collected, so
		// this branch is the usual path.
		if (m.matches()) {
			String numberString = m.group(2);
			logger.debug("Found the keyword " + nameOrCatg
					+ " therefore the sibling keyword must be found as well: " + siblingKeywordStart + "" + numberString);

			return siblingKeywordStart + numberString;

		} else {
			String msg = nameOrCatg + " does not match its regular expression.";
			logger.error(msg);
			throw new IllegalArgumentException(msg);

		}
	}

	/**
	 * One-way counterpart for md5sum keywords: ASSOM5 gives ASSON5. No mapping runs from a name
	 * keyword back to an md5sum keyword, because matchKeywords does not require an ASSOMn for each
	 * ASSONn.
	 */
	private String siblingNameKeyword(String md5sumKeyword) {
		logger.trace("");

		if (md5sumKeyword == null) {
			logger.error("Null input argument: md5sumKeyword");
			throw new IllegalArgumentException("Null input argument: md5sumKeyword");
		}

		Matcher m = null;
		String siblingKeywordStart = null;

		if (md5sumKeyword.startsWith(MD5SUM_KW_START)) {
			logger.debug(md5sumKeyword + " is a keyword for a md5sum value.");
			m = kwPattern.get(DATASET_COMPONENT_MD5SUM_KW).matcher(md5sumKeyword);
			siblingKeywordStart = NAME_KW_START;

			if (m.matches()) {
				String numberString = m.group(2);
				logger.debug("Found the keyword " + md5sumKeyword
						+ " therefore the sibling keyword must be found as well: " + siblingKeywordStart + "" + numberString);

				return siblingKeywordStart + numberString;

			} else {
				String msg = md5sumKeyword + " does not match its regular expression.";
				logger.error(msg);
				throw new IllegalArgumentException(msg);
			}

		} else {
			String msg = "Invalid input keyword: " + md5sumKeyword + " (should start with " + MD5SUM_KW_START
					+ " followed by a number).";
			logger.error(filename + ": " + msg);
			throw new IllegalArgumentException(msg);

		}
	}

}
