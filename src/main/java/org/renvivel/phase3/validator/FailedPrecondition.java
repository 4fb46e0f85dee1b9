/*
 * Describes a FITS header keyword found missing at a given header index, renders it as a message
 * and counts it in a ValidatorStat. The constructor always sets MISSING_KEYWORD, and CHECKSUM and
 * DATASUM both add the same ERROR_MISSING_CHECKSUM_DATASUM entry.
 */
package org.renvivel.phase3.validator;

import org.apache.log4j.Logger;

public class FailedPrecondition{

	public static enum KEYWORD{
		CHECKSUM,
		DATASUM;
	}
	public static enum PRECONDITION_TYPE{
		MISSING_KEYWORD;
	}
	
	private final static Logger logger = Logger.getLogger(FailedPrecondition.class);
	public final int headerIndex;
	public final KEYWORD kw;
	public final PRECONDITION_TYPE preconditionType;
	
	public FailedPrecondition(int headerIndex, KEYWORD kw){
		this.headerIndex = headerIndex;
		this.kw = kw;
		this.preconditionType = PRECONDITION_TYPE.MISSING_KEYWORD;
	}
	
	/**
	 * E.g. DATASUM at index 2 gives "DATASUM keyword is not defined in header index = 2".
	 */
	public String toString(){
		String s = "";
		if(preconditionType.equals(PRECONDITION_TYPE.MISSING_KEYWORD)){
			s = kw + " keyword is not defined in header index = "+headerIndex;
		}else{
			s = preconditionType.toString() + " for keyword "+kw+" in header index = "+headerIndex; 
		}
		return s;
	}
	
	/**
	 * Returns true after adding one entry. For an unknown type or keyword it logs an error, leaves
	 * stat unchanged and returns false.
	 */
	public boolean updateStat(ValidatorStat stat){
		if(!preconditionType.equals(PRECONDITION_TYPE.MISSING_KEYWORD)){
			logger.error("Do not know how to update the statistic for failed precodition: "+toString());
			return false;
		}
		if(kw.equals(KEYWORD.CHECKSUM)){
			stat.add(ValidatorStat.StatType.ERROR_MISSING_CHECKSUM_DATASUM);
		}else if(kw.equals(KEYWORD.DATASUM)){
			stat.add(ValidatorStat.StatType.ERROR_MISSING_CHECKSUM_DATASUM);
		}else{
			logger.error("Do not know how to update the statistic for missing keyword: "+kw);
			return false;
		}
		return true;
	}
		
}
