package org.renvivel.phase3.catalog.domain;

import java.util.Arrays;
import java.util.List;

/**
 * A container for values of constants used in dealing with catalogs.
 * 
 */
public class CatalogConstants {

    // the FITS keyword holding the product category
    public final static String CATG_KW="PRODCATG"; 

    // category of a catalog
    public final static String CATALOG_CATG="SCIENCE.CATALOG";
    
    // category of a big catalog main file
    public final static String BCATALOG_MAIN_CATG="SCIENCE.MCATALOG";

    // A big catalog data tile
    public final static String BCATALOG_DATA_CATG="SCIENCE.CATALOGTILE";

    // default database type for string columns
    public final static String DEFAULT_STRING_TYPE="char";

    /**
     * The bare type codes that fitsType2DbType maps, without any repeat count. The list comes from
     * Arrays.asList, so it has a fixed size: add and remove throw UnsupportedOperationException.
     */
    public final static List<String> TFORM_DATA_TYPES=Arrays.asList("L", "X", "A", "B", "I", "J", "K", "E", "D");

}
