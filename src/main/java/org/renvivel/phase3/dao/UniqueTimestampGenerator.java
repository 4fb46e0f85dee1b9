package org.renvivel.phase3.dao;

import java.sql.Timestamp;

/**
 * Interface to be used to generate unique identifiers for the datasets 
 */
public interface UniqueTimestampGenerator {

    /**
     * Generate a unique timestamp
     * @return the generated timestamp
     * @throws DAOException is something goes wrong with the DB query 
     */
    public Timestamp generate() throws DAOException;

}
