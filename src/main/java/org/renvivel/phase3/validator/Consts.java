/*
 * Holds constants shared across the validator: FITS keyword names, release file names, CONTENT.ESO
 * keys, console messages and headers, the log4j configuration name, and an error-file pattern. The
 * class is abstract, so it cannot be instantiated directly, and its members are used statically.
 * ValidationPhase maps each validation step to a progress percentage, with one scale for new
 * releases and another for updates.
 */
package org.renvivel.phase3.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.renvivel.phase3.domain.Constants;

public abstract class Consts{
    public static final String CATG_KW = "PRODCATG";
    public static final String ZSIMPLE_KW = "ZSIMPLE";
    /**
     * This and PROGRESS_BAR_MIN_DELTA_MSEC are not final, so any code may reassign them and later
     * readers see the new value.
     */
    public static int PROGRESS_BAR_LENGTH = 80;
    /*
     * IN MILLIS
     */
    public static int PROGRESS_BAR_MIN_DELTA_MSEC = 0;
    
    public static final String CATG_OCA_FILE = "catg.oca";
    public static final String CHANGES_USER_FILENAME = "CHANGES.USER";
    public static final String CONTENT_ESO_FILENAME = "CONTENT.ESO";
    public static final String CONTENT_ESO_PROVENANCE_KEY = "provenance";
    public static final String CONTENT_ESO_CATEGORIES_KEY = "categories";
    public static final String CONTENT_ESO_DATASETS_KEY = "datasets";
    
    public static final String FITSVERIFY_DEFAULT_NAME = "fitsverify";  

    
    enum ChangeAction{
    	DELETE,
    	REPLACE
    }
    
    public static final String MSG_ERROR = "ERROR - PLEASE FIX THE ERRORS BEFORE UPLOADING THE RELEASE.";
    public static final String MSG_OK = "OK - RELEASE CAN BE UPLOADED TO ESO.";
	public static final String RESULT_METAKEYWORD = "IS.VALID";
	public static final String LOGMSG_METAKEYWORD = "LOG.MSG";    
    public static final String OCAFILE = "OCAFILE";
    public static final String EXTNUM = "EXTNUM";
    public static final int LINE_OUTPUT_LENGTH = 110;
    public static final String STATUS_HEADER = "======================= STATUS ===============================================================================";
    public static final String SUMMARY_HEADER = "===================== SUMMARY ================================================================================";
    public static final String TOC_HEADER = "==================== TABLE OF CONTENTS  ======================================================================";
    public static final String MAYBE_ARCHIVED = " [FILE@ESO]??? ";
    public static final String ARCHIVED = "[FILE@ESO]";
    public static final String UNKNOWN_VAL = " ??? ";
    /**
     * Refers to the same list object as Constants.releaseDescriptionfiles, so a change made
     * through either name shows in both.
     */
    public static final List<String> CREATE_INFO_FILES = Constants.releaseDescriptionfiles;

    public static final List<String> UPDATE_INFO_FILES = Arrays.asList(
            "release-description.tar",
            "release-description.pdf",
            CONTENT_ESO_FILENAME,
            CHANGES_USER_FILENAME);
    
	/*
	 * Used to enable/disable actual check for files within directory HDR_FILES.
	 * Default is false.
	 */
	public static final boolean DEFAULT_ENABLE_HDR_FILES = false;
	public static final String LOG4J_CONF_FILE = "validator-log4j.properties";
	/**
	 * Read once at class initialisation from the platform property, for example \n on Unix-like
	 * systems and \r\n on Windows.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");
	
	/**
	 * Not final. With find(), "x.report.error" matches from the first dot and group 1 is "report";
	 * with "a.b.c.error" group 1 is "b.c" because .* is greedy.
	 */
	public static Pattern errorFilePattern = Pattern.compile("\\.(.*)\\.error");

	enum ValidationPhase{
		END_INIT(5,5),
		END_PARSING(30, 40),
		END_RELEASE_STRUCTURE(35,45),
		END_STRUCTURE_CONSISTENCY(45,65),
		END_VALIDATE_FILES(95,95);
		
		/**
		 * The first constructor argument is the percentage for a new release, the second for an
		 * update; e.g. END_PARSING gives 30 for a new release and 40 for an update.
		 */
		private final int valueNew;
		private int valueUpdate;
		
		private ValidationPhase(int valueNew, int valueUpdate){
			this.valueNew = valueNew;
			this.valueUpdate = valueUpdate;
		}
		
		/**
		 * Builds a new HashMap on each call with one entry per constant, all read from the same
		 * column; END_INIT and END_VALIDATE_FILES give 5 and 95 either way.
		 */
		public static Map<ValidationPhase, Integer> getPercentValues(boolean isNewRelease){
			final Map<ValidationPhase, Integer> ret = new HashMap<>();
			for(ValidationPhase v : ValidationPhase.values()){
				if(isNewRelease){
					ret.put(v, v.valueNew);
				}else{
					ret.put(v, v.valueUpdate);
				}
			}
			return ret;
		}
	}
}
