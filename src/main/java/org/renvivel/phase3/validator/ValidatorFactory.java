package org.renvivel.phase3.validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.renvivel.oca.fits.DataTransportFormatHandler;

/**
 * This class is used to retrieve all necessary objects from 'ValidatorSetup'
 * used within the Validator.
 * One can retrieve methods for creating either HTTP configuration objects, Parser objects
 * and the ValidatorManager itself.
 */
public class ValidatorFactory 
{
    /** This is the string used to identify the I/F or real class implementing 'HttpConfI' */
    public static final String HTTP_CONF="org.renvivel.phase3.validator.HttpConfImp"; 
    
    /** This is the string used to identify the I/F or real class implementing 'ReleaseParser' */
    public static final String RELEASE_PARSER="org.renvivel.phase3.validator.ReleaseParserImp";
    
    /** This is the string used to identify the I/F or real class implementing 'ValidatorManager' */
    public static final String VALIDATOR_MANAGER="org.renvivel.phase3.validator.ValidatorManagerImp";
    
    /** This is the string used to identify the I/F or real class implementing 'ValidatorOcaParser' */
    public static final String VALIDATOR_OCA_PARSER="org.renvivel.phase3.validator.ValidatorOcaParserImp";
    
    /** The logger */
    private final static Logger logger = Logger.getLogger(ValidatorFactory.class);
    
    /** The class implementing the mockups */
    private Properties mockups=null;
    
    /** The setup */
    private ValidatorSetup setup=null;
    
