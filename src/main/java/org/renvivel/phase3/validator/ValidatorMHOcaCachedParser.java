package org.renvivel.phase3.validator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DataTransportFormatHandler;
import org.renvivel.oca.fits.DefaultFileFilter;
import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.OCAFileFilter;
import org.renvivel.oca.fits.UndefinedValueException;
import org.renvivel.oca.parser.ASTStart;
import org.renvivel.oca.parser.InterpretationException;
import org.renvivel.oca.parser.OcaParser;
import org.renvivel.oca.parser.ParseException;

/**
 * Both caches are static and keyed by rules file name, so parsed rules and requested keyword lists
 * are shared by all instances for the life of the JVM. All rule resolution happens in the
 * constructor, and its failures are recorded in valid and errorMsg rather than thrown.
 */
public class ValidatorMHOcaCachedParser implements ValidatorOcaParser 
{
    /** The logger */
    private final static Logger logger = Logger.getLogger(ValidatorMHOcaCachedParser.class);
    
    /** The cache of the keywords to read from the files associated with OCA rules */
    private static final ConcurrentMap<String,String[] > keywords = new ConcurrentHashMap<String,String[] >();
    
    /** The cached OCA parsers that have already been created and initialized */
    private static final ConcurrentMap<String,ASTStart> parserStarts = new ConcurrentHashMap<String,ASTStart>();
    
    /** The category of this release */
    private final String category;
    
    /** The error message */
    private String errorMsg;
    
    /** The index of the header to get the rules */
    private final int headerIndex;
    
    /** The name of the FITS */
    private final String fileFullPathName;
    
    /** The DataTransportFormatHandler */
    private final DataTransportFormatHandler dtfh;
    
    /** The I/F to http configuration for OCA rules */
    private final HttpConfMHI httpConf;
    
    /** The factory to build the OCA files */
    private OCASingleFileFactory osff;
    
    
    /** If the parser is in the valid state or not */
    private boolean valid;
    
    /** The name of the OCA rules to apply to the associated file */
    private final HttpConfMHI.OcaRulesKey ocaRulesKey;
    
