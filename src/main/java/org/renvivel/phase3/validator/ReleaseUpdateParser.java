package org.renvivel.phase3.validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.renvivel.phase3.validator.Consts.ChangeAction;
import org.renvivel.phase3.validator.ValidatorStat.StatType;

/**
 * Parser for a release which updates a release already present at ESO.
 * <p>
 * The local content is merged with the remote content (CONTENT.ESO) after
 * applying the user's changes (CHANGES.USER).
 * 
 */
public class ReleaseUpdateParser extends AbstractReleaseParserWithExtraInfo {

    /**
     * The local parser reads the files on disk; this class only adds the remote content and the
     * user's changes on top of it.
     */
    private static final Logger logger = Logger.getLogger(ReleaseUpdateParser.class);
    
    private ValidatorStat stat;
    
    /**
     * Progress bar.
     */
    private ProgressBar progressBar;
    
    /**
     * Where shall the parsing progress bar end ?
     */
    private int endParsingPercent;
    
    /**
     * To tag a file for category
     */
    private Map<String, String> categoryMap;
    
    /**
     * A dataset: a list of dp ids.
     */
    private Map<String, Set<String>> datasetMap;
    
    /**
     * To tag a file for provenance
     */
    private Map<String, Set<String>> provenanceMap;
    
    /**
     * The release directory.
     */
    private final String releaseDir;

    
    /*
     * File listings
     */
    
    /**
     * Local parser.
     */
    private final ReleaseParserWithExtraInfo localParser;
    
    /**
     * Set of files defined remotely.
     */
    private Set<String> remoteFiles;
    
    /**
     * Set of remote files deleted or replaced by the user's changes.
     */
    private final Set<String> removedFiles;
    
    /**
     * 
     * @param releaseDir the release directory.
     * @throws IOException if the local parser cannot be created.
     */
    public ReleaseUpdateParser(final String releaseDir) throws IOException {
        
        this.localParser = new ReleaseParserImp(releaseDir);
        this.releaseDir = releaseDir;
        
        this.categoryMap = new HashMap<String, String>();
        this.datasetMap = new HashMap<String, Set<String>>();
        this.provenanceMap = new HashMap<String, Set<String>>();
        this.remoteFiles = new HashSet<String>();
        this.removedFiles = new HashSet<String>();  
        // Until setProgressBar is called again the end percent is 0.
        this.setProgressBar(new ProgressBar(), 0);
        this.stat = new ValidatorStat();
    }
    
    /**
     * Unknown files get an empty, immutable set rather than null, so callers can test isEmpty()
     * directly.
     */
    @Override
    public Set<String> datasetOf(final String filename) {
        logger.trace("");
        if (datasetMap.containsKey(filename)) {
            return datasetMap.get(filename);
        }
        return Collections.<String>emptySet();
    }

    /**
     * Return the category as defined in the category section of a structure
     * file.
     * <p>
     * If the is category is not defined in <i>fileName</i> category map 
     * <code>null</code> is returned.
     * @param fileName the file name.
     */
    @Override
    public String getCategory(final String fileName) {
        logger.trace("");
        return categoryMap.get(fileName);
    }


    /**
     * Returns the live map, not a copy; after parse() it holds the merged remote and local
     * categories.
     */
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
    
    /**
     * Datasets with identical members collapse into a single entry of the returned set.
     */
    @Override
    public Set<Set<String>> getDatasets() {
        logger.trace("");
        return new HashSet<Set<String>>(datasetMap.values());
    }

    
    /**
     * FITS errors exist only for files on disk, so this goes straight to the local parser.
     */
    @Override
    public Map<String, String> getFitsInErrorMap() {
        logger.trace("");
        return localParser.getFitsInErrorMap();
    }

    @Override
    public Map<String, Set<String>> getProvenanceMap() {
        logger.trace("");
        return this.provenanceMap;
    }
    
    /**
     * Remote files still active after the user's changes; DELETE and REPLACE targets have been
     * moved to the removed set.
     */
    @Override
    public Set<String> getRemoteFiles() {
        logger.trace("");
        return remoteFiles;
    }
    
    @Override
    public Set<String> getRemovedFiles() {
        logger.trace("");
        return removedFiles;
    }
    

