package org.renvivel.phase3.validator;

import java.io.File;

/**
 * One file of the table of contents: its name, its category, where it was found and how its
 * validation went.
 */
public class ValidatorFile {

    final String name;
    final String category;
    /** Where the file is: on disk, in the release structure, at the archive. */
    final String location;
    private final String error;
    ValidationStep validationStep;

    private ValidatorFile(String name, String category, String location, String error) {
        this.name = name;
        this.category = category;
        this.location = location;
        this.error = error;
    }

    /** A file on disk that the release structure does not name. */
    public static ValidatorFile fileOnlyOnDisk(File f) {
        return new ValidatorFile(f.getName(), null, "DISK ONLY",
                f.getName() + ": is on disk but not in the release structure.");
    }

    /** A file of the release structure found on disk. */
    public static ValidatorFile fileReleaseDisk(String category, File f) {
        return new ValidatorFile(f.getName(), category, "RELEASE", null);
    }

    /** A file of the release already at the archive (an update's original release). */
    public static ValidatorFile fileInOriginalReleaseStructure(String fileName, String category) {
        return new ValidatorFile(fileName, category, Consts.ARCHIVED, null);
    }

    /** A file that the release structure names and that is not on disk. */
    public static ValidatorFile fileOnlyInReleaseStructure(String fileName, String category) {
        return new ValidatorFile(fileName, category, "STRUCTURE ONLY",
                fileName + ": is in the release structure but not on disk.");
    }

    /** The message of a file only on disk or only in the structure, else null. */
    public String getError() {
        return error;
    }

    public void setValidationStep(ValidationStep vs) {
        this.validationStep = vs;
    }
}
