package org.renvivel.phase3.domain;

import java.util.HashSet;
import java.util.Set;

/**
 * A dataset of a release: its files, the main file among them. Saving a dataset saves its new
 * files too. Mapped to the table datasets, its files through datasets_files. Datasets are equal
 * when their main files are.
 */
public class Dataset {

    private int datasetId;

    private File mainFile;

    /**
     * All the files of the dataset, the main file included.
     */
    private Set<File> files = new HashSet<File>();

    public int getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(int datasetId) {
        this.datasetId = datasetId;
    }

    public File getMainFile() {
        return mainFile;
    }

    public void setMainFile(File mainFile) {
        this.mainFile = mainFile;
    }

    public Set<File> getFiles() {
        return files;
    }

    public void setFiles(Set<File> files) {
        this.files = files;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Dataset)) {
            return false;
        }
        File otherMain = ((Dataset) obj).getMainFile();
        return getMainFile() == null ? otherMain == null : getMainFile().equals(otherMain);
    }

    @Override
    public int hashCode() {
        return getMainFile() == null ? 0 : getMainFile().hashCode();
    }
}
