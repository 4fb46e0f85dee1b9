package org.renvivel.phase3.catalog.dao;

import org.renvivel.phase3.catalog.domain.Association;
import org.renvivel.phase3.dao.HibernateDAO;

/**
 * Hibernate implementation class of the {@link AssociationDAO} interface
 *
 */
public class AssociationDAOHibernate  extends HibernateDAO<Association> implements AssociationDAO {

}
