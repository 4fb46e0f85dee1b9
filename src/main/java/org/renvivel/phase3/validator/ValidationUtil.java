package org.renvivel.phase3.validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.FITSHandler;
import org.renvivel.oca.fits.FileHandlerException;
import org.renvivel.oca.fits.HDRHandler;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.TypedHeaderCardException;
import org.renvivel.util.filesystem.RecursiveFileSelectionModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miscellaneous functions.
 */
public abstract class ValidationUtil {

	/**
	 * Logger init.
	 */
	private static final Logger logger = Logger.getLogger(ValidationUtil.class);

	/**
	 * Are .hdr files considered as FITS files?
	 */
	private static boolean acceptHdrFilesAsFits = false;

	/**
	 * Set DEBUG log level to all loggers.
	 *
	 * @param verbose
	 */
	public static void setDebugLog(final boolean verbose) {
		// With verbose false nothing changes; this method only ever raises log levels and never
		// lowers them.
		if (!verbose) {
			return;
		}
		// The repository-wide threshold is lowered first; otherwise DEBUG events would still be
		// dropped by the repository even after each logger is set to DEBUG below.
		LogManager.getLoggerRepository().setThreshold(Level.DEBUG);

		final Enumeration<Logger> e = LogManager.getCurrentLoggers();

		final List<Logger> allLoggers = new ArrayList<Logger>();

		while (e.hasMoreElements()) {
			final Logger log = e.nextElement();
			allLoggers.add(log);
		}
		// getCurrentLoggers does not return the root logger, so it is added separately to have its
		// level and appenders raised too.
		allLoggers.add(Logger.getRootLogger());

		for (final Logger log : allLoggers) {
			log.setLevel(Level.DEBUG);

			// Modify all Appenders than write into files
			final Enumeration<Appender> ea = log.getAllAppenders();
			while (ea.hasMoreElements()) {
				final Appender a = ea.nextElement();
				// Only AppenderSkeleton subclasses have a threshold to set. ConsoleAppender is one
				// of them, so it is excluded explicitly to keep the console at its configured
				// threshold.
				if (a instanceof AppenderSkeleton) {
					// Careful: this is valid for Appenders than write
					// into the File
					// not for the writing into the console
					if (!(a instanceof ConsoleAppender)) {
						final AppenderSkeleton af = (AppenderSkeleton) a;
						af.setThreshold(Level.DEBUG);
					}
				}
			} // while appenders
		} // while loggers

		// Keep the parser and misc loggers less verbose
		Logger.getLogger("org.renvivel.oca.parser.SimpleNode").setLevel(Level.WARN);
		// These overrides must come after the loop above; placed before it, they would be reset to
		// DEBUG.
		Logger.getLogger("org.renvivel.oca.parser").setLevel(Level.INFO);
		Logger.getLogger("org.renvivel.util.misc").setLevel(Level.INFO);
	}

	/**
	 * Load log4j properties from a file. If errors occur,
	 * the BasicConfigurator is used.
	 */
	public static void configureLog4j() {
		try {
			final Properties p = new Properties();
			// If the resource is not on the system class path, the stream is null and load throws.
			// That lands in the catch below, so a missing file also falls back to
			// BasicConfigurator.
			final InputStream is = ClassLoader.getSystemResourceAsStream(Consts.LOG4J_CONF_FILE);
			p.load(is);
			PropertyConfigurator.configure(p);
			is.close();
			logger.debug("Log4j configured from property file: validator-log4j.properties");
		} catch (final Exception e) {
			// No exception leaves this method; any failure while reading or applying the file
			// switches to the basic console configuration.
			BasicConfigurator.configure();
			logger.warn("Error while configuring Log4j: " + e.toString());
			logger.info("Log4j will use the BasicConfigurator.");
		}
	}