    @Override
    public boolean isRemoteFile(final String filename) {
        logger.trace("");
        return remoteFiles.contains(filename);
    }
    
    @Override
    public Map<String, String> getLocalFilesMap() {
        logger.trace("");
        return localParser.getLocalFilesMap();
    }
    

    @Override
    public void parse() throws ParseException {
        logger.trace("");
        // The range left up to endParsingPercent is split: a third for local parsing, the rest for
        // merging. With end 90 and last shown 30, 60 points remain and localPercentInc is 20.
        final int availablePercentInc = endParsingPercent - progressBar.getLastPercent();
        final int localPercentInc = availablePercentInc / 3;
        //
        // We delegate to local parser to parse the local release
        //
        localParser.setProgressBar(progressBar, progressBar.getLastPercent() + localPercentInc);
        // Sharing the stat object makes local errors count in the same totals as merge errors.
        localParser.setStat(this.stat);
        
        logger.debug("Parse local content");
        try {
            localParser.parse();
        } catch (ParseException e) {
            logger.error("Local Parser error:" + e.toString());
            throw e;
        } finally {
            // Taken even when local parsing fails, so the getters expose what was read locally;
            // mergeContent later replaces these references with the remote maps.
            this.categoryMap = localParser.getCategoryMap();
            this.datasetMap = localParser.getDatasetMap();
            this.provenanceMap = localParser.getProvenanceMap();
        }
        
        logger.debug("Merge local content with remote content.");
        
        // Merging needs the local parser's results, so it must run after localParser.parse().
        final List<String> errors = this.mergeContent();
        errors.addAll(checkForRecursiveDatasets(this.datasetMap, this.stat));
        // The bar is brought to its end before any error is thrown, so it completes on failure
        // too.
        progressBar.displayPercent(this.endParsingPercent);

        if (!errors.isEmpty()) {
            throw new ParseException(ValidationUtil.joinListString(errors, Consts.NEWLINE), 0);
        }
        logger.debug("Release content has been parsed.");
    }

    @Override
    public Set<String> provenanceOf(final String filename) {
        logger.trace("");
        if (provenanceMap.containsKey(filename)) {
            return provenanceMap.get(filename);
        }
        return Collections.<String>emptySet();
    }

    @Override
    public void setProgressBar(final ProgressBar progressBar, final int endParsingPercent) {
        logger.trace("");
        // A null bar keeps the current one; the end percent is clamped to 0..100, e.g. 150 becomes
        // 100 and -5 becomes 0.
        if (progressBar != null) {
            this.progressBar = progressBar;
        }
        if (endParsingPercent > 100) {
            this.endParsingPercent = 100;
        } else if (endParsingPercent < 0) {
            this.endParsingPercent = 0;
        } else {
            this.endParsingPercent = endParsingPercent;
        }
    }
    
    @Override
    public void setStat(final ValidatorStat stat) {
        logger.trace("");
        // Null is rejected because the stat counters are updated unconditionally during parsing.
        if (stat == null) {
            logger.error("Null input argument: stat");
            throw new IllegalArgumentException("Null input argument: stat");
        }
        this.stat = stat;
    }

