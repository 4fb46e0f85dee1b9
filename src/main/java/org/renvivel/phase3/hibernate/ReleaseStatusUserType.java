/*
 * Binds EnumUserType to ReleaseStatus by passing that enum's class upward.
 */
package org.renvivel.phase3.hibernate;

import org.renvivel.phase3.domain.ReleaseStatus;

public class ReleaseStatusUserType extends EnumUserType<ReleaseStatus>{
	public ReleaseStatusUserType(){
		super(ReleaseStatus.class);
	}
}
