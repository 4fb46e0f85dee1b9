package org.renvivel.phase3.domain;

import java.util.Arrays;
import java.util.List;

/**
 * Constants shared by the domain and the validator.
 */
public class Constants {

    /**
     * The release-description files of a new release: information files, not data products, so
     * they are not validated (Consts.CREATE_INFO_FILES is this same list). Fixed size.
     */
    public static final List<String> releaseDescriptionfiles = Arrays.asList(
            "release-description.tar",
            "release-description.pdf");

    /**
     * The longest file name the archive accepts.
     */
    public static final int MAX_FILENAME_LENGTH = 64;
}
