package org.renvivel.phase3.catalog.dao;

import org.renvivel.phase3.catalog.domain.Association;
import org.renvivel.phase3.dao.DAOException;

/**
 * DAO interface for persisting {@link Association} objects.
 */
public interface AssociationDAO  {

    /**
     * Persists the given association.
     * 
     * @param assoc
     *            the association to save
     * @throws DAOException
     *             in case of errors.
     */
    void save(Association assoc) throws DAOException;

    /**
     * Persists the updates to the given association.
     * 
     * @param assoc
     *            the association to update
     * @throws DAOException
     *             in case of errors.
     */
    void update(Association assoc) throws DAOException;

}
