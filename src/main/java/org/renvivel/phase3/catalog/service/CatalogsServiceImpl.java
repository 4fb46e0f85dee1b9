/*
 * Writes a catalog and its tree through three DAOs: first the catalog, then each of its columns,
 * then each column's associations. Saving links each child to its parents before it is stored;
 * updating walks the same tree without touching those links. Any DAOException is rethrown as a
 * ServiceException, and all three DAOs must be injected through the setters before use.
 */
package org.renvivel.phase3.catalog.service;

import org.renvivel.phase3.catalog.dao.AssociationDAO;
import org.renvivel.phase3.catalog.dao.CatalogColumnDAO;
import org.renvivel.phase3.catalog.dao.CatalogDAO;
import org.renvivel.phase3.catalog.domain.Association;
import org.renvivel.phase3.catalog.domain.Catalog;
import org.renvivel.phase3.catalog.domain.CatalogColumn;
import org.renvivel.phase3.dao.DAOException;
import org.renvivel.phase3.service.ServiceException;

public class CatalogsServiceImpl implements CatalogsService {
    /**
     * Injected through the setters below; it is null until set.
     */
    CatalogDAO catalogDAO;
    CatalogColumnDAO catalogColumnDAO;
    AssociationDAO associationDAO;
    
    public void saveCatalog(Catalog catalog) throws ServiceException {
        try {
            catalogDAO.save(catalog);
            for(CatalogColumn col: catalog.getColumns()) {
                // The catalog id is read after catalogDAO.save, so the catalog is saved before any
                // column that refers to it.
                col.setCatId(catalog.getId());
                catalogColumnDAO.save(col);
                for(Association assoc: col.getAssociations()) {
                    // An association is linked by catalog id plus column name, both copied from
                    // its parents.
                    assoc.setFromCatalogId(catalog.getId());
                    assoc.setFromColumnName(col.getName());
                    associationDAO.save(assoc);
                }
            }
        } catch (DAOException e) {
            throw new ServiceException(e);
        }
    }
    
    public void updateCatalog(Catalog catalog) throws ServiceException {
        try {
            catalogDAO.update(catalog);
            for(CatalogColumn col: catalog.getColumns()) {
                // Unlike saveCatalog, no ids are copied here, so columns and associations must
                // already carry their catalog and column keys.
                catalogColumnDAO.update(col);
                for(Association assoc: col.getAssociations()) {
                    associationDAO.update(assoc);
                }
            }
        } catch (DAOException e) {
            throw new ServiceException(e);
        }
    }
    
    public Catalog findCatalog(String name, int version) throws ServiceException {
        try {
            // The result is whatever the DAO returns for this name and version; only failures are
            // wrapped.
            return catalogDAO.find(name, version);
        } catch (DAOException e) {
            throw new ServiceException(e);
        }
    }

    public CatalogDAO getCatalogDAO() {
        return catalogDAO;
    }

    public void setCatalogDAO(CatalogDAO catalogDAO) {
        this.catalogDAO = catalogDAO;
    }

    public CatalogColumnDAO getCatalogColumnDAO() {
        return catalogColumnDAO;
    }

    public void setCatalogColumnDAO(CatalogColumnDAO catalogColumnDAO) {
        this.catalogColumnDAO = catalogColumnDAO;
    }

    public AssociationDAO getAssociationDAO() {
        return associationDAO;
    }

	public void setAssociationDAO(AssociationDAO associationDAO) {
        this.associationDAO = associationDAO;
    }
    
   
}
