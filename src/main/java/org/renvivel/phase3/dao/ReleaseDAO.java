package org.renvivel.phase3.dao;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.renvivel.phase3.domain.BatchRelease;
import org.renvivel.phase3.domain.Release;
import org.renvivel.phase3.domain.ReleaseStatus;

/**
 * Interface designed for Data Access Objects concerning the <code>Release</code> entity.
 */
public interface ReleaseDAO {

    /**
     * Retrieves the releases that are associated with the specified <code>ReleaseStatus</code>
     *
     * @param statuses the status of the releases that must be retrieved
     * @return the releases associated with the given status
     * @throws org.renvivel.phase3.dao.DAOException in case of database access problems for example
     */
    public List<Release> find(List<ReleaseStatus> statuses, Class type, boolean internal) throws DAOException;

    /**
     * Persist the changes made to the release entity
     *
     * @param release the entity to persist
     */
    public void saveOrUpdate(Release release) throws DAOException;
    
    /**
     * Writes the whole release as given. Unlike updateStatus, it checks nothing about the status
     * currently stored.
     */
    public void update(Release release) throws DAOException;

     /**
      * Change the status of the specified release
      *
      * @param releaseId the <code>Release</code> identifier
      * @param oldStatus the expected current status of the <code>Release</code> (for security)
      * @param newStatus the required status for the Release
     */
    public void updateStatus(int releaseId, ReleaseStatus oldStatus, ReleaseStatus newStatus) throws DAOException;

    /**
     * Find the release with the given id
     *
     * @param releaseId the identifier of the release to find
     * @return the release with the given identifier
     */
    public Release find(int releaseId) throws DAOException;

    /**
     * Find a release given the program name and the collection name
     *
     * @param programName    the name of the program
     * @param collectionName the name of the collection of which the release is part of
     * @return the release if any, null otherwise
     * @throws org.renvivel.phase3.dao.DAOException
     *          exception
     */
    public Release find(String programName, String collectionName, int releaseTag) throws DAOException;

    /**
     * Find a release given the collection name and the release tag
     *
     * @param collectionName the name of the collection of which the release is part of
     * @return the release if any, null otherwise
     * @throws org.renvivel.phase3.dao.DAOException
     *          exception
     */
    public Release find(String collectionName, int releaseTag) throws DAOException;

    /**
     * Find the previous batch release
     *
     * @param r the actual release
     * @return the previous release if exist
     * @throws org.renvivel.phase3.dao.DAOException    if generic error
     */
    public BatchRelease findPrevious(BatchRelease r) throws DAOException;

    /**
     * Find full release with all the associated entities (collection, program, datasets and files)
     *
     * @param releaseId the identifier of the release to find
     * @return the release with the given identifier and with full fetch mode
     */
    public Release findFull(int releaseId) throws DAOException;
    
     /**
     * Remove from the specified release all the datasets that contain still-unprocessed files
     * and all the files in the datasets that are still unprocessed
     * @param release the release to empty
     */
    public void emptyRelease(Release release) throws DAOException;


    /**
     * Find the files in the specified release which share the name with some files in the given set
     *
     * @param releaseId the identifier of the <code>Release</code> containing the files to check
     * @param files the set of names of files to check
     * @return the list of the names of duplicated files
     */
    public List<String> findDuplicatedFilenames(int releaseId, Set<String> files) throws DAOException;

    /**
     * Update the processing date field for all the files that belong to the specified release
     *
     * @param releaseId the release id */
    public int updateProcessingDate(int releaseId, Date date) throws DAOException;

    /**
     * Count the number of files belonging to the specified release
     * @param releaseId the id of the release to count
     * @return the file number
     * @throws DAOException if DB problem
     */
    public int numberOfFiles(int releaseId) throws DAOException;

    /**
     * Check if the specified release contains the indicate file
     * @param releaseId the release identifier
     * @param origfile the name of the file to search
     * @return true if the release contains the file, false otherwise
     * @throws DAOException if DB problem
     */
    public boolean containsFiles(int releaseId, String origfile) throws DAOException;
}