    /**
     * The object to extract information from the metadata file of
     * the release.
     * 
     * The information is retrieved from OCA rule files:
     * there are different files to apply to different files.
     * 
     * If the metadata file has header index = 0, the header has to verify 
     * two OCA rules:
     * 
     * (1) One rule tells which OCA rule should be used to classify
     *     and parse the header (let's call it the Rules-To-Apply)
     * (2) One rule tells how to classify the header the Rules-To-Apply
     *     
     * OCA rules are saved into text files: the name of the rules file
     * is kept into the local cache.
     * 
     * Both (1) and (2) appy only to Metadata files (header index=0).
     * Data files may or may NOT have an OCA rules.
     * If so, the rules are for their headers.
     * 
     * @param httpConf
     *            the object to get info from the front-end and download files
     * @param fileFullPathName the name of the FITS file to validate
     * @param category the category saved in the metadata file
     * @param fh The DatatransportFormatHandler
     * @param headerIndex the index of the HDU to parse
     * @param offsetFromPrimaryHeaderIndex
     *            The offset from the PrimaryHeaderIndex: typically 0, except 
     *            for files packaging multiple HDUs
     */
    public ValidatorMHOcaCachedParser(
            HttpConfMHI httpConf, 
            String fileFullPathName, 
            String category,
            DataTransportFormatHandler fh,
            int headerIndex,
            int offsetFromPrimaryHeaderIndex)
    {
        // The key matches PRODCATG against the category at the given EXTNUM offset. parseRules
        // later sets its rules file, first to the selection file and then to the resolved rules
        // file.
        this.ocaRulesKey=new HttpConfMHI.OcaRulesKey(new String[] {Consts.CATG_KW},new String[] {category},offsetFromPrimaryHeaderIndex);
        this.fileFullPathName=fileFullPathName;
        this.category=category;
        this.dtfh=fh;
        this.headerIndex=headerIndex;
        this.httpConf=httpConf;
        this.errorMsg="";
        // This must run last, because parseRules reads category, httpConf, dtfh, headerIndex and
        // the path assigned above.
        parseRules();
    }
    
    
    /**
     * Get the name of the OCA rules file to be used for this file
     * 
     * @return The name of the rules file or null if no rules apply
     * 
     */
    private String parseRulesFileName()
        throws ValidatorException, IOException,
        ParseException, InterpretationException, KeywordNotFoundException, UndefinedValueException
    {

        // Requested data must be empty since we want to use read the OCAFILE keyword
        String[] requestedData= new String[0];
        
        // Get the file and the directory
        String[] dirAndFile=OCASingleFileFactory.splitFullPath(this.fileFullPathName);
        String directory=dirAndFile[0];
        String fileName=dirAndFile[1];
        
        OCAFile[] ocaFiles=null;
        OCAFileFilter allFilesFilter = new DefaultFileFilter();
        ArrayList<OCAFile> readFiles= new ArrayList<OCAFile>();
        ArrayList<File> skippedFiles = new ArrayList<File>();
        // PRODCATG and EXTNUM are passed as extra keywords so the selection rules can match on
        // them. For example, an offset of 2 becomes EXTNUM "2".
        Map<String,String> extraKeyword = new HashMap<String,String>();
        extraKeyword.put(Consts.CATG_KW, this.category);
        extraKeyword.put(Consts.EXTNUM, String.valueOf(this.ocaRulesKey.offset));
        
        this.osff = new OCASingleFileFactory(directory, fileName,dtfh);
        this.osff.createOCAFilesWithExtraKeywords(extraKeyword, this.headerIndex,requestedData, allFilesFilter, readFiles, skippedFiles);
        
        ocaFiles=readFiles.toArray(new OCAFile[0]);
        // If no OCA file was read, no rules apply. Returning null leaves the key without a rules
        // file, so hasRulesFile reports false.
        if (ocaFiles.length==0) {
            logger.debug("No OCA rules to be applied for "+fileName+"("+this.fileFullPathName+")");
            return null;
        }
        
        // Exactly one file is expected. Errors are collected first and thrown together at the
        // valid check below.
        if (ocaFiles.length>1) {
            String msg = "Too many OCA rules files ("+ocaFiles.length+")";
            logger.error(msg);
            errorMsg=msg;
            valid=false;
        }
        OCAFile ocaFile =ocaFiles[0];
        if (ocaFile==null) {
            String msg = "Cannot retrieve OCA rules file for "+fileName+"("+this.fileFullPathName+")" ;
            logger.error(msg);
            errorMsg=msg;
            valid=false;
        }
        // parseRules set valid to true just before this call, so only the two checks above can
        // make it false here.
        if (!valid) {
            throw new ValidatorException(errorMsg);
        }
        // The key still points to the selection rules file at this point, so this classification
        // uses the selection rules to compute OCAFILE.
        ASTStart start=getParserStart();
        ocaFiles = start.classify(new OCAFile[] { ocaFile});
        ocaFile=ocaFiles[0];
        String val = "";
        Iterator<String> it = start.getMetaKeywordCorpus().iterator();
        while (it.hasNext()) {
            String kw=it.next();
            // Only the OCAFILE meta keyword matters. If the corpus lacks it, val stays "" and the
            // method returns null.
            if (kw.equals(Consts.OCAFILE)) {
                val = ocaFile.getKeywordValue(kw);
                break;
            }
        }
        // An empty OCAFILE value means no further rules apply. null is returned so that
        // hasRulesFile reports false.
        if (val.equals("")) {
            val=null;
            logger.debug(this.fileFullPathName+" does not need to be validated with OCA rules");
        } else {
            logger.debug(this.fileFullPathName+" is validated with OCA rules: "+val);
        }
        return val;
    }
    
