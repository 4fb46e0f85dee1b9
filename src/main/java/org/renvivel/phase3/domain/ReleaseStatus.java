package org.renvivel.phase3.domain;

/**
 * The workflow states of a release, stored by name (ReleaseStatusUserType). A release starts as
 * NEW, and ReleaseDAO.updateStatus moves it from one state to the next.
 */
public enum ReleaseStatus {
    NEW,
    VALIDATED,
    INGESTED,
    PUBLISHED,
    FAILED
}
