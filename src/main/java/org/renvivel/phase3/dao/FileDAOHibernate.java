package org.renvivel.phase3.dao;

import org.renvivel.phase3.domain.File;

/**
 * Hibernate implementation for the FileDAO
 */
public class FileDAOHibernate extends HibernateDAO<File> implements FileDAO {


}
