/*
 * Implements ProgramsService as a thin layer over injected collaborators. ReleaseDAO handles
 * release queries and writes, FileDAO files, NgasFileDAO archive records, UniqueTimestampGenerator
 * timestamps, and DatasetsService datasets. Most methods forward one call and rethrow a failure as
 * a ServiceException built only from the caught exception's message. saveRelease and updateRelease
 * write every dataset before the release, and only saveRelease undoes a failure, by calling
 * emptyRelease. Each collaborator must be set through its setter before the methods that use it
 * are called.
 */
package org.renvivel.phase3.service;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.renvivel.phase3.dao.DAOException;
import org.renvivel.phase3.dao.FileDAO;
import org.renvivel.phase3.dao.NgasFileDAO;
import org.renvivel.phase3.dao.ReleaseDAO;
import org.renvivel.phase3.dao.UniqueTimestampGenerator;
import org.renvivel.phase3.domain.BatchRelease;
import org.renvivel.phase3.domain.Dataset;
import org.renvivel.phase3.domain.File;
import org.renvivel.phase3.domain.Release;
import org.renvivel.phase3.domain.ReleaseStatus;
import org.renvivel.phase3.validator.Util;

public class ProgramsServiceImpl implements ProgramsService{

	/**
	 * None of these fields is checked for null, so an unset one fails at first use. Methods that
	 * catch Exception turn that into a ServiceException; the others let the NullPointerException
	 * through.
	 */
	ReleaseDAO releaseDAO;
	DatasetsService datasetsService;
	FileDAO fileDAO;
	UniqueTimestampGenerator uniqueTimestampGenerator;
	NgasFileDAO ngasFileDAO;
	
	public List<Release> findReleases(List<ReleaseStatus> statuses,
			Class<?> typeRelease, boolean internal) throws ServiceException{
		try{
			return releaseDAO.find(statuses, typeRelease, internal);
		}
		catch(DAOException e){
			// Only DAOException is caught here, so runtime exceptions from the DAO reach the
			// caller unwrapped.
			throw new ServiceException(e.getMessage());
		}
	}

	public void saveRelease(Release release) throws ServiceException{
		try{
			// Each dataset goes through DatasetsService.saveOrUpdate first; a failure on any of
			// them skips the release write and goes straight to the rollback below.
			for(Dataset d: release.getDatasets()){
				datasetsService.saveOrUpdate(d);
			}

			releaseDAO.saveOrUpdate(release);
		}
		catch(Exception e){
			// Any Exception lands here, whether from a dataset or from the release write.
			// emptyRelease is then called on the same release object before the error is rethrown.
			try {
				releaseDAO.emptyRelease(release);
			} catch (DAOException e1) {
				// If the rollback itself fails, this exception is thrown instead, and the original
				// failure's message is not included.
				throw new ServiceException("An unexpected error occurred while manually rolling back insert operation: please check db consistency. Caught exception ["+e1.getMessage()+"]");
			}
			// Reached only after emptyRelease returned normally; carries the message of the first
			// failure.
			throw new ServiceException(e.getMessage());
		}		
	}

	/**
	 * Same order as saveRelease, each dataset then the release, but through update calls and with
	 * no rollback step on failure.
	 */
	public void updateRelease(Release release) throws ServiceException{
		try{
			for(Dataset d: release.getDatasets()){
				datasetsService.update(d);
			}

			releaseDAO.update(release);
		}
		catch(Exception e){
			throw new ServiceException(e.getMessage());
		}	
	}

	/**
	 * Updates only the release through releaseDAO; its datasets are not passed to DatasetsService.
	 */
	public void updateReleaseOnly(Release release) throws ServiceException{
		try{
			releaseDAO.update(release);
		}
		catch(Exception e){
			throw new ServiceException(e.getMessage());
		}
	}
	
	public void updateFile(File file) throws ServiceException{
		try{
			fileDAO.update(file);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}catch(Exception e){
			throw new ServiceException(e.getMessage());
		}
	}

	public Release findRelease(int id) throws ServiceException{
		try{
			return releaseDAO.find(id);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}catch(Exception e){
			throw new ServiceException(e.getMessage());
		}	
	}

	public Release findFullRelease(int id) throws ServiceException{
		try{
			return releaseDAO.findFull(id);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}catch(Exception e){
			throw new ServiceException(e.getMessage());
		}	
	}

	public Release findRelease(String programName, String collectionName, int releaseTag) throws ServiceException{
		try{
			return releaseDAO.find(programName, collectionName, releaseTag);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}catch(Exception e){
			throw new ServiceException(e.getMessage());
		}		
	}

