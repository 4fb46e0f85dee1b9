package org.renvivel.phase3.domain;

import java.util.Date;

/**
 * A file of a release: its original name, its archive id (the NGAS file id, an "ADP." name) and
 * the date the archive processed it, null while unprocessed. Mapped to the table files. Files
 * are equal when their names are, since a name is unique within a release.
 */
public class File {

    private int fileId;

    private String name;

    private String archiveId;

    private Date processingDate;

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public Date getProcessingDate() {
        return processingDate;
    }

    public void setProcessingDate(Date processingDate) {
        this.processingDate = processingDate;
    }

    /**
     * Compares the names through the getter, so that a Hibernate proxy compares as its file.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof File)) {
            return false;
        }
        String otherName = ((File) obj).getName();
        return getName() == null ? otherName == null : getName().equals(otherName);
    }

    @Override
    public int hashCode() {
        return getName() == null ? 0 : getName().hashCode();
    }

    @Override
    public String toString() {
        return getName() + " (" + getArchiveId() + ", processed " + getProcessingDate() + ")";
    }
}
