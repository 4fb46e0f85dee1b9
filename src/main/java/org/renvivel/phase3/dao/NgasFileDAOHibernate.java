/*
 * Reads and changes NgasFile records matched by file id through an injected HibernateTemplate,
 * which must be set before either method runs. Data access failures are rethrown as DAOException.
 */
package org.renvivel.phase3.dao;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Hibernate implementation for the NgasFileDAO
 */
public class NgasFileDAOHibernate implements NgasFileDAO {

    private HibernateTemplate hibernateTemplate;


    public void updateCompression(String fileId, String compression) throws DAOException {
        try {
            // The positional parameters bind compression first and file id second, in placeholder
            // order; every row with that file id is changed.
            getHibernateTemplate().bulkUpdate("update NgasFile set compression = ? " +
                    "where file_id = ?", new Object[]{compression, fileId});
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }

    }

    public HibernateTemplate getHibernateTemplate() {
        return hibernateTemplate;
    }

    public void setHibernateTemplate(HibernateTemplate hibernateTemplate) {
        this.hibernateTemplate = hibernateTemplate;
    }

    public boolean isArchived(String id) throws DAOException {
        try {
            // A file counts as archived when at least one NgasFile row matches the given id.
            return getHibernateTemplate().find("from NgasFile where file_id = ?", id).size() > 0;
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

}
