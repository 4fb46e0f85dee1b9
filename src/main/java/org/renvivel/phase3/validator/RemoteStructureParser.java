/*
 * Reads the release's remote content file, a JSON document named by Consts.CONTENT_ESO_FILENAME,
 * and fills three maps keyed by file name: category, dataset and provenance. parse() must succeed
 * before any lookup or getter, because the maps are only assigned inside parseContentFile(). The
 * remote file set is the set of files with a category. Queries that only make sense for files on
 * disk either throw UnsupportedOperationException or return empty collections or null.
 */
package org.renvivel.phase3.validator;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the content of a release already present at ESO from the
 * CONTENT.ESO file in the release directory.
 * 
 */
public class RemoteStructureParser implements ReleaseParser {

    private static final Logger logger = Logger.getLogger(RemoteStructureParser.class);
    
    /**
     * To tag a file for category.
     */
    private Map<String, String> categoryMap;
    
    /**
     * A dataset: a list of dp ids.
     */
    private Map<String, Set<String>> datasetMap;
    
    /**
     * To tag a file for provenance.
     */
    private Map<String, Set<String>> provenanceMap;

    /**
     * The remote release directory.
     */
    private final String releaseDir;
    
    /**
     * Create a parser for a remote release.
     * 
     * @param releaseDir the release directory, must be not null.
     * @throws IllegalArgumentException if the input argument is <code>null</code>
     */
    public RemoteStructureParser(final String releaseDir) {
        super();
        // The directory is checked here because parseContentFile() appends the content file name
        // to it.
        if (releaseDir == null) {
            logger.error("Null input argument: releaseDir");
            throw new IllegalArgumentException("Null input argument: releaseDir");
        }
        this.releaseDir = releaseDir;
    }

    @Override
    public Set<String> datasetOf(final String filename) {
        logger.trace("");
        // A file that is not a key in the dataset map gets an empty immutable set, not null.
        if (filename == null) {
            logger.error("Null input argument: filename");
            throw new IllegalArgumentException("Null input argument: filename");
        }
        if (datasetMap.containsKey(filename)) {
            return datasetMap.get(filename);
        }
        return Collections.<String>emptySet();
    }

    @Override
    public String getCategory(final String fileName) {
        logger.trace("");
        if (fileName == null) {
            logger.error("Null input argument: fileName");
            throw new IllegalArgumentException("Null input argument: fileName");
        }
        // Returns null for a file the content file does not categorise.
        return categoryMap.get(fileName);
    }

    @Override
    public Map<String, String> getCategoryMap() {
        logger.trace("");
        return categoryMap;
    }

    @Override
    public Map<String, Set<String>> getDatasetMap() {
        logger.trace("");
        return this.datasetMap;
    }
    
    @Override
    public Set<Set<String>> getDatasets() {
        logger.trace("");
        // Several files can map to equal sets, and copying the values into a HashSet merges them:
        // files x and y both mapped to {a,b} yield one dataset.
        return new HashSet<Set<String>>(datasetMap.values());
    }


    @Override
    public Map<String, String> getFitsInErrorMap() {
        // No FITS headers are read from the content file, so no per-file errors can exist.
        return Collections.<String, String>emptyMap();
    }
    
    @Override
    public Map<String, Set<String>> getProvenanceMap() {
        return this.provenanceMap;
    }
    
    @Override
    public Set<String> getRemoteFiles() {
        logger.trace("");
        // A file counts as remote only if it has a category, so names that appear only in the
        // dataset or provenance sections are not included.
        return categoryMap.keySet();
    }

    @Override
    public Set<String> getRemovedFiles() {
        logger.trace("");
        // The remote content has no user changes applied, so nothing is removed at this stage.
        return Collections.<String>emptySet();
    }
    
    @Override
    public boolean isRemoteFile(final String filename) {
        logger.trace("");
        if (filename == null) {
            logger.error("Null input argument: filename");
            throw new IllegalArgumentException("Null input argument: filename");
        }
        return categoryMap.containsKey(filename);
    }

    @Override
    public Map<String, String> getLocalFilesMap() {
        logger.trace("");
        // The content file lists names only, so there is no path on disk to map to.
        throw new UnsupportedOperationException("Full path is undefined for remote files.");
    }

