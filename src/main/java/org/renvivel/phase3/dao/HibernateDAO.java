package org.renvivel.phase3.dao;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Generic Hibernate DAO that can be used to retrieve, save, update and delete entities of different types.
 */
public abstract class HibernateDAO<Type> {

    /**
     * Must be injected before any method is used, because every operation delegates to this
     * template.
     */
    private HibernateTemplate hibernateTemplate;

    /**
     * To be used by the DAO that extends this one
     */
    protected static Logger stdlog_ = Logger.getLogger(HibernateDAO.class);

    /**
     * Store a new persistent entity OR save the changes for a persistent entity not newly created
     *
     * @param t the entity to be updated or saved
     */
    public void saveOrUpdate(Type t) throws DAOException {
        try {
            // Hibernate chooses insert or update by whether t already has an identifier. Spring's
            // DataAccessException is wrapped so callers handle only the checked DAOException.
            hibernateTemplate.saveOrUpdate(t);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Store or update a persistent entity
     *
     * @param entityName allows to specify the class of the entity (for example if there is the need to differentiate
     *                   between the not persistent dataset and the entity FitsDataset that extends the first)
     * @param t          the entity to update or save
     */
    public void saveOrUpdate(String entityName, Type t) throws DAOException {
        try {
            // entityName picks the mapping explicitly when one Java class is mapped under more
            // than one entity name.
            hibernateTemplate.saveOrUpdate(entityName, t);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Save a persistent entity
     *
     * @param t the entity to save
     */
    public void save(Type t) throws DAOException {
        try {
            // Hibernate assigns the identifier to t during save. The id returned by the template
            // is discarded, so read it from t afterwards.
            hibernateTemplate.save(t);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Save a persistent entity previously converted in a not persistent object
     *
     * @param entityName allows to specify the class of the entity (for example if there is the need to differentiate
     *                   between the not persistent dataset and the fitsDataset that extends it)
     */
    public void save(String entityName, Type t) throws DAOException {
        try {
            hibernateTemplate.save(entityName, t);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Delete a persistent entity
     *
     * @param t the entity that needs to be deleted
     */
    public void delete(Type t) throws DAOException {
        try {
            // t must be persistent or carry the identifier of an existing row.
            hibernateTemplate.delete(t);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Delete a persistent entity
     *
     * @param entityName allows to specify the class of the entity (for example if there is the need to differentiate
     *                   between the not persistent dataset and the fitsDataset that extends it)
     * @param t          the entity that needs to be deleted
     */
    public void delete(String entityName, Type t) throws DAOException {
        try {
            hibernateTemplate.delete(entityName, t);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Update the persistent instance with the identifier of the given instance
     *
     * @param entityName allows to specify the class of the entity (for example if there is the need to differentiate
     *                   between the not persistent dataset and the fitsDataset that extends it)
     * @param t          the entity containing updated state
     */
    public void update(String entityName, Type t) throws DAOException {
        try {
            hibernateTemplate.update(entityName, t);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Update the persistent instance with the identifier of the given instance
     *
     * @param t the entity containing updated state
     */
    public void update(Type t) throws DAOException {
        try {
            // Hibernate's update attaches t to the session. It fails if a different instance with
            // the same identifier is already attached.
            hibernateTemplate.update(t);
        } catch (DataAccessException e) {
            throw new DAOException(e);
        }
    }

    /**
     * Merge the state of the given instance into the persistent instance with the same identifier
     *
     * @param t the entity containing updated state
     */
    public void merge(Type t) throws DAOException {
        try {
            // The merged copy returned by the template is discarded, and t itself stays detached.
            hibernateTemplate.merge(t);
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

}
