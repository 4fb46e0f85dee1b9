/*
 * Declares catalog persistence operations: saving, updating, and finding a catalog by name and
 * version, each reporting failure as ServiceException.
 */
package org.renvivel.phase3.catalog.service;

import org.renvivel.phase3.catalog.domain.Catalog;
import org.renvivel.phase3.service.ServiceException;

public interface CatalogsService {
    public void saveCatalog(Catalog catalog) throws ServiceException;
    public void updateCatalog(Catalog catalog) throws ServiceException;
    public Catalog findCatalog(String name, int version) throws ServiceException;
}
