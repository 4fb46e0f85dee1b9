package org.renvivel.phase3.dao;

/**
 * A failure of the data access layer: a database error, wrapped as its cause, or a refused
 * operation, told by its message.
 */
public class DAOException extends Exception {

    public DAOException(String message) {
        super(message);
    }

    public DAOException(Throwable cause) {
        super(cause);
    }
}
