/*
 * Binds EnumUserType to ReleaseModificationType by passing that enum's class to the superclass
 * constructor.
 */
package org.renvivel.phase3.hibernate;

import org.renvivel.phase3.domain.ReleaseModificationType;

public class ReleaseModificationTypeUserType extends EnumUserType<ReleaseModificationType>{
	public ReleaseModificationTypeUserType(){
		super(ReleaseModificationType.class);
	}
}
