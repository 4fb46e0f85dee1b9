/*
 * Contract for saving, updating, or saving-or-updating a Dataset, with every failure reported as
 * ServiceException.
 */
package org.renvivel.phase3.service;

import org.renvivel.phase3.domain.Dataset;

public interface DatasetsService{
	void saveOrUpdate(Dataset dataset) throws ServiceException;
	void update(Dataset dataset) throws ServiceException;
	void save(Dataset dataset) throws ServiceException;
}
