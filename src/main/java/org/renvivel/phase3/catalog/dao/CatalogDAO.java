package org.renvivel.phase3.catalog.dao;

import org.renvivel.phase3.catalog.domain.Catalog;
import org.renvivel.phase3.dao.DAOException;

/**
 * DAO interface for persisting Catalog objects and looking one up by collection name and release
 * tag.
 */
public interface CatalogDAO {

    /**
     * Persists the given catalog.
     * 
     * @param catalog
     *            the catalog to save
     * @throws DAOException
     *             in case of errors.
     */
    void save(Catalog catalog) throws DAOException;

    /**
     * Persists the updates to the given catalog.
     * 
     * @param catalog
     *            the catalog to update
     * @throws DAOException
     *             in case of errors.
     */
    void update(Catalog catalog) throws DAOException;
    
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
