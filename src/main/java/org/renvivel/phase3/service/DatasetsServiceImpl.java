/*
 * Implements DatasetsService by forwarding each call to the injected DatasetDAO and rethrowing any
 * DAOException as a new ServiceException built from it.
 */
package org.renvivel.phase3.service;

import org.renvivel.phase3.dao.DAOException;
import org.renvivel.phase3.dao.DatasetDAO;
import org.renvivel.phase3.domain.Dataset;

public class DatasetsServiceImpl implements DatasetsService{

	/**
	 * Set through setDatasetDAO; until then every method fails with a NullPointerException, which
	 * is not wrapped in ServiceException.
	 */
	DatasetDAO datasetDAO;
	
	public void update(Dataset dataset) throws ServiceException{
		try{
			datasetDAO.update(dataset);
		}catch(DAOException e){
			throw new ServiceException(e);
		}
		
	}

	public void saveOrUpdate(Dataset dataset) throws ServiceException{
		try {
			datasetDAO.saveOrUpdate(dataset);
		} catch (DAOException e) {
			throw new ServiceException(e);
		}
		
	}

	public void save(Dataset dataset) throws ServiceException{
		try{
			datasetDAO.save(dataset);
		}catch(DAOException e){
			throw new ServiceException(e);
		}
	}

	public DatasetDAO getDatasetDAO() {
		return datasetDAO;
	}

	public void setDatasetDAO(DatasetDAO datasetDAO) {
		this.datasetDAO = datasetDAO;
	}	

}
