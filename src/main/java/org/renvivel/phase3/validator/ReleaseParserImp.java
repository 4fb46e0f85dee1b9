package org.renvivel.phase3.validator;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.TypedHeaderCard;
import org.renvivel.phase3.domain.Constants;
import org.renvivel.phase3.validator.ValidatorStat.StatType;

/**
 * <p>
 * Parse the release directory and build several maps like
 * <ul>
 * <li>the map [file -> dataset]</li>
 * <li>the map [file -> category]</li>
 * </ul>
 * The parsing is performed by analyzing the release's files and detecting the
 * multiple definitions of the same fits.
 * 
 */
public class ReleaseParserImp extends AbstractReleaseParserWithExtraInfo {

    /** Logger */
    private static final Logger logger = Logger
            .getLogger(ReleaseParserImp.class);
    /**
     * The directory with the full path of this release, firstly supplied by the
     * constructor.
     */
    private final String releaseDir;
    /** Map of the category for each file of this release */
    private final Map<String, String> categoryMap;

    /**
     * Map of the location (fits file name) where the category for each file of
     * this release was taken. Constant after parse.
     */
    private final Map<String, String> categoryLocationMap;

    /** Map wit the md5sum for each file of this release */
    private final Map<String, String> md5SumMap;
    /** Map with failed preconditions for each file of this release */
    private final Map<String, List<FailedPrecondition>> failedPreconditionMap;

    /** [filename -> dataset] map obtained by this parser */
    private final Map<String, Set<String>> datasetMap;
    /** [filename -> provenance] map obtained by this parser */
    private final Map<String, Set<String>> provenanceMap;
    /**
     * [basename -> fullpath] map of files retrieved from the directory supplied
     * in the constructor
     */
    private final Map<String, String> fullPath;
    /** [basename -> fullpath] map of fits files retrieved from the directory */
    private final Map<String, String> fitsOnDisk;
    /**
     * [basename -> (fullpath list)] map of duplicated file names and their
     * file paths in the directory
     */
    private final Map<String, List<String>> duplicatedFiles;
    /**
     * [basename -> error] map with fits files whose header could not be parsed
     */
    private final Map<String, String> fitsInError;

    /**
     * It contains the index of the header that contains the release structure
     */
    private final Map<String, Integer> indexParsedHeader;

    /**
     * Number of lines (rows) in a category file.
     */
    private final Map<String, Long> rowcountMap;

    /**
     * Number of lines (rows) in HDU with REF_CAT.
     */
    private final Map<String, Long> naxis2Map;

    /**
     * Off by default, so failed FITS verification files are skipped without an error.
     */
    private boolean checkErrorFiles = false;

    /**
     * The stat object to talk what to do upon a validation event. It is set by
     * the ctor and can be replaced with setStat.
     */
    private ValidatorStat stat;

    /**
     * The end value of the percentages for this parsing operation to be
     * displayed in the bar, from 0 to 100. It is filled in by the
     * setProgressBar method.
     */
    private int endParsingPercent;

    /**
     * The progress bar to be filled in. It is filled in by the setProgressBar
     * method.
     */
    private ProgressBar progressBar;



