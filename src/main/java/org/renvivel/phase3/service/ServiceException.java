package org.renvivel.phase3.service;

/**
 * A failure of a service, told by its message or wrapping the DAOException that caused it.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
