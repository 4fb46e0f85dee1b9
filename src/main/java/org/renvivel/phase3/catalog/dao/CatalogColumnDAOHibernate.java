package org.renvivel.phase3.catalog.dao;

import org.renvivel.phase3.catalog.domain.CatalogColumn;
import org.renvivel.phase3.dao.HibernateDAO;

/**
 * Hibernate implementation class of the {@link CatalogColumnDAO} interface
 *
 */
public class CatalogColumnDAOHibernate  extends HibernateDAO<CatalogColumn> implements CatalogColumnDAO {

}
