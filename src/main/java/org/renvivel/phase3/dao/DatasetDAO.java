package org.renvivel.phase3.dao;

import org.renvivel.phase3.domain.Dataset;

/**
 * DAO interface for the Dataset entity
 */
public interface DatasetDAO {

    /**
     * Update or save a dataset and its associations
     *
     * @param ds the dataset to be updated or saved
     * @throws DAOException
     */
    public void saveOrUpdate(Dataset ds) throws DAOException;
    /**
     * Unlike saveOrUpdate, update expects an already persistent dataset and save expects a new
     * one.
     */
    public void update(Dataset ds) throws DAOException;
    public void save(Dataset ds) throws DAOException;
}
