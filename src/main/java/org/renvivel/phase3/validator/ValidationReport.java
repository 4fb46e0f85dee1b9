/*
 * Builds a tree of validation reports, where each node holds a description, its messages tagged by
 * level, and a status. The status only rises in enum order VALID < WARN < ERROR < FATAL, both when
 * a subreport is added and when a child's status is set, because each node forwards its new status
 * to its parent. toString renders the tree recursively, indenting each level one space further,
 * and the getters collect messages of one level from the whole subtree.
 */
package org.renvivel.phase3.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidationReport
{
	/**
	 * Tags individual messages and is separate from STATUS; its order is never compared, only
	 * printed.
	 */
	private enum MSGLEVEL
	{	ERROR, FATAL, INFO, WARN;
	}
	/**
	 * Declaration order defines severity, because attemptStatus uses compareTo; reordering these
	 * constants changes which status wins.
	 */
	public static enum STATUS
	{	VALID, WARN, ERROR, FATAL;
	}

	static class MsgAndLevel
	{
		final MSGLEVEL level;
		final String msg;

		MsgAndLevel(String msg, MSGLEVEL level)
		{
			this.msg = msg;
			this.level = level;
		}
	}
	/**
	 * Non-final and static, so a change affects the rendering of every report.
	 */
	public static String newline= Consts.NEWLINE;
	private static final Logger logger = Logger.getLogger(ValidationReport.class);

	private static final String padString= " ";
	
    private final String description;
    private final List<MsgAndLevel> messages= new ArrayList<>();
	/**
	 * Set only through addsubreport, and used by setStatus to push status changes upward.
	 */
	private ValidationReport parent= null;
    private STATUS status;
    private final List<ValidationReport> subReport;	
	
	/**
	 * Each given report is attached through addsubreport, so this report starts VALID and ends at
	 * the worst child status; a null list means no children.
	 */
	public ValidationReport(String description, List<ValidationReport> subreport) 
	{
		super();
		this.description = description;
		this.subReport= new ArrayList<>();
		status= STATUS.VALID;
		if (subreport != null) {
			for (ValidationReport r : subreport) {
				addsubreport(r);
			}
		}
	}

	/**
	 * Linking the parent first means later status changes in r also raise this report; adding r
	 * under a second report replaces its parent link.
	 */
	public void addsubreport(ValidationReport r) 
	{
		r.setParent(this);
		subReport.add(r);
		attemptStatus(r.getStatus());
	}


	public void addError(String msg)
	{
		addmsg(msg, MSGLEVEL.ERROR);
	}


	public void addFatal(String msg)
	{
		addmsg(msg, MSGLEVEL.FATAL);
	}


	public void addInfo(String msg)
	{
		addmsg(msg, MSGLEVEL.INFO);
	}


	public void addWarn(String msg)
	{
		addmsg(msg, MSGLEVEL.WARN);
	}

	
	/** state transition table:
	 * 
	 *    curr     incoming    outcome
	 *    -----------------
	 *     V        V           V
	 *     V        W           W
	 *     V        E           E
	 *     V        F           F
	 * 
	 *     W        V           W
	 *     W        W           W
	 *     W        E           E
	 *     W        F           F
	 * 
	 *     E        V           E
	 *     E        W           E
	 *     E        E           E
	 *     E        F           F
	 * 
	 *     F        V           F
	 *     F        W           F
	 *     F        E           F
	 *     F        F           F
	 * 
	 * @param status the incoming status
	 */
	public void attemptStatus(ValidationReport.STATUS status) {
		// Example: current WARN with incoming ERROR gives compareTo > 0, so ERROR is set and also
		// sent to the parent; incoming VALID or WARN leaves WARN in place.
		if(status.compareTo(this.status) > 0){
			logger.debug("Changing status from "+this.status.toString()+" to "+status.toString()+" in report: "+this.description);
			setStatus(status);
		}else{
			if(status.compareTo(this.status) == 0){
				logger.trace("Nothing to do: report is already in status ="+status.toString());
			}else{
				logger.debug("Not changing status from "+this.status.toString()+" to "+status.toString()+" in report: "+this.description+" because current status is worse than input status.");
			}
		}
	}


	/**
	 * A VALID message is stored at INFO level; null or empty messages are dropped, but the status
	 * is still applied.
	 */
	public void attemptStatus(ValidationReport.STATUS status, String msg) {
		attemptStatus(status);
		// only non-empty messages are recorded
		if(msg != null && !msg.equals("")){
			switch (status) {
				case VALID:
					addInfo(msg);
					break;
				case WARN:
					addWarn(msg);
					break;
				case ERROR:
					addError(msg);
					break;
				case FATAL:
					addFatal(msg);
					break;
				default:
					logger.error("unknown message categoryMap for: "+msg);
					break;
			}
		}
	}


	public String getDescription()
	{
		return this.description;
	}


	public String getError()
	{
		return getMsgsWithLevel(MSGLEVEL.ERROR);
	}


	public String getWarning()
	{
		return getMsgsWithLevel(MSGLEVEL.WARN);
	}


	/**
	 * Appends this node's messages at the given level in insertion order, then each subreport's,
	 * depth first.
	 */
	private String getMsgsWithLevel(MSGLEVEL inputLevel)
	{
		String tmp= "";
		for (int index= 0; index < messages.size(); index++) {
			if (messages.get(index).level == inputLevel) {
				tmp+= messages.get(index).msg;
			}
			// A newline is added only when missing, so a message that already ends with one is not
			// doubled.
			if (!tmp.equals("")) {
				if (!tmp.endsWith(newline)) {
					tmp+= newline;
				}
			}
		}
		for (ValidationReport sv : subReport) {
			tmp+= sv.getMsgsWithLevel(inputLevel);
		}
		return tmp;
	}


	public STATUS getStatus()
	{
		return status;
	}


	private void setParent(ValidationReport parent)
	{
		this.parent= parent;
	}


	/**
	 * Assigns without comparing, so this node can go down, e.g. from FATAL to VALID, while the
	 * parent only ever goes up through attemptStatus.
	 */
	public void setStatus(STATUS status)
	{
		this.status = status;
		if (parent != null) {
			parent.attemptStatus(status);
		}
	}

	@Override
	public String toString()
	{
		return paddedString("");
	}
	
	/**
	 * The title is not padded, because for a subreport it follows "Sub Step: " on the parent's
	 * line; a child at depth 1 prefixes its other lines with one space.
	 */
	String paddedString(String padding)
    {
      if(padding == null)
      {
        padding = "";
      }  
      final String title         = this.description         + newline;
      final String footer        = padding + "End of " + this.description + " ." + newline;
      
      String allMsg = title;
      allMsg += padding+"Status: " + getStatus() + newline;
      allMsg += cronFormat(padding);
      final Enumeration<ValidationReport> v = Collections.enumeration(subReport);
      while(v.hasMoreElements())
      {
        allMsg += padding+"Sub Step: ";
        allMsg += v.nextElement().paddedString(padding+padString);
      }
      allMsg += footer;
      return allMsg;
    }

	private void addmsg(String msg, MSGLEVEL level)
	{
		messages.add(new MsgAndLevel(msg, level));
	}
	
	/**
	 * Writes one line per message: padding, level name, " - ", then the text.
	 */
	private String cronFormat(String padding)
	{
		String tmp= "";
		for (int index= 0; index < messages.size(); index++) {
			tmp+= padding + messages.get(index).level.toString() + " - " + messages.get(index).msg + newline;
		}
		return tmp;
	}
}
