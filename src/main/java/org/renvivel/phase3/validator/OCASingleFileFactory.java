package org.renvivel.phase3.validator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileFactory;
import org.renvivel.oca.fits.OCAFileFilter;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.oca.fits.TypedHeaderCardException;

/**
 * Factory for one file: getRootDir() + File.separator + fileName is the only pathname it produces.
 * Its keyword values come from the DataTransportFormatHandler, not from reading that path.
 */
public class OCASingleFileFactory extends OCAFileFactory  {

	
    /**
     * Class Logger. 
     */
	private static final Logger logger = Logger.getLogger(OCASingleFileFactory.class); 

	private final String fileName;

	private final DataTransportFormatHandler dtfh ;
	
	/**
	 * Split  filePathName into two strings: the first one with the leading part (the path), 
	 *                                       the second one with the trailing part (the file name).
     * @param filePathName the full (relative) path name to be split.
     * @return an array of two Strings, or null if the input is null.  
	 * 
	 */
    public static String[] splitFullPath(String filePathName) {
    	
        final String methodName = "OCASingleFileFactory::splitFullPath";    
	    logger.trace(methodName);

	    if (filePathName == null) {
	    	logger.warn(methodName + " - Null pathname in input.");
	    	return null;
	    }
	    // The path must contain File.separator. Otherwise lastIndexOf gives -1 and substring(0,
	    // -1) throws StringIndexOutOfBoundsException. Example with "/": "rel/a.fits" gives {"rel",
	    // "a.fits"}, and "/a.fits" gives {"", "a.fits"}.
	    int lastSeparator = filePathName.lastIndexOf(File.separator);
	    return new String[] { filePathName.substring(0, lastSeparator),
	                          filePathName.substring(lastSeparator + 1)
	    };
    }
	
	
	/**
	 * Full constructor.
	 * 
	 *  @param directory the name of the directory containing the file.
	 *  @param fileName the name of the file within the directory.
	 *  @param fh the DataTransportFormatHandler implementation.                 
	 */
	public OCASingleFileFactory(final String directory, final String fileName, final DataTransportFormatHandler fh) {
		super(directory);
		this.fileName = fileName;
		this.dtfh     = fh;
	}
	
	/**
	 * Create the OCAFile for the single file of this factory.
	 * 
	 *  @param headerIndex the index of the HDU whose header has to be parsed. 
	 *                
	 *  @param keywords the list of keywords of interest: only these keywords are read.                
	 *                
	 *  @param filter a filter (implementing the OCAFileFilter interface) to reject some files,
	 *  based on their keyword values. Can be null.
	 *                
	 *  @param readFiles the list where all the OCAFiles accepted by the filter are added.
	 *  
	 *  @param rejectedFiles the list where all the files rejected or not readable are added.
	 *  
	 *  @see OCAFileFilter
	 *  	  
	 */
	@Override
	public void createOCAFiles(final int headerIndex,
            					final String[] keywords,
            					final OCAFileFilter filter,
            					final ArrayList<OCAFile> readFiles, 
            					final ArrayList<File> rejectedFiles ) {
		// No extra keywords, so only FILENAME and LINKNAME are added to the header values.
		final Map<String,String> empty = Collections.emptyMap();
		createOCAFilesWithExtraKeywords(empty, headerIndex, keywords, filter, readFiles, rejectedFiles);
	}
	