    @Override
    public int getIndexParsedHeader(final String filename) {
        logger.trace("");
        
        throw new UnsupportedOperationException("Index of parsed header is undefined for remote files.");
    }

    
    @Override
    public void parse() throws ParseException {
        try {
            // File and JSON problems arrive as IOException and are rethrown as ParseException with
            // offset 0, because no position in the input is known.
            this.parseContentFile();
        } catch (final IOException e) {
            throw new ParseException(e.getMessage(), 0);
        }        
    }

    @Override
    public Set<String> provenanceOf(final String filename) {
        logger.trace("");

        if (filename == null) {
            logger.error("Null input argument: filename");
            throw new IllegalArgumentException("Null input argument: filename");
        }
        if (provenanceMap.containsKey(filename)) {
            return provenanceMap.get(filename);
        }
        return Collections.<String>emptySet();
    }

    /**
     * Parses the categories, datasets and provenance of the remote release
     * from CONTENT.ESO, which must be present in the release directory.
     * 
     * @throws IOException if the file is missing, not readable or not a valid
     * JSON structure.
     */
    private void parseContentFile() throws IOException {
        // The content file must sit directly in the release directory.
        final String remoteStructureFile = releaseDir + File.separator + Consts.CONTENT_ESO_FILENAME;
        final File f = new File(remoteStructureFile);
        // The checks run in order: existence, then regular file, then readability, so each failure
        // gets its own message and its own IOException.
        if (!f.exists()) {
            final String msg = 
                    "Missing CONTENT.ESO file. " +
                    "For a release with UPDATE modification type the file " +
                    "CONTENT.ESO must be present in the release base directory (" + 
                    releaseDir + ")";
            logger.error(msg);
            throw new IOException(msg);
        }
        if (!f.isFile()) {
            final String msg = remoteStructureFile + " is not a reguar file.";
            logger.error(msg);
            throw new IOException(msg);
        }
        if (!f.canRead()) {
            final String msg = remoteStructureFile + " is not readable.";
            logger.error(msg);
            throw new IOException(msg);
        }
        
        logger.info("Parsing Release content @ESO from " + remoteStructureFile);
        
        // The whole file is read into one string, because the JSON object is built from the full
        // text.
        final String allStructure = ValidationUtil.readFile(f);
        try {
            final JSONObject jo = new JSONObject(allStructure);
            logger.debug("CONTENT.ESO read as JSON object. Now parsing the subobjects.");
            
            // Each of the three section keys must be present, since a missing key makes jo.get
            // throw a JSONException, which is turned into an IOException below.
            final JSONObject joCat = (JSONObject) jo.get(Consts.CONTENT_ESO_CATEGORIES_KEY);
            final JSONObject joDs = (JSONObject) jo.get(Consts.CONTENT_ESO_DATASETS_KEY);
            final JSONObject joProv = (JSONObject) jo.get(Consts.CONTENT_ESO_PROVENANCE_KEY);
            
            // The maps are assigned only after all three sections have been fetched, so a missing
            // section leaves every map unassigned.
            categoryMap = ValidationUtil.getMapStringString(joCat);
            datasetMap = ValidationUtil.getMapStringSet(joDs);
            provenanceMap = ValidationUtil.getMapStringSet(joProv);
            logger.debug(
                    "Remotely there are defined " + 
                    categoryMap.keySet().size() + " files. " +
                    datasetMap.keySet().size() + " datasets. " +
                    provenanceMap.keySet().size() + " provenances.");
            
        } catch (JSONException e) {
            final String msg = 
                    "Failed to parse the remote structure file " + 
                    remoteStructureFile +
                    " . Error: " + e.getMessage();
            logger.error(msg);
            throw new IOException(msg);
        }
    }

    @Override
    public String getMd5Sum(final String filename) {
        logger.trace("");
        
        // The content file carries no checksums, so callers get null for every file.
        return null;
    }

    @Override
    public List<FailedPrecondition> failedPreconditions(final String filename) {
        logger.trace("");
        
        // Remote files are not checked on disk, so no precondition can fail for them.
        return Collections.<FailedPrecondition>emptyList();
    }

    @Override
    public Map<String, String> getCategoryLocationMap() {
        // Remote categories come with no source location, so the map is always empty.
        return Collections.<String, String>emptyMap();
    }
}