	/**
	 * Calculate MD5 checksum on files.
	 *
	 * @param filePathName A fits file name.
	 * @return MD5 checksum of filePathName.
	 * @throws IOException
	 */
	public static String md5sum(final String filePathName) throws IOException {
		// The digest covers the whole file content and is returned as a 32-character hexadecimal
		// string.
		final String md5;
		try (final InputStream is = new FileInputStream(new File(filePathName))) {
			md5 = DigestUtils.md5Hex(is);
		}
		return md5;
	}

	/**
	 * Enable/disable the acceptance of .hdr files as opened as fits by fileHandlers.
	 *
	 * @param val true/false
	 */
	public static void setAcceptHdrFilesAsFits(final boolean val) {
		acceptHdrFilesAsFits = val;
		if (acceptHdrFilesAsFits) {
			logger.debug("Header files are accepted as fits files.");
		} else {
			logger.debug("Header files are not accepted as fits files.");
		}
	}

	/**
	 * Index of the HDU to parse: for a compressed FITS file whose first extension
	 * defines the ZSIMPLE keyword this is the first extension, otherwise the
	 * primary header.
	 *
	 * @param fh
	 * @param filename
	 * @return the index of an HDU to parse (that not necessarly contains data).
	 * @throws FileHandlerException
	 */
	public static int indexHeaderToParse(final DataTransportFormatHandler fh, final String filename)
			throws FileHandlerException, TypedHeaderCardException {
		// Only a name ending in .fits.fz with at least two HDUs has its first extension read. For
		// example "a.fits.fz" with ZSIMPLE in HDU 1 gives 1, while "a.fits" gives 0 without
		// reading any card.
		final String[] req_kwd = {Consts.ZSIMPLE_KW};
		final int primaryHeaderIndex = 0;
		final int indexFirstExtension = 1;
		int hduNum = fh.getNumberOfHDUs();

		if (isFitsCompressedFile(filename)) {
			// A compressed file with a single HDU has no extension to check and falls through to
			// the primary header.
			if (indexFirstExtension < hduNum) {
				final TypedHeaderCard[] cards = fh.getFITSCards(indexFirstExtension, req_kwd);
				// cards[0] is the card for the only requested keyword, ZSIMPLE.
				if (cards[0].isDefined()) {
					logger.debug("Found keyword ZSIMPLE in header index=" + indexFirstExtension
							+ " of file " + filename);
					return indexFirstExtension;
				}
			}
		}
		return primaryHeaderIndex;
	}

	/**
	 * Wrapper for ValidationUtil.indexHeaderToParse(...)
	 *
	 * @param fullPathNameOnDisk
	 * @return
	 * @throws FileHandlerException
	 */
	public static int indexHeaderToParse(final String fullPathNameOnDisk)
			throws FileHandlerException, IOException, TypedHeaderCardException {
		// These checks run before a handler is allocated, so a missing or unreadable file fails
		// with an IOException naming the path.
		final File f = new File(fullPathNameOnDisk);
		if (!f.exists()) {
			throw new IOException(fullPathNameOnDisk + ": not existing file.");
		}
		if (!f.canRead()) {
			throw new IOException(fullPathNameOnDisk + ": cannot read file.");
		}
		// Only the base name is passed on, because the compression test looks at nothing but the
		// suffix.
		final String fileName = f.getName();
		final DataTransportFormatHandler fh = ValidationUtil.allocateDTFH(fullPathNameOnDisk);
		final int index;
		try {
			index = ValidationUtil.indexHeaderToParse(fh, fileName);
		} finally {
			fh.dispose();
		}
		return index;
	}

	/**
	 * Convert JSON representation of key values into map of key - values set
	 *
	 * @param jo JSON Object in input
	 * @return Map representation of keys and set of values in input
	 * @throws JSONException
	 */
	public static Map<String, Set<String>> getMapStringSet(final JSONObject jo)
			throws JSONException {
		final Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		final Iterator<String> jkeys = jo.keys();
		while (jkeys.hasNext()) {
			final String key = jkeys.next();
			// Every value must be a JSON array, or getJSONArray throws JSONException. Duplicate
			// strings inside one array collapse into a single set element.
			final JSONArray ja = jo.getJSONArray(key);
			final Set<String> components = new HashSet<String>();
			for (int i = 0; i < ja.length(); i++) {
				// An array element that is not a string makes this cast throw ClassCastException.
				final String icomp = (String) ja.get(i);
				components.add(icomp);
			}
			map.put(key, components);
		}

		return map;
	}

