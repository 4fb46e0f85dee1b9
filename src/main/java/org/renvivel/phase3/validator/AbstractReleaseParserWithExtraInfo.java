package org.renvivel.phase3.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The checks shared by the parsers of a new release and of an update.
 */
public abstract class AbstractReleaseParserWithExtraInfo implements ReleaseParserWithExtraInfo {

    private static final Logger logger = Logger.getLogger(AbstractReleaseParserWithExtraInfo.class);

    /**
     * A dataset member other than the main file may not define a dataset of its own.
     *
     * @param datasetMap main file => the files of its dataset, the main file included
     * @param stat counts an ERROR_INCONSISTENCY for each such member
     * @return a message for each such member
     */
    protected List<String> checkForRecursiveDatasets(Map<String, Set<String>> datasetMap, ValidatorStat stat) {
        List<String> errors = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> dataset : datasetMap.entrySet()) {
            for (String member : dataset.getValue()) {
                if (!member.equals(dataset.getKey()) && datasetMap.containsKey(member)) {
                    String msg = member + ": is a member of the dataset of " + dataset.getKey()
                            + " and defines a dataset of its own.";
                    logger.error(msg);
                    errors.add(msg);
                    stat.add(ValidatorStat.StatType.ERROR_INCONSISTENCY);
                }
            }
        }
        return errors;
    }
}
