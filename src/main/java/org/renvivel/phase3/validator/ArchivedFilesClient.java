/*
 * Declares a client for a web service that reports whether files are archived, with isAvailable
 * and hasError for its state. It also holds the constants both sides share: the allowed status
 * strings, the file-id request parameter name, the id-status separator, and a marker for unknown
 * replies.
 */
package org.renvivel.phase3.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ArchivedFilesClient {
	
	/**
	 * The webservice must return values in this list.
	 * Keep it updated
	 */
	final static String ARCHIVED = "ARCHIVED";
	final static String DATABASE_ERROR = "DATABASE_ERROR";
	final static String NOT_ARCHIVED = "NOT_ARCHIVED";
	
	/**
	 * Arrays.asList makes a fixed-size list, so contains works but add or remove throws
	 * UnsupportedOperationException.
	 */
	final static List<String> ALLOWED_RETURN_VALUES = Arrays.asList(
													ARCHIVED,
													NOT_ARCHIVED,
													DATABASE_ERROR);
	
	final static String FILE_ID_PARAMETER_NAME = "fileid";

	final static String FILE_ID_STATUS_SEPARATOR = "|";
	
	final static String UNKNOWN_RETURNED_VALUE_ERROR = "UNKNOWN_RETURNED_VALUE_ERROR";
	
	Set<String> getArchived(Set<String> fileIds) throws ValidatorException;
	Map<String, String> status(Set<String> fileIds) throws ValidatorException;
	boolean isAvailable();
	boolean hasError();
}