    /**
     * Build the ValidatorFactory
     * 
     * @param setup The setup for the validator 
     */
    public ValidatorFactory(ValidatorSetup setup) 
    {
        // Every create method reads setup later, so a null is rejected here rather than failing at
        // first use.
        if (setup==null) {
            logger.error("Null input argument: setup");
            throw new IllegalArgumentException("Null input argument: setup");
        }
        this.setup=setup;
        
        ValidatorConfiguration config = setup.getConfiguration();
        if (config==null) {
            logger.error("Null configuration object.");
            throw new IllegalArgumentException("Null configuration object.");
        }
        
        // Specific configuration to comply with the Phase 3 verification
        if (config.isTrue("validator.accept.leading.0")){
            // This sets a static switch on FitsReleaseStructureParserImp, so it affects every
            // parser in the JVM. The factory only ever turns it on, never off.
            FitsReleaseStructureParserImp.acceptLeading0InIndexes(true);
        }
        
        // Read the mockups if file is specified in the configuration file
        String mockupPropertiesFile=config.getOptionValue("validator.mockup.file");
        // With no mockup file, mockups stays null and getMockup returns null for every class, so
        // all create methods build the real implementations.
        if (mockupPropertiesFile==null || mockupPropertiesFile.equals("")) {
            return;
        }
        try {
            // The classpath is tried first, and the value is treated as a disk path only when no
            // such resource exists.
            InputStream is =  ClassLoader.getSystemResourceAsStream(mockupPropertiesFile);
            if (is==null) {
                logger.debug("Cannot find as resource the mockup properties. Trying as disk file ["+mockupPropertiesFile+"]");
                is = new FileInputStream(new File(mockupPropertiesFile));
            }
            if (is==null) {
                logger.warn("The mockup properties could not be found as resource nor as file ["+mockupPropertiesFile+"]");
                return;
            } else {
                logger.info("Reading the mockup properties ["+mockupPropertiesFile+"]");
            }
            mockups = new Properties();
            try {
                mockups.load(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            logger.error(e.toString());
            mockups=null;
        }
    }
    
    /**
     * Create an object acting as in interface with the archive to get
     * the file of a release
     * The object will not contact the front-end to retrieve the files.
     * Instead it just checks the file in the local disk.
     * 
     * @return
     *            An object acting as an I/F to the archive
     */
    public ArchivedFilesClient createArchivedFilesClient() 
    {
        ValidatorConfiguration config = setup.getConfiguration();
        
        // This always returns the local-disk client; no mockup lookup applies here.
        return new NullArchivedFilesClient(config);
    }
    
    /**
     * Create an object implementing the HttpConf to interact
     * with the front-end.
     * 
     * @return
     *          The object that interact with the front-end
     * @throws ValidatorException 
     *            In case of error building the object
     */
    public HttpConfMHI createHttpConf() throws ValidatorException 
    {
        // Any exception from building the object is wrapped in ValidatorException.
        try {
            return new HttpConfMH(setup.getConfiguration());
        } catch (Exception e) {
            throw new ValidatorException(e);
        }
    }
    
    /**
     * Create an object able to parse a release
     * 
     * @return
     *          An object able to parse a release
     * @throws IOException
     *          In case of errors reading the directory containing the release
     * @throws ValidatorException
     *          In case of errors building the mockup parser
     */
    public ReleaseParserWithExtraInfo createParser() throws IOException, ValidatorException 
    {
        ValidatorConfiguration config = setup.getConfiguration();
        String constructorParameter=config.getOptionValue(ValidatorConfiguration.RELEASE_DIR.name);
        // Mockup properties are keyed by the real class names in the constants above. For example,
        // "org.renvivel.phase3.validator.ReleaseParserImp=some.Other" selects some.Other.
        String mockupClassName=getMockup(RELEASE_PARSER);
        if (mockupClassName==null) {
            String fv =config.getOptionValue(ValidatorConfiguration.FITSVERIFY.name);
            ReleaseParserImp rp = new ReleaseParserImp(constructorParameter);
            // Error-file checking is enabled only when the FITSVERIFY option equals its default
            // value; any other value leaves it off.
            if (fv.equals(ValidatorConfiguration.FITSVERIFY.defaultValue)) {
                rp.setCheckErrorFiles(true);
            }
            return rp;
        } else {
            logger.info("Creating a mockup parser of type: "+mockupClassName);
            // Create the MockUp object with reflection
            // The mockup class shall have a constructor
            // with a String as a single parameter
            try {
                Class<?> mockupClass=Class.forName(mockupClassName);
                // The mockup needs a public constructor taking a single String. It receives the
                // release directory, the same value the real parser gets.
                Constructor<?> constructor=mockupClass.getConstructor(new Class[] { String.class });
                // A class that does not implement ReleaseParserWithExtraInfo fails this cast. Like
                // any other reflection failure, it is reported as ValidatorException.
                return (ReleaseParserWithExtraInfo)constructor.newInstance(constructorParameter);
            } catch (Exception e) {
                logger.error(e.toString());
                throw new ValidatorException(e);
            }
        }
    }
    
    /**
     * Return a  parser able to parse  updates of a release
     * 
     * @return
     *         The parser for updates
     * @throws IOException
     *             In case of errors reading the directory containing the release
     * @throws ValidatorException
     *             In case of errors loading the parser
     */
    public ReleaseParserWithExtraInfo createUpdateParser() throws ValidatorException, IOException 
    {
        ValidatorConfiguration config = setup.getConfiguration();
        String constructorParameter=config.getOptionValue(ValidatorConfiguration.RELEASE_DIR.name);
        
        // There is no mockup lookup here; update parsing always uses ReleaseUpdateParser.
        return new ReleaseUpdateParser(constructorParameter);
    }
    
    /**
     * Build the ValidatorManager.
     *
     * The validator manager will extract the components
     * implementing the validation algorithm from the setup.
     *  
     * @return
     *         The manager to perform the validation 
     * @throws ValidatorException
     *         In case of errors building the mockup manager
     */
    public ValidatorManager createValidatorManager() throws ValidatorException 
    {
        String mockupClassName=getMockup(VALIDATOR_MANAGER);
        if (mockupClassName==null) {
            return new ValidatorManagerImp(setup);
        } else {
            logger.info("Creating a mockup object of type: "+mockupClassName);
            // Create the MockUp object with reflection
            // The mockup class shall have a constructor
            // with a ValidatorSetup as a single parameter
            try {
                Class<?> mockupClass=Class.forName(mockupClassName);
                // The mockup needs a public constructor taking a single ValidatorSetup, and it
                // receives this factory's setup.
                Constructor<?> constructor=mockupClass.getConstructor(new Class[] { ValidatorSetup.class });
                return (ValidatorManager)constructor.newInstance(setup);
            } catch (Exception e) {
                logger.error(e.toString());
                throw new ValidatorException(e);
            }
        }
    }
    
    /**
     * Create the parser for the OCA rules.
     * 
     * @param fileFullPathName
     *     The name of the file to validate
     * @param extCategory The category of the release
     * @param fh The DataTransportFormatHandler
     * @param headerIndex The index of the header in the FITS file to compare
     * @param offset The value of the OCA EXTNUM keyword
     * @return the ValidatorOcaParser
     * @throws ValidatorException In case of parsing errors
     */
    public ValidatorOcaParser createValidatorOcaParser(String fileFullPathName, String extCategory, DataTransportFormatHandler fh, int headerIndex,int offset) throws ValidatorException
    {
        // The HTTP configuration is taken from the setup, not from createHttpConf, so the parser
        // uses whatever object the setup holds.
        HttpConfMHI httpConf=this.setup.getHttpConf();
        return new ValidatorMHOcaCachedParser(httpConf, fileFullPathName, extCategory, fh, headerIndex, offset);
    }
    
    /**
     * Get the mockup class from the properties file
     *
     * @param realClassName The name of the class of the object to mockup
     * @return The mockup class or null if no mockup has been defined
     */
    private String getMockup(String realClassName)
    {
        if (mockups==null) {
            return null;
        }
        String mockupClassName=mockups.getProperty(realClassName);
        if (mockupClassName==null) {
            return null;
        }
        // A mockup mapped to its own real class name counts as no mockup, so the normal
        // constructor path is taken instead of reflection.
        if (realClassName.equals(mockupClassName)) {
            return null;
        } else {
            return mockupClassName;
        }
    }
    
}