    /**
     * Applies the change action to the remote categoryMap if the filename if 
     * present in the remote release.
     * <p>
     * If there is an inconsistency a collection of detected inconsistencies
     * per file are added to the returned error list.
     * <p>
     * If the remote category of a changed file is a science one or the file
     * is deleted, the remote category is removed. Otherwise it is kept unless
     * redefined locally.
     * 
     * 
     * @param changes the changes to be applied: can be empty.
     * @return the error described during the operation or a an empty list.
     */
    private List<String> applyChanges(final Map<String, ChangeAction> changes) {
        logger.trace("");
        
        final List<String> errors = new ArrayList<String>();
                
        for (Entry<String, ChangeAction> entry : changes.entrySet()) {
            final String filename = entry.getKey();
            final ChangeAction action = entry.getValue();
            
            // Only DELETE and REPLACE are accepted; any other action aborts the whole parse
            // instead of being collected as an error.
            if (!action.equals(ChangeAction.DELETE) && !action.equals(ChangeAction.REPLACE)) {
                throw new IllegalArgumentException("Unknown action: " + action.toString());
            }
            

            // Must run after categoryMap and remoteFiles hold the remote content; a change naming
            // an unknown file is reported per file and counted as an inconsistency.
            if (!remoteFiles.contains(filename)) {
                final String errorMsg = 
                        action.toString() + 
                        " action specified for file not present in the original release structure: " + 
                        filename;
                logger.error(errorMsg);
                errors.add(errorMsg);                
                stat.add(StatType.ERROR_INCONSISTENCY);
            } else {
                //
                // We clean the 'original release structure' from those files 
                // which are to be replaced.
                logger.debug("Removing from original release " + filename);
                // remoteFiles is a copy of the remote key set, so removing here leaves categoryMap
                // untouched.
                remoteFiles.remove(filename);
                removedFiles.add(filename);
                
                final String remoteCategory = categoryMap.get(filename);
                if (remoteCategory == null) {
                    logger.error("Found a NULL remote category for file " + filename);
                    // A missing remote category skips the rest of the handling: provenance,
                    // dataset and the on-disk checks are not applied to this file.
                    continue;
                } else if (Util.isScience(remoteCategory) || action.equals(ChangeAction.DELETE)) {
                    /*
                     * Redefinition of anything must be compatible with the 
                     * remote ontology
                     */
                    logger.debug("Deleting remote category of file " + filename + " [" + remoteCategory + "]");
                    // Removing the category lets the local definition be added later without a
                    // duplication error.
                    categoryMap.remove(filename);
                } else {
                    // A kept category can still be overridden locally because the file is now in
                    // removedFiles.
                    logger.debug("Remote category of replaced non-scientific file " + filename + " [" + remoteCategory + "] will be kept (unless redefined locally).");                    
                }
                
                /*
                 * Provenanxce and Dataset are invalidated independently of 
                 * the ontology of the remote file.
                 */
                if (provenanceMap.containsKey(filename)) {
                    logger.debug("Deleting existing provenance [" + provenanceMap.get(filename) + "] for " + filename);
                    provenanceMap.remove(filename);
                }
                if (datasetMap.containsKey(filename)) {
                    logger.debug("Deleting existing dataset [" + datasetMap.get(filename) + "] for " + filename);
                    datasetMap.remove(filename);
                }

                // DELETE requires the file to be absent from disk and REPLACE requires it present;
                // each mismatch adds one error.
                if (localParser.getLocalFilesMap().containsKey(filename) && action.equals(ChangeAction.DELETE)) {
                    final String errorMsg = localParser.getLocalFilesMap().get(filename) 
                            + ": " + ChangeAction.DELETE.toString() + 
                            " action specified but the file is present on disk.";
                    logger.error(errorMsg);
                    errors.add(errorMsg);                
                    stat.add(StatType.ERROR_INCONSISTENCY);
                }
                
                if (!localParser.getLocalFilesMap().containsKey(filename) && action.equals(ChangeAction.REPLACE)) {
                    final String errorMsg = filename + ": " 
                            + ChangeAction.REPLACE.toString() + 
                              " action specified but the file is not present on disk. ";
                    logger.error(errorMsg);
                    errors.add(errorMsg);                
                    stat.add(StatType.ERROR_INCONSISTENCY);
                }
                
            }
        }
        return errors;
    }
    