	public Release findRelease(String collectionName, int releaseTag) throws ServiceException{
		try{
			return releaseDAO.find(collectionName, releaseTag);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}catch(Exception e){
			throw new ServiceException(e.getMessage());
		}		
	}

	public BatchRelease findPreviousRelease(BatchRelease rel) throws ServiceException{
		try{
			return releaseDAO.findPrevious(rel);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}catch(Exception e){
			throw new ServiceException(e.getMessage());
		}		
	}

	public Timestamp generateUniqueTimestamp() throws ServiceException{
		try{
			return uniqueTimestampGenerator.generate();
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}catch(Exception e){
			throw new ServiceException(e.getMessage());
		}	
	}

	public String generateArchiveFileName() throws ServiceException{
		// A new formatter is built on each call, and it formats in the JVM's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		// The result is ADP. followed by year-month-day, a literal T, then
		// hours:minutes:seconds.milliseconds of the generated timestamp. A failure in
		// generateUniqueTimestamp propagates as its ServiceException.
		return "ADP."+sdf.format(generateUniqueTimestamp());
	}

	/*
	 *  Only FITS-compressed files get their compression updated; files that are
	 *  NOT compressed are left untouched.
	 * 
	 */
	public void updateNGASInformation(Release release) throws ServiceException{
		List<File> files = release.getAllFiles();

		for(File f: files){
			if(Util.isFitsCompressedFile(f.getName())){
				try {
					// Uses the getter rather than the field, which returns the same object. The
					// first DAOException ends the loop, so files after the failing one are not
					// updated.
					getNgasFileDAO().updateCompression(f.getArchiveId(), "fitscompress");
				} catch (DAOException e) {
					throw new ServiceException(e.getMessage());
				}
			}
		}
	}

	public ReleaseDAO getReleaseDAO() {
		return releaseDAO;
	}

	public void setReleaseDAO(ReleaseDAO releaseDAO){
		this.releaseDAO = releaseDAO;
	}

	public UniqueTimestampGenerator getUniqueTimestampGenerator() {
		return uniqueTimestampGenerator;
	}

	public void setUniqueTimestampGenerator(
			UniqueTimestampGenerator uniqueTimestampGenerator) {
		this.uniqueTimestampGenerator = uniqueTimestampGenerator;
	}

	public NgasFileDAO getNgasFileDAO() {
		return ngasFileDAO;
	}

	public void setNgasFileDAO(NgasFileDAO ngasFileDAO) {
		this.ngasFileDAO = ngasFileDAO;
	}

	public FileDAO getFileDAO() {
		return fileDAO;
	}

	public void setFileDAO(FileDAO fileDAO) {
		this.fileDAO = fileDAO;
	}

	public boolean isValidArchiveId(String archiveId)
	throws ServiceException{
		try{
			// Catches every Exception, so runtime failures from the DAO also arrive as
			// ServiceException.
			return ngasFileDAO.isArchived(archiveId);
		}
		catch(Exception e){
			throw new ServiceException(e.getMessage());
		}			
	}

	public DatasetsService getDatasetsService() {
		return datasetsService;
	}

	public void setDatasetsService(DatasetsService datasetsService) {
		this.datasetsService = datasetsService;
	}

	/**
	 * This method will run the query directly
	 * and update in the database the status of the release.
	 * 
	 */
	public void updateReleaseStatus(Release release, ReleaseStatus to) throws ServiceException {
		try{
			// Passes both the status held by the release object and the target status; this method
			// does not change the status stored in the release object.
			releaseDAO.updateStatus(release.getReleaseId(), release.getStatus(), to);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}		
	}

	public List<String> findDuplicatedFilenames(int releaseId, Set<String> files) throws ServiceException {
		try{
			return releaseDAO.findDuplicatedFilenames(releaseId, files);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}	
	}

	public int updateProcessingDate(int releaseId, Date dateChecked) throws ServiceException {
		try{
			return releaseDAO.updateProcessingDate(releaseId, dateChecked);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}	
	}

	public int numberOfFiles(int releaseId) throws ServiceException {
		try{
			return releaseDAO.numberOfFiles(releaseId);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}			
	}

	public boolean releaseContainsFile(int releaseId, String origfile) throws ServiceException {
		try{
			return releaseDAO.containsFiles(releaseId, origfile);
		}catch(DAOException e){
			throw new ServiceException(e.getMessage());
		}
	}
}
