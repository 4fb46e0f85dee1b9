package org.renvivel.phase3.domain;

/**
 * An observing program, owner of collections. Internal programs are the archive's own; releases
 * are looked up by that flag (ReleaseDAO.find by statuses). Mapped to the table programs.
 */
public class Program {

    private int programId;

    private String name;

    private boolean internal;

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