    /**
     * Parses remote content from the CONTENT.ESO, parses the user changes 
     * from CHANGES.USER and finally merges the result with local content.
     * <p>
     * Only <code>IOException</code> from the user changes file parsing are 
     * wrapped into <code>ParseException</code>.
     * <p>
     * <b>Consistency Checks</b>
     * <p>
     * Errors can be raised by consistency checks on the merged collection 
     * of entries obtained as a result of merging local and remote content.
     * 
     * @return the errors found while merging, possibly an empty list.
     * @throws ParseException in case of parsing issues.
     */
    private List<String> mergeContent() throws ParseException {
        logger.trace("");
        // quantum for a subsection
        final double quantum = (this.endParsingPercent - progressBar.getLastPercent()) / 7.0;
        
        progressBar.increment(quantum);
        progressBar.blink();

        // preparation of structures required remotely
        final ReleaseParser remoteContentFileParser = new RemoteStructureParser(releaseDir);
        try {
            // A remote parse failure is counted as an inconsistency and rethrown, so no change or
            // merge is attempted.
            remoteContentFileParser.parse();
        } catch (ParseException e) {
            logger.error("Remote parser error: " + e.toString());
            stat.add(StatType.ERROR_INCONSISTENCY);
            throw e;
        }

        List<String> errors = null;
            
        // From here on the maps are the remote parser's own maps, edited in place by applyChanges
        // and the merge loop.
        categoryMap = remoteContentFileParser.getCategoryMap();
        datasetMap = remoteContentFileParser.getDatasetMap();
        provenanceMap = remoteContentFileParser.getProvenanceMap();
            
        // Copied so that removing changed files does not drop their categories from categoryMap.
        remoteFiles = new HashSet<String>(remoteContentFileParser.getCategoryMap().keySet());
        logger.debug("Remote content of the release was parsed from file CONTENT.ESO");
            
        // Parses and applies the user's changes
        try {
            progressBar.increment(quantum);
            progressBar.blink();
                
            // A ParseException from the changes file propagates unchanged; only IOException is
            // wrapped below, with offset 0.
            final Map<String, ChangeAction> changes = parseChangesFile();
            progressBar.increment(quantum);
            progressBar.blink();
                
            logger.debug("User's changes were correctly parsed from CHANGES.USER");
            // errors is always set here, since applyChanges returns a list or throws.
            errors = applyChanges(changes);
            logger.debug("User's changes have been applied.");

        } catch (IOException e) {
            throw new ParseException(e.getMessage(), 0);
        }            
            
            
        //
        // Fuse local files with remote ones
        //
            
        final Iterator<String> filenames = localParser.getCategoryMap().keySet().iterator();
            
        final Map<String, String> localCategoryMap = localParser.getCategoryMap();
            
        progressBar.blink();
        final double quantum4 = 4.0 * quantum;
        while (filenames.hasNext()) {
            // Each local file advances the bar by an equal share of the four quanta; with no local
            // files the loop never runs, so the division never happens with zero.
            progressBar.increment(quantum4 / localParser.getCategoryMap().keySet().size());
                
            final String filename = filenames.next();
            logger.debug("Consistency check on merged content for file " + filename);
                
            if (categoryMap.containsKey(filename)) {
                final String localCategory = localCategoryMap.get(filename);
                final String remoteCategory = categoryMap.get(filename);
                    
                // Files removed by the user's changes may be redefined locally
                if (removedFiles.contains(filename)) {
                    logger.debug(
                            filename + 
                            ": category is redefined (from:  " + 
                            remoteCategory + " to: " + 
                            localCategory + 
                            "). It is not an error because the remote file is to be removed.");
                    categoryMap.put(filename, localCategory);
                        
                } else if (remoteCategory.equalsIgnoreCase(localCategory)) {
                    logger.debug(
                            filename + 
                            ": category is defined (with the same value) both remotely and locally.");
                } else {
                    final String msg = 
                            filename + 
                            ": category defined both remotely (category=" + 
                            remoteCategory + ") and locally (category=" + localCategory + ").";
                    logger.error(msg);
                    errors.add(msg);
                    stat.add(StatType.ERROR_DUPLICATION);
                }
            } else {                
                // Files present only locally take their local category.
                categoryMap.put(filename, localCategoryMap.get(filename));
            }
            final Set<String> dataset = localParser.datasetOf(filename);
            if (!dataset.isEmpty()) {
                // containsValue compares by set content, so the same members already attached to
                // any file, remote or merged earlier in this loop, count as a duplicate and the
                // new entry is not added.
                if (!datasetMap.containsValue(dataset)) {
                    datasetMap.put(filename, dataset);
                } else {
                    final String msg = 
                            filename + 
                            ": duplicated dataset. A remote file already defined this dataset: " + 
                            Arrays.toString(dataset.toArray());
                    logger.error(msg);
                    errors.add(msg);
                    stat.add(StatType.ERROR_DUPLICATION);
                }
            }
            
            final Set<String> provenance = localParser.provenanceOf(filename);
            if (!provenance.isEmpty()) {
                // Local provenance replaces any remote one without a consistency check.
                provenanceMap.put(filename, provenance);
            }
        }
        return errors;
    }