    /**
     * @see ValidatorOcaParser#getClassification(boolean) 
     */
    @Override
    public Map<String, String> getClassification(boolean internal) 
            throws IOException, ParseException, InterpretationException, 
                KeywordNotFoundException, UndefinedValueException, ValidatorException 
    {
        logger.trace("");
        // The invalid state is sticky: only parseRules sets valid to true, and it runs only in the
        // constructor.
        if (!this.valid) {
            throw new ValidatorException("Invalid OCA Parser: "+errorMsg);
        }
        
        // Callers should check hasRulesFile first. When the rules file is null, this lookup on a
        // ConcurrentHashMap throws NullPointerException.
        String[] requestedData = keywords.get(this.ocaRulesKey.getAssociateOcaRuleFile());
        if (requestedData==null) {
            this.errorMsg="Null requestedData for "+this.ocaRulesKey.getAssociateOcaRuleFile();
            this.valid=false;
            logger.error(this.errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
        
        Map<String,String> classification = new HashMap<String,String>(); 
        
        // Get the file and the directory
        String[] dirAndFile=OCASingleFileFactory.splitFullPath(this.fileFullPathName);
        String directory=dirAndFile[0];
        String fileName=dirAndFile[1];
        
        OCAFile[] ocaFiles=null;
        OCAFileFilter allFilesFilter = new DefaultFileFilter();
        ArrayList<OCAFile> readFiles= new ArrayList<OCAFile>();
        ArrayList<File> skippedFiles = new ArrayList<File>();
        
        // Read the metadata that are used in the OCA rules
        this.osff = new OCASingleFileFactory(directory, fileName,dtfh);
        // Unlike parseRulesFileName, no extra keywords are added here; only the keywords requested
        // by the resolved rules file are read.
        this.osff.createOCAFiles(this.headerIndex,requestedData,allFilesFilter,readFiles,skippedFiles);
        
        ocaFiles=readFiles.toArray(new OCAFile[0]);
        if (ocaFiles.length==0) {
            String msg = "Cannot retrieve Metadata structure from file ("+this.fileFullPathName+")" ;
            logger.error(msg);
            this.errorMsg=msg;
            this.valid=false;
        }
        if (ocaFiles.length>1) {
            String msg = "Too many retrieved Metadata structures ("+ocaFiles.length+")";
            logger.error(msg);
            errorMsg=msg;
            valid=false;
        }
        
        // This guards the index when nothing was read, and the resulting null is reported just
        // below.
        OCAFile ocaFile = ocaFiles.length>0 ? ocaFiles[0] : null;
        if (ocaFile==null) {
            String msg = "Cannot build metadata structure for "+fileName+"("+this.fileFullPathName+")" ;
            logger.error(msg);
            errorMsg=msg;
            valid=false;
        }
        // P3ORIG is set before classification so the rules can tell internal (IDP) from external
        // (EDP) products.
        if (ocaFile!=null) {
            if (internal) {
                ocaFile.setCard("P3ORIG", "IDP");
            } else {
                ocaFile.setCard("P3ORIG", "EDP");
            }
        }
        
        if (!this.valid) {
            throw new ValidatorException(this.errorMsg);
        }
        // The key now points to the resolved rules file, so this returns that file's parser, not
        // the selection parser.
        ASTStart start=getParserStart();
        ocaFiles = start.classify(new OCAFile[] { ocaFile});
        ocaFile=ocaFiles[0];
        logger.debug(ocaFile.getFilename()+" has been classified. Extract the metakeywords.");
        
        String msg=ocaFile.getFilename()+" has classification: | ";
        Iterator<String> it = start.getMetaKeywordCorpus().iterator();
        while (it.hasNext()) {
            String kw=it.next();
            String val = ocaFile.getKeywordValue(kw);
            msg=msg+kw+"="+val+" | ";
            classification.put(kw, val);
        }
        logger.debug(msg);
        return classification;
    }

    /**
     * @see ValidatorOcaParser#getErrorMsg()
     */
    @Override
    public String getErrorMsg() 
    {
        return this.errorMsg;
    }

    /**
     * @see ValidatorOcaParser#isValid()
     */
    @Override
    public boolean isValid() 
    {
        return this.valid;
    }

    
    /**
     * Retrieve the parser for a given OCA rules or create a new one
     * if it is not already in memory
     * Since this method can be synchronized, getting or creating a parser 
     * goes on without concurrency.
     *
     * @return The parser for the given OCA rules
     * @throws IOException 
     *            In case of error getting as a stream the rules from the front-end
     *            or in helper data ftp server
     * @throws ParseException
     *            In case of error parsing the OCA rules
     */
    private synchronized ASTStart getParserStart()
        throws IOException, ParseException
    {
        logger.trace("");

        // This check runs on every call, before the cache, so an invalid category fails even when
        // a parser for the file is already cached.
        if (!this.httpConf.isValid(category)) {
            throw new IOException (category+" is an invalid category: cannot open its metadata rules.");
        }
        
        // The lock is per instance, so two instances can both miss and parse the same file.
        // putIfAbsent keeps the first stored result, and the get below returns that one to both.
        if (!parserStarts.containsKey(this.ocaRulesKey.getAssociateOcaRuleFile())) {
            logger.debug("Creating OCA parser for: "+this.ocaRulesKey.getAssociateOcaRuleFile());
            try (InputStream is = this.httpConf.getFileStream(this.ocaRulesKey.getAssociateOcaRuleFile())) {
                OcaParser parser = new OcaParser(is);
                // Start() runs before putIfAbsent, so a parse error caches nothing and the next call
                // tries again.
                parserStarts.putIfAbsent(this.ocaRulesKey.getAssociateOcaRuleFile(), parser.Start());
            }
        }
        return parserStarts.get(this.ocaRulesKey.getAssociateOcaRuleFile());
    }
     
    
    /**
     * Build the list of valid keywords that the parameter can accept
     * for the rules in the given OCA rules file.
     *  
     * The keywords are cached for the given rules file.
     * Nothing happen if the rules have been already parsed.
     *  
     * @param filename The name of the OcaRule file in the helper data ftp
     *                 server
     * @throws IOException In case of problem opening the input file (empty)
     * @throws ParseException In case of problem parsing the input
     */
    private void parseRulesFromFile(String filename) 
            throws IOException, ParseException
    {
        if (filename==null || filename.equals("")) {
            logger.debug("Empty rule filename - nothing to parse.");
            return;
        }
        if (keywords.containsKey(filename)) {
            logger.debug("Rules for: "+filename+" were already parsed");
            return;
        }
        logger.info("Parsing OCA rules for:"+filename);
        // getParserStart loads by the key's rules file, not by filename, so callers must set the
        // key to filename before calling.
        ASTStart start=getParserStart();
        String[] requestedData = start.getRequestedData();
        keywords.putIfAbsent(filename,requestedData);
        logger.debug("Rules parsed and keywords cached for "+filename);
    }

    /**
     * Parse the OCA rules file for a given category and 
     * cache all the keywords for all OCA rules files.
     *
     */
    private void parseRules()
    {
        String methodName = "ValidatorOcaCachedParser::parseRules";
        logger.trace(methodName);
        // This call is outside the try block, so an exception from it propagates out of the
        // constructor instead of marking the parser invalid.
        String selectRulesFile = this.httpConf.getSelectionRulesFileName(category);
        
        try {
            // valid is set to true first so that parseRulesFileName only has to report its own
            // errors.
            valid=true;
            // Parse the rules that select which rules are to be applied
            // Parse the metadata in the tarball
            this.ocaRulesKey.setAssociateOcaRuleFile(selectRulesFile);
            parseRulesFromFile(this.ocaRulesKey.getAssociateOcaRuleFile());
            
            // Now get the name of the file containing the rules associated with this tarball
            String rulesFileName=parseRulesFileName();
            // The key must point to the resolved file before parseRulesFromFile runs, because the
            // parser is loaded by key. A null name skips the second parse.
            this.ocaRulesKey.setAssociateOcaRuleFile(rulesFileName);
            parseRulesFromFile(rulesFileName);
            
        } catch (Exception e) {
            errorMsg = "Error parsing metadata rules for file "+
                fileFullPathName+" , header index = "+
                headerIndex+
                " - Details are reported in the log file.";
            logger.error (e.toString());
            // On any failure the rules file is cleared, so hasRulesFile reports false and
            // getRulesFilename returns null.
            this.ocaRulesKey.setAssociateOcaRuleFile(null);
            valid=false;
        }
    }
    
    /**
     * @see ValidatorOcaParser#hasRulesFile()
     */
    @Override
    public boolean hasRulesFile() 
    {
        String methodName = "ValidatorOcaParser::hasRulesFile";
        logger.trace(methodName);
        return this.ocaRulesKey.getAssociateOcaRuleFile()!=null;
    }
    
    /**
     * @see ValidatorOcaParser#getRulesFilename()
     */
    @Override
    public String getRulesFilename() 
    {
        String methodName = "ValidatorOcaParser::getrulesFilename";
        logger.trace(methodName);
        return this.ocaRulesKey.getAssociateOcaRuleFile();
    }

}
