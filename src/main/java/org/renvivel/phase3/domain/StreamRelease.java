package org.renvivel.phase3.domain;

/**
 * A release delivered in a stream of datasets, so a failed save removes only its unprocessed
 * datasets (ReleaseDAO.emptyRelease).
 */
public class StreamRelease extends Release {
}