	/**
	 * Convert JSON representation of key values into map of String,String (key,value) 
	 *
	 * @param jo JSON Object in input
	 * @return Map representation of keys and values in input
	 * @throws JSONException
	 */
	public static Map<String, String> getMapStringString(final JSONObject jo) throws JSONException {
		final Map<String, String> map = new HashMap<String, String>();
		final Iterator<String> itKeys = jo.keys();
		while (itKeys.hasNext()) {
			final String key = itKeys.next();
			final String value = jo.getString(key);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Given an input basename, return if the file is a FITS file, or it is
	 * configured that it has to be as considered as a FITS file
	 * (in case .hdr files are accepted as fits files: see
	 * @Link setAcceptHdrFilesAsFits(boolean) )
	 *
	 * @param name File basename.
	 * @return It's a FITS (or .hdr) file in the input filename (true/false)
	 */
	public static boolean isConsideredFits(final String name) {
		// A null name gives false with a warning instead of an exception; the other name tests
		// below do the same.
		if (name == null) {
			logger.warn("NULL filename in input.");
			return false;
		}
		if (acceptHdrFilesAsFits) {
			// The static flag is shared by every caller and is set through
			// setAcceptHdrFilesAsFits.
			return (isFitsFile(name) || isFitsHeader(name));
		}
		return isFitsFile(name);
	}

	/**
	 * A .hdr file is considered as a Fits Header file.
	 *
	 * @param name File base name.
	 * @return Is it a Fits Header?
	 */
	public static boolean isFitsHeader(final String name) {
		if (name == null) {
			logger.warn("NULL filename in input.");
			return false;
		}
		// The match ignores case, so "x.HDR" counts as a header file.
		return (name.toLowerCase().endsWith(".hdr"));
	}

	/**
	 * A .fits.fz file is considerd compressed with CFITSIO.
	 *
	 * @param name File base name.
	 * @return Is it a compressed .fits file?
	 */
	public static boolean isFitsCompressedFile(final String name) {
		if (name == null) {
			logger.warn("NULL filename in input.");
			return false;
		}
		// "a.FITS.FZ" matches, but "a.fz" does not, because the whole ".fits.fz" suffix is
		// required.
		return (name.toLowerCase().endsWith(".fits.fz"));
	}

	/**
	 * A .fits or a .fits.fz file is a fits file.
	 *
	 * @param name File base name.
	 * @return Is it a .fits or .fits.fz file?
	 */
	public static boolean isFitsFile(final String name) {
		if (name == null) {
			logger.warn("NULL filename in input.");
			return false;
		}
		// "a.fits.fz" is accepted through the compressed test, while "a.fits.gz" is rejected.
		return (isFitsCompressedFile(name) || name.toLowerCase().endsWith(".fits"));
	}

	/**
	 * Print a {@link List} of {@link String}.
	 *
	 * @param strings   The List to print.
	 * @param separator The separator to use in the join.
	 * @return A human readable representation of the list.
	 */
	public static String joinListString(List<String> strings, String separator) {
		// A null separator or a null list never throws; a null list yields the empty string.
		if (separator == null) {
			separator = "";
		}
		if (strings == null) {
			strings = Collections.emptyList();
		}
		return StringUtils.join(strings, separator);
	}

	/**
	 * Read a text file and return the content as a string.
	 *
	 * @param f An on-disk file to read as text
	 * @return the file content in a string.
	 * @throws IOException
	 */
	public static String readFile(final File f) throws IOException {
		final InputStream is = new FileInputStream(f);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = null;
		final StringBuilder stringBuilder = new StringBuilder();
		// The platform separator is appended after every line, including the last one. Line
		// endings are therefore normalised, and content without a final newline gains one.
		final String ls = System.getProperty("line.separator");
		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(ls);
		}
		line = stringBuilder.toString();
		is.close();
		reader.close();

		return line;
	}

	/**
	 * Read a file as a Set (each line can be stored once)
	 *
	 * @param is File to read
	 * @return Set of lines from the file
	 * @throws IOException
	 *             something went wrong reading the input stream
	 */
	public static Set<String> readAsSet(final InputStream is) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		final Set<String> readFileSet = new HashSet<String>();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Duplicate lines are logged and dropped; the set keeps no line order.
			final boolean added = readFileSet.add(line);
			if (!added) {
				logger.warn("Repeated line - will not be added to the Set: " + line);
			}
		}
		is.close();
		reader.close();
		return readFileSet;
	}

	/**
	 * Partition the original Set into a list of Set of maxSize elements
	 * (except the last one).
	 *
	 * @param original.
	 * @param maxSize   must be a positive number.
	 * @return
	 */
	public static <T> List<Set<T>> slice(final Set<T> original,
			final int maxSize) {
		if (original == null) {
			logger.error("Null input argument: original");
			throw new IllegalArgumentException("Null input argument: original");
		}

		final List<Set<T>> slices = new ArrayList<Set<T>>();

		// requisites to slice in a consistent way the input set:
		// it has to have more than maxSize elements
		// maxSize has to be positive
		if ((original.size() <= maxSize) || (maxSize <= 0)) {
			String msg = "Returning a single element list because the input size is "
					+ original.size() + " and max size is ";
			if (maxSize <= 0) {
				msg = msg + "non-positive (maxSize=" + maxSize + ")";
			} else {
				msg = msg + "greater or equal than input size (maxSize=" + maxSize + ")";
			}
			logger.debug(msg);
			slices.add(original);
			return slices;
		}

		// The set is copied into a list so it can be cut by index. Slice contents follow this
		// copy's iteration order.
		final List<T> originalAsList = new ArrayList<T>(original);
		Set<T> partial = null;
		int toIndex = 0;
		int fromIndex = 0;

		// For example, 5 elements with maxSize 2 give index ranges [0,2), [2,4) and [4,5), so the
		// slice sizes are 2, 2 and 1.
		while (toIndex < original.size()) {
			// update the fromIndex to be equal to the last toIndex
			fromIndex = toIndex;

			// update the value for toIndex
			toIndex += maxSize;

			// arrived at the end, restore toIndex as the last element
			if (toIndex > original.size()) {
				toIndex = original.size();
			}
			// set the elements for this partial set. The range end value
			// doesn't take the element, so it doesn't happen IndexOutOfBounds
			partial = new HashSet<T>(originalAsList.subList(fromIndex, toIndex));

			// add the partial set
			slices.add(partial);
		}

		return slices;
	}

	/**
	 * Full paths of known actual and potential placeholders for the dataFileCheckSum
	 * and productesChain provenance info.
	 *
	 * @param reldir
	 * @param infoFileNames
	 * @return
	 */
	public static List<String> infoFilePaths(final String reldir, final List<String> infoFileNames) {
		final List<String> infoFilesList = new ArrayList<String>();
		// Each name is resolved against reldir. A name whose canonical path cannot be computed is
		// logged and left out, so the result can be shorter than the input.
		for (final String fileToRemove : infoFileNames) {
			try {
				final String filePath = new File(reldir + File.separator + fileToRemove)
						.getCanonicalPath();
				infoFilesList.add(filePath);
			} catch (final IOException e) {
				logger.error(e.toString());
			}
		}
		return infoFilesList;
	}

	/**
	 * A file is valid only if is not a directory, exists (use circumstances), and it is not
	 * a special (expected but not allowed) file like the DO category metadata.
	 *
	 * @param f
	 * @param exclusionPathNameList
	 * @return
	 */
	public static boolean isFileToValidate(final File f, final List<String> exclusionPathNameList) {
		// The exclusion test compares exact absolute-path strings, so the list entries must use
		// the same path form.
		if (f.isDirectory()) {
			logger.debug("Skipping directory: " + f.getAbsolutePath());
			return false;
		}
		if (!f.exists()) {
			logger.debug("Skipping non existing file: " + f.getAbsolutePath());
			return false;
		}
		if (exclusionPathNameList.contains(f.getAbsolutePath())) {
			logger.debug("Skipping info file: " + f.getAbsolutePath());
			return false;
		}
		return true;
	}

	/**
	 * Using the RecursiveFileSelectionModel retrieve all the names of the files on the disk starting from
	 * dir.
	 *
	 * @param dir
	 * @return
	 * @throws IOException
	 */
	public static Vector<String> allFilePaths(final String dir) throws IOException {
		if (dir == null) {
			logger.error("Null input argument: dir");
			throw new IllegalArgumentException("Null input argument: dir");
		}
		logger.debug("Retrieving all files on disk in " + dir);
		final RecursiveFileSelectionModel r = new RecursiveFileSelectionModel(dir);
		Vector<String> names = null;
		try {
			// A NullPointerException from the listing is turned into an IOException, so callers
			// deal with a single checked exception type that names dir.
			names = r.getFileList();
		} catch (final NullPointerException e) {
			// not nice design, but it must be handled by the caller, at least to produce
			// an explanatory log message
			throw new IOException("Unreadable subdirectory. Cannot get list of entries in directory: " + dir);
		}
		return names;
	}

	/**
	 * @param provenance
	 * @return
	 */
	public static Set<String> circularDefinitions(final Map<String, Set<String>> provenance) {
		if (provenance == null) {
			logger.error("Null input argument: provenance");
			throw new IllegalArgumentException("Null input argument: provenance");
		}
		final DependencyCheck check = new DependencyCheck();
		return check.findLoops(provenance);
	}

	/**
	 * Wrapper for fits creation.
	 * <p>
	 * In case of failure to create the fits handler a new attempt is made after
	 * a Java Garbage Collector call (using one of the java.lang.Runtime methods, see
	 * below)
	 *
	 * @see java.lang.Runtime
	 * @param fileFullPathName
	 * @return
	 * @throws FileHandlerException
	 */
	public static DataTransportFormatHandler allocateDTFH(final String fileFullPathName)
			throws FileHandlerException {
		// Testing the full path is enough, because only the suffix is examined.
		if (!isConsideredFits(fileFullPathName)) {
			throw new FileHandlerException("Cannot create a fits handler for this non fits/hdr file.");
		}

		DataTransportFormatHandler fh = null;
		try {
			if (isFitsHeader(fileFullPathName)) {
				fh = new HDRHandler(fileFullPathName);
			} else {
				// The compression flag comes from the .fits.fz suffix.
				final boolean compressed = isFitsCompressedFile(fileFullPathName);
				fh = new FITSHandler(fileFullPathName, compressed);
			}
		} catch (final FileHandlerException e) {
			logger.info("Re-trying after exception in creating a fits handler for file : " + fileFullPathName);
			// There is exactly one retry, made after a forced GC and finalization. A
			// FileHandlerException from the retry propagates to the caller.
			final Runtime rt = Runtime.getRuntime();
			final long before = rt.freeMemory();
			rt.gc();
			rt.runFinalization();
			final long after = rt.freeMemory();
			logger.info("Call to Java GC was forced. Before free bytes: " + before
					+ ", after: " + after);
			logger.info("OK, after the GC call the fits handler was successfully created");

			// re-try
			if (isFitsHeader(fileFullPathName)) {
				fh = new HDRHandler(fileFullPathName);
			} else {
				fh = new FITSHandler(fileFullPathName, isFitsCompressedFile(fileFullPathName));
			}
		}
		logger.debug("DataTransportFormatHandler successfully created for " + fileFullPathName);
		return fh;
	}
}
