package org.renvivel.phase3.dao;

/**
 * DAO interface for  the <code>NgasFile</code> entity
 */
public interface NgasFileDAO {

    public void updateCompression(String fileId,String compression) throws DAOException ;

    /**
     * True when at least one NgasFile row has the given file id.
     */
    public boolean isArchived(String id) throws DAOException;

}
