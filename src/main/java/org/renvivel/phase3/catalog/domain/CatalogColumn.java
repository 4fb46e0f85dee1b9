package org.renvivel.phase3.catalog.domain;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The metadata for a catalog column.
 *
 */
public class CatalogColumn implements Serializable {

    /**
     * Fixed so that serialized columns can still be read after changes that keep the field layout
     * compatible.
     */
    private static final long serialVersionUID = -8202972129042685681L;

    /**
     * Map FITS data types to database types.
     * @param fitsType the FITS data type
     * @return the database type, or null if the FITS type is not known
     */
    public static String fitsType2DbType(String fitsType) 
    {
        // Stays null for any code not listed below, so callers must handle a null result.
        String dbType = null;

        // A null argument throws NullPointerException here. Surrounding blanks are accepted, so "
        // J " maps like "J".
        fitsType = fitsType.trim();

        // Codes are compared exactly and case-sensitively. Only the character type accepts a
        // leading repeat count. "2J" and "3E" match nothing and give null.
        if (fitsType.equals("L")) 
        {
            dbType = "tinyint";
        } 
        else if (fitsType.equals("X")) 
        {
            dbType = "char";
        } 
        else if  (fitsType.matches("([0-9]*)A"))
        {
            // The repeat count is not part of the type: "20A" and a bare "A" both give "char",
            // and the width is the column's targetLength.
            dbType = "char";
        }
        else if (fitsType.equals("B")) 
        {
            // "B" and "I" both map to smallint.
            dbType = "smallint";
        } 
        else if (fitsType.equals("I")) 
        {
            dbType = "smallint";
        } 
        else if (fitsType.equals("J")) 
        {
            dbType = "int";
        } 
        else if (fitsType.equals("K")) 
        {
            dbType = "bigint";
        }
        else if (fitsType.equals("E")) 
        {
            // "E" and "D" both map to numeric. The precision and scale live in the column's
            // targetPrecision and targetScale, not in this result.
            dbType = "numeric";
        } 
        else if (fitsType.equals("D")) 
        {
            dbType = "numeric";
        } 

        return dbType;
    }

    /**
     * Width in characters needed to print a value of this column. targetDataType must not be null.
     * dataType must not be null whenever targetDataType is neither "numeric" nor "char". Otherwise
     * a NullPointerException is thrown.
     */
    public int getMaxWidth() 
    {
        String iqType = getTargetDataType();
        String dataType = getDataType();

        if (iqType.equals("numeric")) 
        {
            // Adds 2 characters for the sign and decimal point. For example, precision 10 and
            // scale 4 give 16. A null scale or precision throws on unboxing.
            return getTargetScale()+getTargetPrecision()+2;
        } 
        else if(iqType.equals("char"))
        {
            // Only the exact string "char" takes this branch. A null targetLength throws on
            // unboxing.
            return getTargetLength();
        }
        else
        {
            // Here dataType is compared exactly, without the trimming that fitsType2DbType
            // applies.
            if (dataType.equals("K")) 
            {
                // The width of the longest signed value, counting the minus sign. For long this is
                // 20 characters ("-9223372036854775808").
                return Math.max(Long.toString(Long.MIN_VALUE).length(), Long.toString(Long.MAX_VALUE).length());
            } 
            else if (dataType.equals("J")) 
            {
                // 11 characters, from "-2147483648".
                return Math.max(Integer.toString(Integer.MIN_VALUE).length(), Integer.toString(Integer.MAX_VALUE).length());
            } 
            else if (dataType.equals("I")) 
            {
                // 6 characters, from "-32768".
                return Math.max(Short.toString(Short.MIN_VALUE).length(), Short.toString(Short.MAX_VALUE).length());
            } 
            else if (dataType.equals("B")) 
            {
                // "B" is sized with the short range, matching its smallint mapping: 6 characters.
                return Math.max(Short.toString(Short.MIN_VALUE).length(), Short.toString(Short.MAX_VALUE).length());
            } 
            else if (dataType.equals("L")) 
            {
                // "L" is also sized with the short range: 6 characters.
                return Math.max(Short.toString(Short.MIN_VALUE).length(), Short.toString(Short.MAX_VALUE).length());
            } 
        }
        // Fallback for every other combination, such as "X", or "E" and "D" whose target type is
        // not "numeric".
        return 40;
    }

