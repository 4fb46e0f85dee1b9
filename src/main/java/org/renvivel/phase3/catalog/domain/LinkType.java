/*
 * Enumerates three link kinds, each carrying a string code equal to its constant name. toString
 * returns that code, and fromCode maps a code back through a static lookup table filled once when
 * the enum loads.
 */
package org.renvivel.phase3.catalog.domain;

import java.util.HashMap;
import java.util.Map;

/**
 *   Enumeration of the different types of links between catalogs and pipeline products.
 * 
 */
public enum LinkType {
                    CATALOG("CATALOG"), 
                    ARCFILE("ARCFILE"), 
                    ORIGFILE("ORIGFILE");

                    private final static Map<String, LinkType> codeMap = new HashMap<String, LinkType>();
                    static {
	                    for(final LinkType nextType: LinkType.values()) {
		                    codeMap.put(nextType.code, nextType);
	                    }
                    }

                    private String code = "";

                    LinkType(final String code) {
	                    this.code = code;
                    }

                    public String toString() {
	                    return this.code;
                    }

                    /**
                     * Matching is exact and case-sensitive; an unknown or null code gives null
                     * rather than an exception.
                     */
                    public static LinkType fromCode(final String code) {
	                    return codeMap.get(code);
                    }
}
