package org.renvivel.phase3.domain;

/**
 * A data collection of a program, released in successive releases numbered by their tag. Mapped
 * to the table collections; the program is always loaded with it.
 */
public class Collection {

    private int collectionId;

    private String name;

    private Program program;

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }
}
