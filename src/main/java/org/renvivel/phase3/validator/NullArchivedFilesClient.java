/*
 * Answers archive-status queries without contacting any service. Every requested file id is
 * reported ARCHIVED unless a properties file, named by the force.archived.status system property,
 * gives it another status. Any status outside ALLOWED_RETURN_VALUES is replaced by
 * UNKNOWN_RETURNED_VALUE_ERROR. setConnected and setError let callers change what isAvailable and
 * hasError report. While not connected, status, and therefore getArchived, throws
 * ValidatorException.
 */
package org.renvivel.phase3.validator;

import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class NullArchivedFilesClient implements ArchivedFilesClient {

    public static String FORCE_ARCHIVED_STATUS = "force.archived.status";
    private static final Logger logger = Logger.getLogger(NullArchivedFilesClient.class);

    private boolean connectedStatus;
    private boolean errorStatus;
    private Properties forcedFiles;

    /**
     * Create an object, initially set as connected and without error
     */
    public NullArchivedFilesClient(ValidatorConfiguration config) {
        this.connectedStatus = true;
        this.errorStatus = false;
        this.forcedFiles = null;
        logger.debug("Creating NULL object");
        // The property is read once, at construction; later changes to it do not affect this
        // object.
        String forcedListFile = System.getProperty(FORCE_ARCHIVED_STATUS);
        if (forcedListFile != null) {
            logger.info("Loading list of forced files/status : " + FORCE_ARCHIVED_STATUS);
            try (FileReader reader = new FileReader(forcedListFile)) {
                forcedFiles = new Properties();
                forcedFiles.load(reader);
            } catch (Exception e) {
                logger.error("Error loading  list of forced files/status (" + FORCE_ARCHIVED_STATUS + "). " + e.toString());
                forcedFiles = null;
            }
        }
        // Ensures forcedFiles is never null, so status can use it without checks.
        if (forcedFiles == null) {
            forcedFiles = new Properties();
        }
    }

    public Set<String> getArchived(Set<String> fileIds)
            throws ValidatorException {
        Map<String, String> retMap = status(fileIds);
        HashSet<String> ret = new HashSet<String>();
        for (String key : retMap.keySet()) {
            // Keeps only ids whose final status equals ARCHIVED, so forced or replaced statuses
            // drop out.
            if (retMap.get(key).equals(ARCHIVED)) {
                ret.add(key);
            }
        }
        return ret;
    }


    public boolean hasError() {
        return errorStatus;
    }

    public boolean isAvailable() {
        logger.trace("");
        return connectedStatus;
    }

    public void setConnected(boolean status) {
        logger.info("The HTTP connection status for this boject will be set to " + status);
        this.connectedStatus = status;

    }

    public void setError(boolean status) {
        logger.info("The Error status for this boject will be set to " + status);
        this.errorStatus = status;

    }

    public Map<String, String> status(Set<String> fileIds)
            throws ValidatorException {
        if (fileIds == null) {
            logger.error("Null input argument: fileIds");
            throw new IllegalArgumentException("Null input argument: fileIds");
        }
        // Checked after the null check; errorStatus plays no part in this method.
        if (!connectedStatus) {
            throw new ValidatorException("Not connected.");
        }

        Map<String, String> retMap = new HashMap<String, String>();
        for (String key: fileIds) {
            String value = ARCHIVED;
            // Property keys must match file ids exactly; a line "f1=X" changes only the id f1.
            if (forcedFiles.containsKey(key)) {
                value = forcedFiles.getProperty(key);
                logger.debug("Found a forced status for "+key+": "+value);
            }
            // Forced values are checked too, so a misspelled status in the override file becomes
            // the error status instead of passing through.
            if (!ALLOWED_RETURN_VALUES.contains(value)) {
                logger.error("Status "+value+ "will be forced to "+UNKNOWN_RETURNED_VALUE_ERROR+" because it is not in the list of allowed values ("+
                        Arrays.toString(ALLOWED_RETURN_VALUES.toArray())+")");

                    value = UNKNOWN_RETURNED_VALUE_ERROR;
            }
            retMap.put(key,value);
        }
        return retMap;
    }
}
