package org.renvivel.phase3.dao;

import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * Hibernate based implementation for the <code>UniqueTimestampGenerator</code>
 */
public class UniqueTimestampGeneratorHibernate implements UniqueTimestampGenerator {

    static final Logger logger = Logger.getLogger(UniqueTimestampGeneratorHibernate.class);

    private HibernateTemplate hibernateTemplate;

    /**
     * Generate a unique timestamp using the named query "getUniqueTimestamp".
     *
     * @return the guaranteed unique timestamp
     * @throws DAOException if Hibernate throws exception as, for example, DB problems
     */
    public Timestamp generate() throws DAOException {
        // Uniqueness comes from the named query getUniqueTimestamp, which is evaluated by the
        // database on a freshly opened session.
        final Session session = getHibernateTemplate().getSessionFactory().openSession();
        try {
            final Query query = session.getNamedQuery("getUniqueTimestamp");
            query.setCacheable(false);
            // The query's prefix parameter is always the fixed value "ADP".
            query.setParameter("prefix","ADP");
            // uniqueResult throws when the query yields more than one row.
            final Timestamp result = (Timestamp) query.uniqueResult();
            // A null result makes this call throw NullPointerException.
            logger.trace("Generated timestamp: " + result.toString());
            return result;
        } finally {
            session.close();
        }
    }

    public HibernateTemplate getHibernateTemplate() {
        return hibernateTemplate;
    }

    public void setHibernateTemplate(HibernateTemplate hibernateTemplate) {
        this.hibernateTemplate = hibernateTemplate;
    }
}
