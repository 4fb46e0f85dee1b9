package org.renvivel.phase3.domain;

/**
 * A row of the archive's file table (NGAS): a file id and the compression of the stored file.
 * The property names are the column names, as NgasFileDAOHibernate's HQL uses them. Mapped to the
 * table ngas_files.
 */
public class NgasFile {

    private String file_id;

    private String compression;

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }
}
