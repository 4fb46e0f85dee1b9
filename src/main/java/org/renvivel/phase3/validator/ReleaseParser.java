package org.renvivel.phase3.validator;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parser of a release description.
 * 
 *   
 */

public interface ReleaseParser {

	/**
	 * Parse the information file.
	 * 
	 * @throws ParseException 
	 */
	void parse() throws ParseException;

	/**
	 * Map: File name -> Error string.
	 * 
	 * @return map with files with errors.
	 */
	Map<String, String> getFitsInErrorMap();

	/**
	 * Map: file name => category.
	 * 
	 * @return the map.
	 */
	Map<String, String> getCategoryMap();

	/**
	 * Map: file name => local path wrt absolute release path.
	 * 
	 * @return the relaive path.
	 */
	Map<String, String> getLocalFilesMap();
	
	/**
	 * Get the datasets, each as a set of file names.
	 * 
	 * @return the set of datasets.
	 */
	Set<Set<String>> getDatasets();

	/**
	 * Map: FitsFile => FitsFiles of its provenance
	 */
	Map<String, Set<String>> getProvenanceMap(); 

	/**
	 * Map: FitsFile => Set of FitsFiles of the same dataset
	 */
	Map<String, Set<String>> getDatasetMap(); 

	/**
	 * Return the dataset(s), if any, given the dataset ID. 
	 * 
	 * @param datasetId the dataset ID
	 * @return the dataset set
	 */
	Set<String> datasetOf(String datasetId);

	/**
	 * Returns the provenance set, given the file id.
	 * 
	 * @param fileId the file ID 
	 * @return the provenance
	 */
    Set<String> provenanceOf(String fileId);

	/**
	 * Return the category for a file. 
	 * 
	 * @param filename the file name
	 * @return the category
	 */
	String getCategory(String filename);

	/**
	 * Check whether the file is a remote one.
	 * 
	 * @param linkname the name of the link
	 * @return true if the file points to a remote dir
	 */
	boolean isRemoteFile(String linkname);

	/**
	 * returns a list with all remote file names.
	 * 
	 * @return the file names
	 */
	Set<String> getRemoteFiles();

	/**
	 * returns a list with all the files marked as removed.
	 * 
	 * @return the list of removed file names
	 */
	Set<String> getRemovedFiles();


	
	/**
	 * Return the index of the FITS extension whose keywords 
	 * are to be read and checked.
	 * 
	 * @param linkname the name of the link
	 * @return the index of the HDU
	 */
	int getIndexParsedHeader(final String linkname);
	
	/**
	 * Return the MD5 checksum of a file.
	 * 
	 * @param linkname the name of the link
	 * @return the MD5 checksum
	 */
	String getMd5Sum(final String linkname);

	/**
	 * Get all failed preconditions for a file.
	 * 
	 * @param linkname the name of the link
	 * 
	 * @return all the failed preconditions.
	 */
	List<FailedPrecondition> failedPreconditions(final String linkname);

    /**
     * Return the map of dataset-provenance location in the tarball (e.g. 'science/dataset/provenance').
     * 
     * @return the category location map for files listed in the manifest.
     */
    Map<String, String> getCategoryLocationMap();

}
