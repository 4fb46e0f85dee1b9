/*
 * Looks up one Catalog by joining its release, matched on tag, and that release's collection,
 * matched on name, then runs the query through the inherited Hibernate template. Any failure
 * reaches callers only as a DAOException.
 */
package org.renvivel.phase3.catalog.dao;

import java.util.List;

import org.renvivel.phase3.catalog.domain.Catalog;
import org.renvivel.phase3.dao.DAOException;
import org.renvivel.phase3.dao.HibernateDAO;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.DataAccessUtils;

/**
 * Hibernate implementation class of the {@link CatalogDAO} interface.
 *
 */
public class CatalogDAOHibernate extends HibernateDAO<Catalog> implements CatalogDAO {

    public Catalog find(String name, int version) throws DAOException{
        try {
            DetachedCriteria parentCriteria = DetachedCriteria.forClass(Catalog.class);
            
            DetachedCriteria releaseCriteria = parentCriteria.createCriteria("release", CriteriaSpecification.LEFT_JOIN).add( Restrictions.eq("tag", version));
            
            // The collection join hangs off the release sub-criteria, so "name" is resolved on the
            // collection; running parentCriteria applies both filters at once.
            releaseCriteria.createCriteria("collection", CriteriaSpecification.LEFT_JOIN).add( Restrictions.eq("name", name));

            List<Catalog> res = getHibernateTemplate().findByCriteria(parentCriteria);
            // Returns null when nothing matches; more than one distinct match raises a
            // DataAccessException, which is wrapped below.
            return DataAccessUtils.uniqueResult(res);
        } catch(DataAccessException e) {
            throw new DAOException(e);
        } catch(Exception e) {
            throw new DAOException(e);
        }
        
        
    }

}