    /* Equality is based just on the surrogate key and name. */    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses only catId and name, matching equals. Other fields can change while the column is
        // in a hash set without losing it. Renaming the column or assigning catId does lose it.
        final int prime = 31;
        int result = 1;
        result = prime * result + catId;
        result = prime * result + ((name == null) ? 0 : name.hashCode()); 
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     * 
     * Columns are equal if they have the same catId (surrogate key from database)
     * and if they have the same name.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CatalogColumn other = (CatalogColumn) obj;
        // catId is a primitive and defaults to 0. Two columns not yet saved with the same name are
        // therefore equal, and a HashSet keeps only one of them.
        if (catId != other.catId)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Column "+name);
        builder.append(", \ncatId=");
        builder.append(catId);
        builder.append(", \ndataSize=");
        builder.append(dataSize);
        builder.append(", \ndataType=");
        builder.append(dataType);
        builder.append(", \nderivedColumn=");
        builder.append(derivedColumn);
        builder.append(", \ndescription=");
        builder.append(description);
        builder.append(", \ndisplayFormat=");
        builder.append(displayFormat);
        builder.append(", \nidentifierColumn=");
        builder.append(identifierColumn);
        builder.append(", \nindexedColumn=");
        builder.append(indexedColumn);
        builder.append(", \nmaximumDataRange=");
        builder.append(maximumDataRange);
        builder.append(", \nminimumDataRange=");
        builder.append(minimumDataRange);
        builder.append(", \nname=");
        builder.append(name);
        builder.append(", \nphysicalUnit=");
        builder.append(physicalUnit);
        builder.append(", \nposition=");
        builder.append(position);
        builder.append(", \nprincipalColumn=");
        builder.append(principalColumn);
        builder.append(", \ntargetDataType=");
        builder.append(targetDataType);
        builder.append(", \ntargetLength=");
        builder.append(targetLength);
        builder.append(", \ntargetPrecision=");
        builder.append(targetPrecision);
        builder.append(", \ntargetScale=");
        builder.append(targetScale);
        builder.append(", \nuType=");
        builder.append(uType);
        builder.append(", \nunifiedContentDescriptor=");
        // The trailing newline is part of the output.
        builder.append(unifiedContentDescriptor+"\n");
        return builder.toString();
    }

    /**
     * @uml.property  name="targetDataType"
     */
    public String getTargetDataType() {
        return this.targetDataType;
    }

    /**
     * @param targetDataType  the targetDataType to set
     * @uml.property  name="targetDataType"
     */
    public void setTargetDataType(String targetDataType) {
        this.targetDataType = targetDataType;
    }

    /**
     * @uml.property  name="targetLength"
     */
    public Integer getTargetLength() {
        return this.targetLength;
    }

    /**
     * @param targetLength  the targetLength to set
     * @uml.property  name="targetLength"
     */
    public void setTargetLength(Integer targetLength) {
        this.targetLength = targetLength;
    }

    /**
     * @return Returns the targetScale.
     * 
     * @uml.property name="targetScale"
     */
    public Integer getTargetScale() {
        return this.targetScale;
    }

    /**
     * @param targetScale  the targetScale to set
     */
    public void setTargetScale(Integer targetScale) {
        this.targetScale = targetScale;
    }

    /**
     * @return Returns the targetPrecision.
     * 
     * @uml.property name="targetPrecision"
     */
    public Integer getTargetPrecision() {
        return this.targetPrecision;
    }

    /**
     * @param targetPrecision  the targetPrecision to set
     * 
     * @uml.property name="targetPrecision"
     */
    public void setTargetPrecision(Integer targetPrecision) {
        this.targetPrecision = targetPrecision;
    }
    
    /**
     * @uml.property  name="dataType"
     */
    public String getDataType() {
        return this.dataType;
    }

    /**
     * @param dataType  the dataType to set
     * @uml.property  name="dataType"
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * @param position  the position to set
     * @uml.property  name="position"
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * @param description  the description to set
     * @uml.property  name="description"
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param dataSize  the dataSize to set
     * @uml.property  name="dataSize"
     */
    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    /**
     * @param displayFormat  the displayFormat to set
     * @uml.property  name="displayFormat"
     */
    public void setDisplayFormat(String displayFormat) {
        this.displayFormat = displayFormat;
    }

    /**
     * @param physicalUnit  the physicalUnit to set
     * @uml.property  name="physicalUnit"
     */
    public void setPhysicalUnit(String physicalUnit) {
        this.physicalUnit = physicalUnit;
    }

    /**
     * @param unifiedContentDescriptor  the unifiedContentDescriptor to set
     * @uml.property  name="unifiedContentDescriptor"
     */
    public void setUnifiedContentDescriptor(String unifiedContentDescriptor) {
        this.unifiedContentDescriptor = unifiedContentDescriptor;
    }

    /**
     * @param minimumDataRange  the minimumDataRange to set
     * @uml.property  name="minimumDataRange"
     */
    public void setMinimumDataRange(Float minimumDataRange) {
        this.minimumDataRange = minimumDataRange;
    }

    /**
     * @param maximumDataRange  the maximumDataRange to set
     * @uml.property  name="maximumDataRange"
     */
    public void setMaximumDataRange(Float maximumDataRange) {
        this.maximumDataRange = maximumDataRange;
    }

    /**
     * @param identifierColumn  the identifierColumn to set
     * @uml.property  name="identifierColumn"
     */
    public void setIdentifierColumn(Boolean identifierColumn) {
        this.identifierColumn = identifierColumn;
    }

    /**
     * @param indexedColumn  the indexedColumn to set
     * @uml.property  name="indexedColumn"
     */
    public void setIndexedColumn(Boolean indexedColumn) {
        this.indexedColumn = indexedColumn;
    }

    /**
     * @param principalColumn  the principalColumn to set
     * @uml.property  name="principalColumn"
     */
    public void setPrincipalColumn(Boolean principalColumn) {
        this.principalColumn = principalColumn;
    }

    /**
     * @param derivedColumn  the derivedColumn to set
     * @uml.property  name="derivedColumn"
     */
    public void setDerivedColumn(Boolean derivedColumn) {
        this.derivedColumn = derivedColumn;
    }

    /**
     * @return  the position
     * @uml.property  name="position"
     */
    public int getPosition() {
        return this.position;
    }

    /**
     * @return  the description
     * @uml.property  name="description"
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @return  the dataSize
     * @uml.property  name="dataSize"
     */
    public int getDataSize() {
        return this.dataSize;
    }

    /**
     * @return  the displayFormat
     * @uml.property  name="displayFormat"
     */
    public String getDisplayFormat() {
        return this.displayFormat;
    }

    /**
     * @return  the physicalUnit
     * @uml.property  name="physicalUnit"
     */
    public String getPhysicalUnit() {
        return this.physicalUnit;
    }

    /**
     * @return  the unifiedContentDescriptor
     * @uml.property  name="unifiedContentDescriptor"
     */
    public String getUnifiedContentDescriptor() {
        return this.unifiedContentDescriptor;
    }

    /**
     * @return  the minimumDataRange
     * @uml.property  name="minimumDataRange"
     */
    public Float getMinimumDataRange() {
        return this.minimumDataRange;
    }

    /**
     * @return  the maximumDataRange
     * @uml.property  name="maximumDataRange"
     */
    public Float getMaximumDataRange() {
        return this.maximumDataRange;
    }

    /**
     * @return  the identifierColumn
     * @uml.property  name="identifierColumn"
     */
    public Boolean isIdentifierColumn() {
        // This and the other Boolean flags are null until set. Unboxing them in a condition throws
        // NullPointerException.
        return this.identifierColumn;
    }

    /**
     * @return  the indexedColumn
     * @uml.property  name="indexedColumn"
     */
    public Boolean isIndexedColumn() {
        return this.indexedColumn;
    }

    /**
     * @return  the principalColumn
     * @uml.property  name="principalColumn"
     */
    public Boolean isPrincipalColumn() {
        return this.principalColumn;
    }

    /**
     * @return  the derivedColumn
     * @uml.property  name="derivedColumn"
     */
    public Boolean isDerivedColumn() {
        return this.derivedColumn;
    }

    /**
     * @return Returns the uType.
     * @uml.property name="uType"
     */
    public String getuType() {
        return this.uType;
    }

    /**
     * @param uType  the uType to set
     * @uml.property  name="uType"
     */
    public void setuType(String uType) {
        this.uType = uType;
    }

    /**
     * @return Returns the catId.
     * 
     * @uml.property name="catId"
     */
    public int getCatId() {
        return this.catId;
    }

    /**
     * @param catId  the catId to set
     * @uml.property  name="catId"
     */
    public void setCatId(int catId) {
        this.catId = catId;
    }

    /**
     * @return Returns the name.
     * @uml.property name="name"
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name  the name to set
     * @uml.property  name="name"
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Returns the associations.
     * @uml.property name="associations"
     * @uml.associationEnd multiplicity="(0 -1)" aggregation="composite" inverse="column:org.renvivel.phase3.catalog.domain.Association"
     */
    public Set<Association> getAssociations() {
        // Returns the live set. Associations hash on all their fields, so set an association's
        // fields before adding it here.
        return this.associations;
    }

    /**
     * @param associations  the associations to set
     * @uml.property  name="associations"
     */
    public void setAssociations(Set<Association> associations) {
        // Replaces the set reference as it is, and null is accepted. A null set makes callers of
        // getAssociations responsible for the null check.
        this.associations = associations;
    }

    /**
     * @return Returns the visible.
     * @uml.property name="visible"
     */
    public Boolean getVisible() {
        // Null until set, like the other Boolean flags.
        return this.visible;
    }

    /**
     * @param visible  the visible to set
     * @uml.property  name="visible"
     */
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /**
     * The surrogate primary key of the catalog column as 
     * identified by the database.
     * @uml.property name="catId"
     */
    private int catId;
    
    /**
     * The name of the column.
     * @uml.property name="name"
     */
    private String name;

    /**
     * The data type of the column: A, I, J, K, E, D etc.
     * @uml.property name="dataType"
     */
    private String dataType;

    /**
     * The ordinal position of the column in the catalog: 1, 2, 3 etc.
     * @uml.property name="position"
     */
    private int position;

    /**
     * A textual description of the column.
     * @uml.property name="description"
     */
    private String description;

    /**
     * The physical width of the column
     * @uml.property name="dataSize"
     */
    private int dataSize;

    /**
     * The suggested display format of the column: F6.2, E15.7, etc.
     * @uml.property name="displayFormat"
     */
    private String displayFormat;

    /**
     * The physical unit of the column: pixels, arcsec, AB-mag, etc.
     * @uml.property name="physicalUnit"
     */
    private String physicalUnit;

    /**
     * The UCD keywords for this column.
     * @uml.property name="unifiedContentDescriptor"
     */
    private String unifiedContentDescriptor;

    /**
     * The string for UTYPE
     * @uml.property name="uType"
     */
    private String uType;

    /**
     * The minimum value that this column is expected to take.
     * @uml.property name="minimumDataRange"
     */
    private Float minimumDataRange;

    /**
     * The maximum value that this column is expected to take.
     * @uml.property name="maximumDataRange"
     */
    private Float maximumDataRange;


    /**
     * True if the column corresponds to a natural/unique identifier of the object.
     * @uml.property name="identifierColumn"
     */
    private Boolean identifierColumn;

    /**
     * True if the database can index this column for fast seach.
     * @uml.property name="indexedColumn"
     */
    private Boolean indexedColumn;

    /**
     * True if the column holds measured data as opposed to computed data.
     * @uml.property name="principalColumn"
     */
    private Boolean principalColumn;


    /**
     * True if this column is computed from other columns.
     * @uml.property name="derivedColumn"
     */
    private Boolean derivedColumn;

    
    /**
     * True if this column has been flagged visible by the user.
     * @uml.property name="visible"
     */
    private Boolean visible;
    
    
    /**
     * The datatype for this column for the target db.
     * @uml.property name="targetDataType"
     */
    private String targetDataType;

    /**
     * The length of character fields.
     * @uml.property name="targetLength"
     */
    private Integer targetLength;

    /**
     * The scale of numeric fields.
     * @uml.property name="targetScale"
     */
    private Integer targetScale;

    /**
     * The precision of numeric fields.
     * @uml.property name="targetPrecision"
     */
    private Integer targetPrecision;


    /**
     * The associations originating from this column.
     * @uml.property name="associations"
     * @uml.associationEnd multiplicity="(0 -1)" aggregation="composite" inverse="column:org.renvivel.phase3.catalog.domain.Association"
     */
    private Set<Association> associations = new HashSet<Association>();
}
