/*
 * Binds the generic EnumUserType base to the LinkType enum by passing in its class.
 */
package org.renvivel.phase3.catalog.hibernate;

import org.renvivel.phase3.catalog.domain.LinkType;
import org.renvivel.phase3.hibernate.EnumUserType;

public class LinkTypeUserType extends EnumUserType<LinkType> {
    public LinkTypeUserType() {
        super(LinkType.class);
    }
}
