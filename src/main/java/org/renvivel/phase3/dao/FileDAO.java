package org.renvivel.phase3.dao;

import org.renvivel.phase3.domain.File;

/**
 * DAO interface for  the <code>File</code> entity
 */
public interface FileDAO {
    /**
     * FileDAOHibernate satisfies this with the update inherited from HibernateDAO.
     */
    public void update(File file) throws DAOException;

}
