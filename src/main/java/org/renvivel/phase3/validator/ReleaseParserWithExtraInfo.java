package org.renvivel.phase3.validator;

/**
 * Specialization of the ReleaseParser for a parser obtained with extra info
 * from the validator project (like progress bar or stat).
 * 
 * 
 */
public interface ReleaseParserWithExtraInfo extends ReleaseParser {

    /**
     * Attaches and association of this parser to be given to the parsing of the
     * file to the specified progressBar at the specified percentage of the
     * display (integer percentage between 0 and 100).
     * 
     * @param progressBar
     *            the progress bar to be filled in (if not null)
     * @param endParsingPercent
     *            the end value of the percentages for this parsing operation
     *            to be displayed in the bar, from 0 to 100
     */
    void setProgressBar(final ProgressBar progressBar,
            final int endParsingPercent);

    /**
     * Sets the stat to talk what to do upon a validation event (like a set of
     * duplicated files to be logged).
     * 
     * @param stat
     *            the stat to talk what to do upon a validation event
     */
    void setStat(final ValidatorStat stat);

}