    /**
     * Reads user's changes from the input file CHANGES.USER in the release dir.
     * Action are computed as defined by the user in such text file. 
     * If the file does not exist an empty map is returned. If the file cannot
     * be read {@link IOException} is thrown; if the format is not correct
     * {@link ParseException} is thrown.
     * <p>
     * Each non-empty line holds an action (DELETE or REPLACE) and a file name.
     * 
     * @return a set of parsed changhes.
     * @throws IOException in case the input file cannot be read
     * @throws ParseException in case of invalid input
     */
    private Map<String, ChangeAction> parseChangesFile() throws IOException, ParseException {
        logger.trace("");
        
        final String changeFilePathName = releaseDir + File.separator + Consts.CHANGES_USER_FILENAME;
        final File changesFile = new File(changeFilePathName);
        if (!changesFile.exists()) {
            logger.info("There is not a text file with user defined changes [" + changeFilePathName + "]");
            // An absent file means no changes; the returned empty map is immutable.
            return Collections.emptyMap();
        }
        if (!changesFile.canRead()) {
            throw new IOException("Cannot read file: " + changeFilePathName);
        }
        final InputStreamReader is = new InputStreamReader(new FileInputStream(changesFile));
        if (is == null) {
            throw new IOException("Cannot open input stream from file " + changeFilePathName);
        }
        final BufferedReader br = new BufferedReader(is);
        
        if (br == null) {
            throw new IOException("Cannot read file: " + changeFilePathName);
        }
        String l;
        final Map<String, ChangeAction> content = new HashMap<String, ChangeAction>();
        // lineNumber counts every physical line, blank ones included, so reported numbers match
        // the file; it is also used as the ParseException offset.
        int lineNumber = 0;
        try {
            while ((l = br.readLine()) != null) {
                lineNumber++;
                l = l.trim();
                if (l.equals("")) {
                    continue;
                }
                // Exactly two whitespace-separated tokens are required, so a file name containing
                // spaces is rejected.
                final String[] c = l.split("\\s+");
                if (c.length != 2) {
                    throw new ParseException("Invalid line in " + changeFilePathName + " - Line " + lineNumber + ": " + l, lineNumber);
                }
            
                final String changeString = c[0].trim();
                final String filename = c[1].trim();
                ChangeAction change = null;

                try {
                    // valueOf is case-sensitive: the action must spell an enum constant exactly.
                    change = ChangeAction.valueOf(changeString);
                } catch (IllegalArgumentException e) {
                    stat.add(StatType.ERROR_INCONSISTENCY);
                    throw new ParseException("Parsed an invalid action [" + changeString + "] in " + changeFilePathName + " - Line " + lineNumber + ": " + l, lineNumber);                
                }
            
                // Repeating a file with the same action only warns; a different action for the same
                // file aborts parsing.
                if (content.containsKey(filename)) {
                    if (!content.get(filename).equals(change)) {
                        stat.add(StatType.ERROR_INCONSISTENCY);
                        throw new ParseException(
                                "Redefined action [" + change + "] for " + filename + 
                                " . Previous defined action: " + content.get(filename) + " (line " + lineNumber + ")" , lineNumber);
                    } else {
                        logger.warn("Change action " + change.toString() + " defined twice for " + filename);
                    }
                }
                content.put(filename, change);
            }
        } finally {
            br.close();
        }
        return content;
    }

    /**
     * Header index, checksum, preconditions and category locations exist only for files on disk,
     * so these queries go straight to the local parser.
     */
    @Override
    public int getIndexParsedHeader(final String filename) {
        logger.trace("");

        return localParser.getIndexParsedHeader(filename);
    }

    @Override
    public String getMd5Sum(final String filename) {
        logger.trace("");

        return localParser.getMd5Sum(filename);
    }

    @Override
    public List<FailedPrecondition> failedPreconditions(final String filename) {
        logger.trace("");

        return localParser.failedPreconditions(filename);
    }

    @Override
    public Map<String, String> getCategoryLocationMap() {
        logger.trace("");

        return localParser.getCategoryLocationMap();
    }
}