    /**
     * @param releaseDir
     *            the release's directory to retrieve files from and scan fits
     *            headers for their release structure information
     * @throws IOException
     *             if the directory is missing or cannot be read or examined
     */
    public ReleaseParserImp(final String releaseDir) throws IOException {
        // parameter sanity checks
        if (releaseDir == null) {
            logger.error("Null input argument: releaseDir");
            throw new IllegalArgumentException(
                    "Null input argument: releaseDir");
        }

        File test = new File(releaseDir);

        if (!test.isDirectory()) {
            throw new IOException("Not a directory: " + releaseDir);
        }

        if (!test.canRead()) {
            throw new IOException("Not a readeable directory: " + releaseDir);
        }

        // Execute permission is needed to enter and list the directory. Read permission alone is
        // not enough.
        if (!test.canExecute()) {
            throw new IOException(
                    "Cannot examine (no executable permission) directory: "
                            + releaseDir);
        }
        this.releaseDir = releaseDir;
        fullPath = new HashMap<>();
        fitsOnDisk = new HashMap<>();
        fitsInError = new HashMap<>();
        duplicatedFiles = new HashMap<>();
        categoryMap = new HashMap<>();
        provenanceMap = new HashMap<>();
        datasetMap = new HashMap<>();
        indexParsedHeader = new HashMap<>();
        md5SumMap = new HashMap<>();
        failedPreconditionMap = new HashMap<>();
        categoryLocationMap = new HashMap<>();
        rowcountMap = new ConcurrentHashMap<>();
        naxis2Map = new ConcurrentHashMap<>();
        // Until setProgressBar is called again, the end percentage is 0.
        setProgressBar(new ProgressBar(), 0);
        stat = new ValidatorStat();
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getCategoryLocationMap() {
        return categoryLocationMap;
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> datasetOf(final String filename) {
        logger.trace("");
        if (datasetMap.containsKey(filename)) {
            return datasetMap.get(filename);
        }
        return Collections.emptySet();
    }

    /** {@inheritDoc} */
    @Override
    public String getCategory(final String fileName) {
        return categoryMap.get(fileName);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getCategoryMap() {
        return categoryMap;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Set<String>> getDatasetMap() {
        logger.trace("");// for debugging purposes
        return datasetMap;
    }

    /** {@inheritDoc} */
    @Override
    public Set<Set<String>> getDatasets() {
        // Identical datasets defined by several files collapse into one entry of the returned set.
        return new HashSet<>(datasetMap.values());
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getFitsInErrorMap() {
        return fitsInError;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Set<String>> getProvenanceMap() {
        return provenanceMap;
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getRemoteFiles() {
        logger.trace("");
        // no remote files: all files from local disk
        return Collections.emptySet();
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> getRemovedFiles() {
        logger.trace("");
        return Collections.emptySet();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRemoteFile(final String filename) {
        logger.trace("");
        // no remote files: all files from local disk
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getLocalFilesMap() {
        return fullPath;
    }

    /** {@inheritDoc} */
    @Override
    public void parse() throws ParseException {
        logger.trace("");
        // The remaining span of the bar is split into 12 parts: 4 for listing files, 7 for parsing
        // headers and 1 for files in error. For example, a bar at 20 with an end of 80 gives a
        // delta of 60, a quantum of 5, and increments of 20, 35 and 5.
        double progressBarDelta = endParsingPercent
                - progressBar.getLastPercent();// progressbar future percentage
                                                // to reach
        double quantum = progressBarDelta / 12;
        // Retrieving release_dir files: 4/12
        double retrieveFilesInc = 4.0 * quantum;
        // Parsing release structure: 7/12
        double structParseInc = 7.0 * quantum;
        // Adding fits files in error: 1/12
        double fitsInErrorInc = 1.0 * quantum;

        boolean duplicationFound = false;// true if a category or a dataset is
                                         // defined more than once

        int simpleCatFiles = 0;
        int mainCatFiles = 0;
        int dataCatFiles = 0;

        // check release_dir for files, detect duplications
        List<String> errors = new ArrayList<>();
        try {
            retrieveReleaseDirFiles(retrieveFilesInc);
        } catch (ParseException e) {
            // error files found, proceed to further checks
            errors.add(e.toString());
            // The error offset of the ParseException from retrieveReleaseDirFiles carries the
            // number of files that failed FITS verification, so one validation error is counted
            // per such file, not one per exception.
            for (int i = 0; i < e.getErrorOffset(); i++) {
                stat.add(StatType.ERROR_FITS_VALIDATION);
            }
        } catch (Exception e) {
            errors.add(e.toString());
            stat.add(StatType.ERROR_OTHER);
        }
        // used to detect duplications
        Map<String, String> categoryMapOrigin = new HashMap<>();
        Map<Set<String>, String> datasetMapOrigin = new HashMap<>();

        for (String dup : duplicatedFiles.keySet()) {
            errors.add(dup + ": " + "duplicated on disk "
                    + Arrays.toString(duplicatedFiles.get(dup).toArray()));
            stat.add(StatType.ERROR_DUPLICATION);
        }

        logger.info("Parsing release structure from the fits headers.");
        int parsedFiles = 0;
        // HashMap iteration order is unspecified, so which fits counts as the first definition of
        // a category or dataset, and which one is named as the duplicate, can vary between runs.
        for (Iterator<String> names = fitsOnDisk.keySet().iterator(); names
                .hasNext();) {
            parsedFiles++;
            progressBar.increment(structParseInc / fitsOnDisk.keySet().size());
            String fileName = names.next();
            // length checks for the short name
            if (fileName.length() > Constants.MAX_FILENAME_LENGTH) {
                errors.add("Name longer than " + Constants.MAX_FILENAME_LENGTH
                        + " [" + fileName + "]");
                stat.add(StatType.ERROR_OTHER);

            }
            try { // for each fits file, get release structure from its header
                logger.debug(
                        "Parsing the release structure held in the header of fits: "
                                + fileName);

                FitsReleaseStructureParserImp fp = new FitsReleaseStructureParserImp(
                        new File(fitsOnDisk.get(fileName)));
                int parsedIndex = fp.parse();
                indexParsedHeader.put(fileName, parsedIndex);
                failedPreconditionMap.put(fileName, fp.getFailedPreconditions());

                // filling the map <filename, category>
                if (!fp.getCategoryMap().isEmpty()) {
                    for (String fname : fp.getCategoryMap().keySet()) {
                        // For a file already categorized, the first value is kept in categoryMap.
                        // Every later location is appended to categoryLocationMap as a
                        // comma-separated list. Only a different value is an error; a repeat of
                        // the same value is just logged.
                        if (categoryMapOrigin.containsKey(fname)) {
                            // duplication?
                            String previousLoc = categoryLocationMap
                                    .get(fname);
                            if (previousLoc == null) {
                                previousLoc = "";
                                logger.warn(
                                        "Previous location is null for existing category.");
                            }

                            categoryLocationMap.put(fname,
                                    previousLoc + ", " + fp.getFilename());

                            String catgAlready = categoryMap.get(fname);
                            String catgInThisFits = fp.getCategoryMap()
                                    .get(fname);
                            if (catgAlready.equals(catgInThisFits)) {
                                // same val
                                String msg = fname
                                        + ": "
                                        + "category is defined (with the same value) "
                                        + " in " + categoryMapOrigin.get(fname)
                                        + " and " + fp.getFilename();
                                logger.debug(msg);

                            } else {// category noy the same value in duplicated
                                    // definition
                                String msg = "Category of file " + fname
                                        + " found in "
                                        + categoryMapOrigin.get(fname) + " and "
                                        + fp.getFilename();
                                logger.error(msg);
                                errors.add(msg);
                                stat.add(StatType.ERROR_DUPLICATION);
                                duplicationFound = true;
                            }
                        } else {// fine
                            // Catalog kinds are counted only on a file's first definition, so
                            // repeating a category in several headers does not inflate the counts.
                            categoryMapOrigin.put(fname, fp.getFilename());

                            String catg = fp.getCategoryMap().get(fname);
                            categoryMap.put(fname, catg);
                            if (Util.isSimpleCatalog(catg)) {
                                simpleCatFiles++;
                            } else if (Util.isBigCatalogMain(catg)) {
                                mainCatFiles++;
                            } else if (Util.isBigCatalogData(catg)) {
                                dataCatFiles++;
                            }

                            categoryLocationMap.put(fname, fp.getFilename());
                        }
                    }
                }

                // filling the map <filename, dataset>
                if (!fp.getDataset().isEmpty()) {
                    // The dataset is stored even when it duplicates another one, keyed by the name
                    // the header parser reports. Origins are keyed by the whole set, so only
                    // identical member sets count as duplicates.
                    datasetMap.put(fp.getFilename(), fp.getDataset());
                    if (datasetMapOrigin.containsKey(fp.getDataset())) {
                        String originalDefinitionFile = datasetMapOrigin
                                .get(fp.getDataset());
                        String msg = "Duplicated definition of the same dataset found in "
                                + originalDefinitionFile
                                + " and "
                                + fp.getFilename()
                                + ": "
                                + Arrays.toString(fp.getDataset().toArray());
                        logger.error(msg);
                        errors.add(msg);
                        stat.add(StatType.ERROR_DUPLICATION);
                        duplicationFound = true;
                    } else {
                        datasetMapOrigin.put(fp.getDataset(), fp.getFilename());
                    }
                }

                // filling the map <filename, provenance>
                if (!fp.getProvenance().isEmpty()) {
                    provenanceMap.put(fp.getFilename(), fp.getProvenance());
                }

                // filling the map <filename, MD5SUM>
                if (!fp.getMd5sumMap().isEmpty()) {
                    md5SumMap.putAll(fp.getMd5sumMap());
                }

            } catch (Exception e) {
                // Not fits file or not readable: error in the header
                logger.error("Exception for file " + fileName + " , "
                        + parsedFiles + " of " + fitsOnDisk.keySet().size()
                        + ": " + e.toString());
                // A header that fails is recorded and the loop moves on. Entries stored for that
                // file before the exception remain in the maps.
                fitsInError.put(fileName,
                        "Ignoring header. " + e.getMessage());
            }
        }

        // The catalog rules below are checked on the counts gathered above: at most one
        // SCIENCE.CATALOG and at most one SCIENCE.MCATALOG, never SCIENCE.CATALOG together with
        // either of the others, and SCIENCE.CATALOGTILE only alongside SCIENCE.MCATALOG.
        if (simpleCatFiles > 1) {
            String msg = "This release contains more than one file of category SCIENCE.CATALOG, this is not allowed";
            logger.error(msg);
            errors.add(msg);
            stat.add(StatType.ERROR_CATALOG_VALIDATION);
        }
        if (mainCatFiles > 1) {
            String msg = "This release contains more than one file of category SCIENCE.MCATALOG, this is not allowed";
            logger.error(msg);
            errors.add(msg);
            stat.add(StatType.ERROR_CATALOG_VALIDATION);
        }
        if (simpleCatFiles > 0 && mainCatFiles > 0) {
            String msg = "This release contains files of category SCIENCE.CATALOG and SCIENCE.MCATALOG, this is not allowed";
            logger.error(msg);
            errors.add(msg);
            stat.add(StatType.ERROR_CATALOG_VALIDATION);
        }
        if (simpleCatFiles > 0 && dataCatFiles > 0) {
            String msg = "This release contains files of category SCIENCE.CATALOG and SCIENCE.CATALOGTILE, this is not allowed";
            logger.error(msg);
            errors.add(msg);
            stat.add(StatType.ERROR_CATALOG_VALIDATION);
        }
        if (mainCatFiles == 0 && dataCatFiles > 0) {
            String msg = "This release contains files of category SCIENCE.CATALOGTILE but no files of category SCIENCE.MCATALOG, this is not allowed";
            logger.error(msg);
            errors.add(msg);
            stat.add(StatType.ERROR_CATALOG_VALIDATION);
        }
        // More than one SCIENCE.MCATALOG is already reported above, so this case only checks
        // exactly one main file that has no tiles.
        if (mainCatFiles == 1 && dataCatFiles == 0) {
            String msg = "This release contains files of category SCIENCE.MCATALOG but no files of category SCIENCE.CATALOGTILE, this is not allowed";
            logger.error(msg);
            errors.add(msg);
            stat.add(StatType.ERROR_CATALOG_VALIDATION);
        }

        Integer tfields = null;

        // Only catalog files that define a dataset take part. All of them must declare the same
        // TFIELDS, and the first defined value is the reference.
        for (Map.Entry<String, Set<String>> entry : datasetMap.entrySet()) {

            String mainFile = entry.getKey();
            String category = categoryMap.get(mainFile);
            if (category == null || !Util.isCatalog(category)) {
                continue;
            }

            String filePath = fitsOnDisk.get(mainFile);
            if (filePath == null) {
                break;
            }

            try {
                // if it is a catalog BINTABLE, get TFIELDS
                DataTransportFormatHandler dtfh = ValidationUtil
                        .allocateDTFH(filePath);
                int catHeader = Util.findCatalogHeader(dtfh);
                TypedHeaderCard cards[] = dtfh.getFITSCards(catHeader,
                        new String[] { "TFIELDS" });
                if (cards[0].isDefined()) {
                    // A non-numeric TFIELDS throws here and is skipped by the catch below, like an
                    // unreadable header.
                    int currentTfields = Integer.valueOf(cards[0].getValue());
                    if (tfields == null) {
                        tfields = currentTfields;
                    } else if (tfields != currentTfields) {
                        errors.add(
                                "The value of TFIELDS is not the same in all catalog parts");
                    }
                }
            } catch (Exception e) {
                // unreadable catalog headers are skipped in this check
            }
        }

        errors.addAll(checkForRecursiveDatasets(datasetMap, stat));

        if (!fitsInError.keySet().isEmpty()) { // list fits with errors
            logger.warn(fitsInError.keySet().size() + " fits file header "
                    + "produced an error while being parsed for obtaining "
                    + "the release's structure.");
            for (String failedFile : fitsInError.keySet()) {
                progressBar
                        .increment(fitsInErrorInc / fitsInError.keySet().size());
                errors.add(failedFile + ": " + fitsInError.get(failedFile));
                // Files in error get a null category so they still appear as keys of categoryMap.
                // A category already set by another header is not overwritten.
                if (!categoryMap.containsKey(failedFile)) {
                    categoryMap.put(failedFile, null);
                    logger.warn("Added a null category for fits file in error:"
                            + failedFile);
                }
            }
        }
        progressBar.displayPercent(endParsingPercent);
        if (duplicationFound) {
            logger.error("Duplicated definition found while parsing "
                    + "the release's structure.");
        } else {
            logger.debug("No duplicated definitions in the release's "
                    + "structure.");
        }
        // All problems are gathered and thrown together as one ParseException with offset 0. The
        // maps stay filled, so a caller that catches it can still read them.
        if (errors.size() > 0) {
            throw new ParseException(
                    ValidationUtil.joinListString(errors, Consts.NEWLINE), 0);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> provenanceOf(final String filename) {
        logger.trace("");
        if (provenanceMap.containsKey(filename)) {
            return provenanceMap.get(filename);
        }
        return Collections.emptySet();
    }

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
    @Override
    public void setProgressBar(final ProgressBar progressBar,
            final int endParsingPercent) {

        // A null bar keeps the current one. The constructor installs a default, so progressBar is
        // never null.
        if (progressBar != null) {
            this.progressBar = progressBar;
        }

        // The end percentage is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        if (endParsingPercent > 100) {
            this.endParsingPercent = 100;
        } else if (endParsingPercent < 0) {
            this.endParsingPercent = 0;
        } else {
            this.endParsingPercent = endParsingPercent;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setStat(final ValidatorStat stat) {
        logger.trace("");
        // Null is refused so that parse can always count events.
        if (stat == null) {
            logger.error("Null input argument: stat");
            throw new IllegalArgumentException("Null input argument: stat");
        }
        this.stat = stat;
    }

    /**
     * Retrieves all files within the directory given by the constructor.
     * 
     * @param progressBarIncrement
     *            the progress bar percentage assigned to this method
     * @throws Exception
     *             catch this if something goes wrong while getting the files
     *             names, or a ParseException if error files are found and
     *             checkErrorFiles is set
     */
    private void retrieveReleaseDirFiles(double progressBarIncrement)
            throws Exception {

        logger.debug("Retrieving release files from directory: " + releaseDir);
        // 1/10 of this operation increment for listing the files, 8/10 for
        // filtering them and the remaining 1/10 for logging duplicated files
        int parsingPercentNow = progressBar.getLastPercent();// progressbar
                                                             // current
                                                             // percentage
        double quantum = progressBarIncrement / 10;
        progressBar.increment(quantum);// 1/10 of this method
        Vector<String> names = ValidationUtil.allFilePaths(releaseDir);
        logger.info("Retrieved a total of " + names.size()
                + " files from directory: " + releaseDir
                + ". (Now filtering non-fits and marking duplicated files).");
        Iterator<String> it = names.iterator();
        String name;

        // The total is not known while filtering, so the bar blinks instead of showing a
        // percentage.
        progressBar.blink();// percentage is pointless since we do not know the
                            // total number of files
        List<String> invalidFiles = new ArrayList<>();
        while (it.hasNext()) {

            progressBar.increment((8 * quantum) / names.size());// 8/10 of this
                                                                // method
            name = it.next();
            logger.debug("Found file on disk: " + name);
            File f = new File(name);
            // An error file marks its checked file invalid only when that file sits in the same
            // directory. Error files are always dropped from names, so they never reach fullPath
            // or fitsOnDisk.
            Matcher m = Consts.errorFilePattern.matcher(f.getName());
                        
            if (m.matches()) {
                if (names.contains(f.getParent() + "/" + m.group(1))) {
                    invalidFiles.add(m.group(1));
                }
                
                it.remove();
                continue;
            }

            // The key is the base name after resolving links, so two files with the same name in
            // different subdirectories are duplicates. A link is keyed by the name of its target.
            // The first path seen stays in fullPath and fitsOnDisk; later ones only go to
            // duplicatedFiles.
            String cName = f.getCanonicalFile().getName();
            if (fullPath.containsKey(cName)) { // adding to duplications map if
                                               // we
                                               // have a duplication
                logger.debug("Found duplication for " + cName + ": "
                        + fullPath.get(cName) + ", "
                        + f.getCanonicalFile().getAbsolutePath());
                // One duplication is counted per extra copy here, and parse counts one more per
                // duplicated name. A name found 3 times gives 2 counts here and 1 in parse.
                stat.add(StatType.ERROR_DUPLICATION);
                List<String> paths = null;
                if (duplicatedFiles.containsKey(cName)) {
                    paths = duplicatedFiles.get(cName);
                } else {
                    // A new duplicate list starts with the path kept in fullPath, so it lists
                    // every copy found on disk.
                    paths = new ArrayList<>();
                    paths.add(fullPath.get(cName));
                }
                paths.add(f.getCanonicalFile().getAbsolutePath());
                duplicatedFiles.put(cName, paths);
            } else {
                fullPath.put(cName, f.getCanonicalFile().getAbsolutePath());
                if (ValidationUtil.isConsideredFits(name)) {// we have a fits
                                                         // file
                    fitsOnDisk.put(cName, f.getCanonicalFile().getAbsolutePath());
                }
            }
        }

        // Invalid files are reported only when checkErrorFiles is set. The throw skips the
        // duplicate logging and the final bar update, but fullPath, fitsOnDisk and duplicatedFiles
        // are already filled, so parse carries on.
        if (checkErrorFiles && invalidFiles.size() > 0) {
            
            throw new ParseException(
                    "The following files failed FITS verification: "
                            + Arrays.toString(invalidFiles.toArray()),
                    invalidFiles.size());
        }

        // Log duplications for further inspection
        for (String cName : duplicatedFiles.keySet()) {
            progressBar.increment(quantum / duplicatedFiles.keySet().size());
            logger.error("Duplicated file paths will be ignored "
                    + "for the file named " + cName + " . All paths on disk:"
                    + Arrays.toString(duplicatedFiles.get(cName).toArray()));
        }
        // The increment is truncated to an int, so the bar lands on a whole percent. A start of 20
        // with an increment of 13.3 shows 33.
        progressBar.displayPercent(parsingPercentNow
                + (int) progressBarIncrement);// progressbar current percentage

    }

    /** {@inheritDoc} */
    @Override
    public int getIndexParsedHeader(String filename) {
        if (indexParsedHeader.containsKey(filename)) {
            return indexParsedHeader.get(filename);
        }
        // An unknown file reports header index 0.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public String getMd5Sum(String filename) {
        return md5SumMap.get(filename);
    }

    /** {@inheritDoc} */
    @Override
    public List<FailedPrecondition> failedPreconditions(String filename) {
        if (failedPreconditionMap.containsKey(filename)) {
            return failedPreconditionMap.get(filename);
        }
        // An unknown file gets an empty list, not null.
        logger.warn("List of missing checksum not found for file " + filename);
        return Collections.emptyList();
    }

    /**
     * @return the checkErrorFiles
     */
    public boolean isCheckErrorFiles() {
        return checkErrorFiles;
    }

    /**
     * @param checkErrorFiles the checkErrorFiles to set
     */
    public void setCheckErrorFiles(boolean checkErrorFiles) {
        this.checkErrorFiles = checkErrorFiles;
    }

}
