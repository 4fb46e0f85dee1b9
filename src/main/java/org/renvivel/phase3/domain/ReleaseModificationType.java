package org.renvivel.phase3.domain;

/**
 * How a release changes the archive, as the validator's modification type option says: a new
 * release (create) or an update of a release already at the archive (update). Stored by name
 * (ReleaseModificationTypeUserType).
 */
public enum ReleaseModificationType {
    CREATE,
    UPDATE
}
