/*
 * Gets save, update and saveOrUpdate for DatasetDAO from the generic HibernateDAO.
 */
package org.renvivel.phase3.dao;

import org.renvivel.phase3.domain.Dataset;

public class DatasetDAOHibernate extends HibernateDAO<Dataset> implements DatasetDAO {
}
