/*
 * Declares what the programs app can do with releases, their datasets and files, and archive
 * records: lookups by id, by program, collection and tag, or for the previous batch release; saves
 * and updates; status and processing-date changes; archive name and timestamp generation; and
 * archive checks. Every method reports failure as ServiceException.
 */
package org.renvivel.phase3.service;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.renvivel.phase3.domain.BatchRelease;
import org.renvivel.phase3.domain.File;
import org.renvivel.phase3.domain.Release;
import org.renvivel.phase3.domain.ReleaseStatus;

/**
 * The main Service for Programs app.
 *
 */
public interface ProgramsService{
	/**
	 * The statuses, release type and internal flag go to the DAO query unchanged.
	 */
	List<Release> findReleases(List<ReleaseStatus> statuses, Class<?> typeRelease, boolean internal) throws ServiceException;
	void saveRelease(Release release) throws ServiceException;
	void updateRelease(Release release) throws ServiceException;
	/**
	 * Unlike updateRelease, ProgramsServiceImpl updates only the release, not its datasets.
	 */
	void updateReleaseOnly(Release release) throws ServiceException;
	void updateFile(File file) throws ServiceException;
	Release findRelease(int id) throws ServiceException;
	Release findRelease(String programName, String collectionName, int releaseTag) throws ServiceException;
	Release findRelease(String collectionName, int releaseTag) throws ServiceException;
	BatchRelease findPreviousRelease(BatchRelease rel) throws ServiceException;
	Release findFullRelease(int releaseId) throws ServiceException;
	Timestamp generateUniqueTimestamp() throws ServiceException;
	String generateArchiveFileName() throws ServiceException;
	void updateNGASInformation(Release release) throws ServiceException;
	boolean isValidArchiveId(String archiveId) throws ServiceException;
	/**
	 * ProgramsServiceImpl sends both the status the release object currently holds and the target
	 * status to the DAO.
	 */
	void updateReleaseStatus(Release release, ReleaseStatus to) throws ServiceException;
	List<String> findDuplicatedFilenames(int releaseId, Set<String> files) throws ServiceException;
	int updateProcessingDate(int releaseId, Date dateChecked) throws ServiceException;
	int numberOfFiles(int releaseId) throws ServiceException;
	boolean releaseContainsFile(int releaseId, String origfile) throws ServiceException;
}