	/**
	 * Like createOCAFiles, but also stores each extra keyword and value in the OCAFile. Each call
	 * adds exactly one entry, to either readFiles or rejectedFiles.
	 */
	public void createOCAFilesWithExtraKeywords(final Map<String,String> extraKeywordsAndValues, 
                    						     final int headerIndex,
                    							 final String[] keywords,
                    							 final OCAFileFilter filter,
                    							 final ArrayList<OCAFile> readFiles, 
                    							 final ArrayList<File> rejectedFiles ) {
		
		final String methodName = "OCASingleFileFactory::createOCAFiles(int, String[], OCAFileFilter, ArrayList<OCAFile>, ArrayList<File>)";
		
		logger.trace(methodName); 			
		
		// Check input parameters
		if (keywords == null || readFiles == null || rejectedFiles == null) {
			final String message = methodName + " - null parameter(s):"
					+ (keywords == null ? " keywords" : "") + (readFiles == null ? " readFiles" : "")
					+ (rejectedFiles == null ? " skippedFiles" : "") + ".";
			logger.fatal(message);
			throw new NullPointerException(message);
		}
				
		// The TreeSet sorts the keywords and drops duplicates before they are requested. An empty
		// array requests no keywords.
		final TreeSet<String> tmpData = new TreeSet<String>(Arrays.asList(keywords));
		final String[] requestedData =  tmpData.toArray(new String[0]);

		final Vector<String> files = new Vector<String>();	
		files.add(super.getRootDir() + File.separator + fileName);
		
		// The loop runs once. Each continue rejects the file and ends processing.
		for (Iterator<String> it = files.iterator(); it.hasNext();) {
			final String linkname = it.next();
			// early filter of invalid file pathnames
			final String filename = OCAFile.getCanonicalPath(linkname);
			// A pathname with no canonical form is rejected before any cards are requested.
			if (filename == null) {
				logger.error("Skipping invalid pathname: " + linkname);
				rejectedFiles.add(new File(linkname));
				continue;
			}
            logger.debug("Processing pathname: " + linkname);
                    								
			TypedHeaderCard[] cards = null;
			try {
				// The cards are taken from dtfh; linkname is not passed to it. Any exception
				// rejects the file, and the message also carries the direct cause, if any.
				cards = dtfh.getFITSCards(headerIndex, requestedData); 
			} catch (Exception e) {
			    String msg = "Unable to retrieve FITS cards for file: " 
						  + linkname + " [" + e.toString() + "]";
				Throwable cause = e.getCause();
				if (cause != null) {
                    msg += ". Cause: [" + cause.toString() + "]"; 
				}
				logger.error(msg);
				rejectedFiles.add(new File(linkname));
				continue;			
			}			


	    	Hashtable keywordValues;
			try {
				keywordValues = convertArrayOfCardsToHashtable(cards);
			} catch (TypedHeaderCardException e) {
				logger.error(methodName + " - unable to convert FITS cards to " +
						"hashtable for file [" + linkname + "] [" + e.toString() + "].");
				rejectedFiles.add(new File(linkname));
				continue;			
			}
	    	
	    	// These are put after the card conversion, so they replace any card of the same name.
	    	// Extra keywords below can replace them in turn.
	    	keywordValues.put("FILENAME", filename); 
	    	keywordValues.put("LINKNAME", linkname); 
	    	
	    	
	    	for (final String keyword : extraKeywordsAndValues.keySet() ) {
	    		// EXTNUM is stored with an integer value, any other extra keyword as its string value.
	    		if (keyword.equals(Consts.EXTNUM)) {
	    			try {
		    			final TypedHeaderCard c = 
		    				new TypedHeaderCard(keyword, Integer.decode(extraKeywordsAndValues.get(keyword)).intValue(), "no comment");
		    			keywordValues.put(keyword, c.getValueObject());
	    			} catch (Exception e) {
 						logger.error(e.toString());
	    			}
	    		} else {
	    			// Hashtable rejects null values, so a null value in the map throws
	    			// NullPointerException here.
	    			keywordValues.put(keyword, extraKeywordsAndValues.get(keyword));
	    		}
	    	}

			final OCAFile ocaFile = new OCAFile(keywordValues);
			
			// A null filter accepts every file that was read.
			if (filter != null) {
				if (filter.filter(ocaFile)) {
					logger.debug(methodName + " - file filter accepted file [" + linkname + "].");
					readFiles.add(ocaFile);
				} else {
					logger.debug(methodName + " - file filter rejected file [" + linkname + "].");
					rejectedFiles.add(new File(linkname));
				}
			} else {
				logger.debug("No filter. Accepted file [" + linkname + "].");
				readFiles.add(ocaFile);
			}															
		}		
	}

}
