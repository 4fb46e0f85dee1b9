package org.renvivel.phase3.catalog.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class holds metadata about an associated column between catalogs or file
 * types.
 *
 */
public class Association implements Serializable {

    /**
     * @uml.property name="toCatalogId"
     */
    private Integer toCatalogId;

    /**
     * The type of link (ARCFILE, ORIGFILE, CATALOG) 
     *  @uml.property name="linkType"
     */
    private LinkType linkType;

    /**
     * Target column name
     * @uml.property name="toColumnName"
     **/
    private String toColumnName;

    /**
     * 
     * @uml.property name="toReleaseId"
     */
    private Integer toReleaseId;

    /**
     * @uml.property name="assocKeywords"
     * @uml.associationEnd qualifier=""
     * 
     */
    private Map<String, String> assocKeywords = new HashMap <String, String>() ;

    /** Source catalog identifier 
     * @uml.property name="fromCatalogId"
     */
    private Integer fromCatalogId;

    /** Source column name
     * @uml.property name="fromColumnName"
     */
    private String fromColumnName;
    
    /**
     * @uml.property name="description"
     */
    private String description;


    /**
     * @return the toCatalogId
     * 
     * @uml.property name="toCatalogId"
     */
    public Integer getToCatalogId() {
        return this.toCatalogId;
    }

    /**
     * @param toCatalogId the toCatalogId to set
     * 
     * @uml.property name="toCatalogId"
     */
    public void setToCatalogId(Integer toCatalogId) {
        this.toCatalogId = toCatalogId;
    }

    /**
     * 
     * @return the linkType
     * @uml.property name="linkType"
     */

    public LinkType getLinkType() 
    {
        return this.linkType;
    }

    /**
     * @param linkType the linkType to set
     * @uml.property name="linkType"
     */
    public void setLinkType(LinkType linkType) 
    {
        this.linkType = linkType;
    }

    /**
     * 
     * @return the toColumnName
     * @uml.property name="toColumnName"
     **/
    public String getToColumnName() {
        return this.toColumnName;
    }

    /**
     * @param toColumnName the toColumnName to set
     * @uml.property name="toColumnName"
     */
    public void setToColumnName(String toColumnName)  {
        this.toColumnName = toColumnName;
    }

    /**
     * @return the toReleaseId
     * @uml.property name="toReleaseId"
     */
    public Integer getToReleaseId() {
        return this.toReleaseId;
    }

    /**
     * @param toReleaseId the toReleaseId to set
     * 
     */
    public void setToReleaseId(Integer toReleaseId) {
        this.toReleaseId = toReleaseId;
    }

    /**
     * @return the assocKeywords
     */
    public Map <String, String >  getAssocKeywords() {
        // Returns the live map, not a copy. Putting or removing keywords through it changes this
        // association's equals and hashCode.
        return this.assocKeywords;
    }

    /**
     * @param assocKeywords the assocKeywords to set
     */
    public void setAssocKeywords(Map <String, String > assocKeywords) {
        // Stores the given map reference as it is, and null is accepted. equals and hashCode treat
        // a null map as equal only to another null map.
        this.assocKeywords = assocKeywords;
    }


    /**
     * @uml.property name="fromCatalogId"
     */
    public Integer getFromCatalogId() {
        return this.fromCatalogId;
    }

    /**
     * @param catId the fromCatalogId to set
     * 
     */
    public void setFromCatalogId(Integer catId) {
        this.fromCatalogId = catId;
    }

    /**
     * 
     * @return the fromColumnName
     * @uml.property name="fromColumnName"
     **/
    public String getFromColumnName() {
        return this.fromColumnName;
    }

    /**
     * @param colName the fromColumnName to set
     * @uml.property name="fromColumnName"
     */
    public void setFromColumnName(String colName)  {
        this.fromColumnName = colName;
    }    
    
    /**
     * 
     * @return the description
     * @uml.property name="description"
     **/
    public String getDescription() {
        return this.description;
    }

    /**
     * @param description the description
     * @uml.property name="description"
     */
    public void setDescription(String description)  {
        this.description = description;
    }

    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Every field takes part in the hash, including the whole keyword map. A null field
        // contributes 0. Changing any field after the association is in a HashSet, such as a
        // column's associations, changes its hash, and the set can then no longer find it.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((assocKeywords == null) ? 0 : assocKeywords.hashCode());
        result = prime * result
        + ((description == null) ? 0 : description.hashCode());
        result = prime * result
                + ((fromCatalogId == null) ? 0 : fromCatalogId.hashCode());
        result = prime * result
                + ((fromColumnName == null) ? 0 : fromColumnName.hashCode());
        result = prime * result
                + ((linkType == null) ? 0 : linkType.hashCode());
        result = prime * result
                + ((toCatalogId == null) ? 0 : toCatalogId.hashCode());
        result = prime * result
                + ((toColumnName == null) ? 0 : toColumnName.hashCode());
        result = prime * result
                + ((toReleaseId == null) ? 0 : toReleaseId.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass never equals a plain Association,
        // even with the same field values.
        if (getClass() != obj.getClass())
            return false;
        Association other = (Association) obj;
        // Each field follows the same rule: null equals only null, otherwise the field's own
        // equals decides. The fields are checked in the same order as in hashCode, so the two stay
        // consistent.
        if (assocKeywords == null) {
            if (other.assocKeywords != null)
                return false;
        } else if (!assocKeywords.equals(other.assocKeywords))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (fromCatalogId == null) {
            if (other.fromCatalogId != null)
                return false;
        } else if (!fromCatalogId.equals(other.fromCatalogId))
            return false;
        if (fromColumnName == null) {
            if (other.fromColumnName != null)
                return false;
        } else if (!fromColumnName.equals(other.fromColumnName))
            return false;
        if (linkType == null) {
            if (other.linkType != null)
                return false;
        } else if (!linkType.equals(other.linkType))
            return false;
        if (toCatalogId == null) {
            if (other.toCatalogId != null)
                return false;
        } else if (!toCatalogId.equals(other.toCatalogId))
            return false;
        if (toColumnName == null) {
            if (other.toColumnName != null)
                return false;
        } else if (!toColumnName.equals(other.toColumnName))
            return false;
        if (toReleaseId == null) {
            if (other.toReleaseId != null)
                return false;
        } else if (!toReleaseId.equals(other.toReleaseId))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Produces multi-line output, with each field after the first on its own line behind a ",
        // " separator. Null fields print as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("Association ");
        builder.append("\nassocKeywords=");
        builder.append(assocKeywords);
        builder.append(", \ndescription=");
        builder.append(description);
        builder.append(", \nfromCatalogId=");
        builder.append(fromCatalogId);
        builder.append(", \nfromColumnName=");
        builder.append(fromColumnName);
        builder.append(", \nlinkType=");
        builder.append(linkType);
        builder.append(", \ntoCatalogId=");
        builder.append(toCatalogId);
        builder.append(", \ntoColumnName=");
        builder.append(toColumnName);
        builder.append(", \ntoReleaseId=");
        builder.append(toReleaseId);
        
        return builder.toString();
    }
}
