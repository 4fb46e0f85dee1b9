package org.renvivel.phase3.catalog.dao;

import org.renvivel.phase3.catalog.domain.CatalogColumn;
import org.renvivel.phase3.dao.DAOException;

/**
 * DAO interface for persisting {@link CatalogColumn} objects.
 */
public interface CatalogColumnDAO  {

    /**
     * Persists the given column.
     * 
     * @param column
     *            the column to save
     * @throws DAOException
     *             in case of errors.
     */
    void save(CatalogColumn column) throws DAOException;

    /**
     * Persists the updates to the given column.
     * 
     * @param column
     *            the column to update
     * @throws DAOException
     *             in case of errors.
     */
    void update(CatalogColumn column) throws DAOException;

}
