package org.renvivel.phase3.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A release of a collection: its datasets, its tag (the release number within the collection),
 * its workflow status and its modification type. Mapped to the table releases, one row for both
 * kinds (BatchRelease, StreamRelease); the collection and its program are always loaded with it,
 * the datasets only when read within a session or fetched by the query.
 */
public abstract class Release {

    private int releaseId;

    private ReleaseStatus status;

    private int tag;

    private Collection collection;

    private Set<Dataset> datasets = new HashSet<Dataset>();

    private ReleaseModificationType modificationType;

    public int getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(int releaseId) {
        this.releaseId = releaseId;
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public Set<Dataset> getDatasets() {
        return datasets;
    }

    public void setDatasets(Set<Dataset> datasets) {
        this.datasets = datasets;
    }

    public ReleaseModificationType getModificationType() {
        return modificationType;
    }

    public void setModificationType(ReleaseModificationType modificationType) {
        this.modificationType = modificationType;
    }

    /**
     * The files of all the datasets, dataset after dataset; a file in two datasets is listed
     * twice.
     */
    public List<File> getAllFiles() {
        List<File> files = new ArrayList<File>();
        for (Dataset d : datasets) {
            files.addAll(d.getFiles());
        }
        return files;
    }

    /**
     * Leaves out the datasets, which may not be loaded.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + releaseId + " of collection "
                + (collection == null ? null : collection.getName()) + ", tag " + tag + ", status "
                + status + ", modification type " + modificationType;
    }
}
