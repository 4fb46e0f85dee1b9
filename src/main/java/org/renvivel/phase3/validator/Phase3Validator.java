package org.renvivel.phase3.validator;

import java.io.PrintStream;

/**
 * THis is the supported interface for the general-purpose (case-independent)
 * API of this package. 
 *  
 *   
 */
public interface Phase3Validator {
	/**
	 * Perform the validation of all the files present in the directory
	 * 'releaseDirectory' with respect of their compliance to PH3 Specs.
	 * 
	 * The method throws an exception only if the validator was 
	 * totally unable to do its job; in all other cases it returns a Boolean
	 * indicating whether any anomaly has been found: a false value 
	 * means that at least one problem has been detected. 
	 * The human-friendly and detailed summary, reporting such problems
	 * and Validator statistics, can be produced subsequently via additional
	 * calls to the same interface. 
	 * 
	 * @param releaseDirectory the input directory containing all files to be validated
	 *                         (also if these are organized into sub-directories) 
	 * @return true if no anomaly is found
	 * @throws ValidatorException if any problem occurs during the validation.
	 * 
	 */
	boolean validate(String releaseDirectory)  throws ValidatorException;

	
	/**
	 * Perform the validation of all the files present in the directory
	 * 'releaseDirectory' with respect of their compliance to PH3 Specs.
	 * The behaviour is the same of the method without the configuration
	 * argument, apart from the config parameters are read from the file
	 * passed to this interface method.  
	 * Refer to that method description for some additional details.
	 * 
	 * @param confFilePath the path to the Validator configuration file
	 * @param releaseDirectory the input directory containing all files to be validated 
	 *                         (also if these are organized into sub-directories)
	 * 
	 * @return true if no anomaly is found
	 * @throws ValidatorException if any problem occurs during the validation.
	 */
	boolean validate(String confFilePath, String releaseDirectory)  throws ValidatorException;

	
	/**
	 * Perform a complete validation of the release, configured by the given arguments. 
	 * <br>
	 * 
	 * The method throws an exception only if the validator was 
	 * totally unable to do its job; in all other cases it returns a Boolean
	 * indicating whether any anomaly has been found: a false value 
	 * means that at least one problem has been detected. 
	 * The human-friendly and detailed summary, reporting such problems
	 * and Validator statistics, can be produced subsequently via additional
	 * calls to the same interface. 
     * 
	 * See {@link org.renvivel.phase3.validator.ValidatorConfigurationCli} for the
	 * complete list of the configuration parameters available.
	 * 
	 * @param args the (non-positional) input parameters of the configuration
	 * 
	 * @return true if no anomaly is found
	 * @throws ValidatorException if any problem occurs during the validation.
	 * 
	 */
	boolean validate(String[] args)  throws ValidatorException; 
	
	/**
	 * Produce the table listing all validation errors (and with which files etc.)
	 * 
	 * @see #verboseReport()
	 * @see #validationStatistics()
	 * @return the table of all errors found during the validation.
	 * @throws ValidatorException if the methd is called before the validation has been performed.
	 */
	String validationErrors() throws ValidatorException;

	
	/**
	 * Produce a short summary of the validation session.
	 * Reports results of the validation.
	 * 
	 * @see #verboseReport()
	 * @see #validationErrors()
	 * 
	 * @return a string with the validation summary.
	 * @throws ValidatorException if the methd is called before the validation has been performed.
	 */
	String validationStatistics() throws ValidatorException;

	
	/**
	 *  Reports info and summary for all the verifications that have been performed 
	 *  on files, headers, references etc. 
	 *   
	 * @see #validationErrors()
	 * @see #validationStatistics()
	 * 
	 * @return the string with a full (and verbose) report of the validation.
	 * @throws ValidatorException  if the method is called before the validation has been performed.
	 */
	String verboseReport() throws ValidatorException;

	/**
	 * Enable the progress bar for the run of the validation process, to output several 
	 * progress levels through the PrintStream provided as input.
	 * 
	 * @param out the output PrintStream.
	 * 
	 */
	void enableProgressBar(PrintStream out);
	
	/**
	 * Return the Setup object in use. 
	 */
	ValidatorSetup getSetup();
}
