package org.renvivel.phase3.catalog.dao;

import org.renvivel.phase3.catalog.domain.Catalog;
import org.renvivel.phase3.dao.DAOException;

/**
 * DAO interface for persisting Catalog objects and looking one up by collection name and release
 * tag. The parameters named roleBO are catalogs.
 */
public interface CatalogDAO {

    /**
     * Persists the given catalog.
     * 
     * @param roleBO
     *            the catalog to save
     * @throws DAOException
     *             in case of errors.
     */
    void save(Catalog roleBO) throws DAOException;

    /**
     * Persists the updates to the given catalog.
     * 
     * @param roleBO
     *            the catalog to update
     * @throws DAOException
     *             in case of errors.
     */
    void update(Catalog roleBO) throws DAOException;
    
    /**
     * Find a catalog given its collection name and release tag.
     * 
     * @param name
     *            the collection name
     * @param tag
     *            the release tag
     * @throws DAOException
     *             in case of errors.
     */
    Catalog find(String name, int tag) throws DAOException;

}
