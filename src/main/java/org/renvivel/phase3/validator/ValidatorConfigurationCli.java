package org.renvivel.phase3.validator;

import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/**
 * Parse command line to construct Validator application configuration.
 *
 * <p>
 * Allowed command line options are given by elements of the inner enum
 * {@link ValidatorConfiguration.OptionNames}, and mandatory options are configured by the
 * attribute 'List<String> mandatoryConfigurationValues'.
 * </p>
 *
 * <p>Values from a configuration file are considered after parsing the command line options.</p>
 */
public class ValidatorConfigurationCli implements ValidatorConfiguration {

  /** Logger. */
  private static final Logger logger = Logger.getLogger(ValidatorConfigurationCli.class);

  /** Maps long command line option names to names of configuration options. */
  private Map<String, String> cli2conf = null;

  /** Maps names of configuration options to long command line option names. */
  private Map<String, String> conf2cli = null;

  /** The structured command line object. Initialized to null. */
  private CommandLine cml = null;

  /** A simple Properties wrapper to configuration values. Initialized to null. */
  private Properties configuration = null;

  /** The list of mandatory names (OptionNames' name value) needed to start the application. */
  private final List<String> mandatoryConfigurationValues;

  /**
   * Association between the usual {@link Option} used to create the {@link Options} and the
   * application specific {@link ValidatorConfiguration.OptionNames} objects containing all the Strings parameters to retrieve options' values.
   * Initialized to null.
   */
  private Map<Option, OptionNames> option2optionName = null;

	/**
	 * The set of all allowed command line options.
	 * Initialized to null.
	 */
	private Options options = null;

  /**
   * Default constructor.
   *
   * @param cmdLineArgs the argument array from the command line.
   * @throws ValidatorException
   *           if some configuration value is not set, or it has a bad value, or there are
   *           wrong command line arguments.
   */
  public ValidatorConfigurationCli(final String[] cmdLineArgs) throws ValidatorException {
    // validator.at.eso has no command line option and must come from /validator.properties or a -D
    // system property, so its missing-value message names no option. URL's option is registered
    // only when validator.at.eso is true; otherwise URL cannot come from the command line or the
    // configuration file.
    mandatoryConfigurationValues = Arrays.asList("validator.at.eso",
			RELEASE_DIR.name, FITSVERIFY.name,
			THREADS.name, URL.name, MODIFICATION_TYPE.name);

    // This must run before parsing, because it builds the Options and the name maps used below.
    doInternalConfiguration();

    // create the command line parser
    final CommandLineParser parser = new PosixParser();

    // must be at this level here assigning the field of the instance ValidatorConfigurationCli
    // In this way when the Main.Validator object will use the methods
    // of the ValidatorConfigurationCli to retrieve a value, these methods
    // will be able to uses this instance {@link CommandLine} variable and
    // its methods
    try {
      // parse the command line arguments
      cml = parser.parse(options, cmdLineArgs);

    } catch (final Exception e) {
      logger.error("Error parsing command line: " + e.toString());
      throw new ValidatorException(e);
    }

    // Check for unrecognized option in command line
    if (cml.getArgs().length > 0) {
      final String msg = "Unrecognized option in command line: " + Arrays.toString(cml.getArgs());
      logger.error(msg);
      throw new ValidatorException(msg);
    }

    // copy user defined options into configuration

    final Option[] processedOptions = cml.getOptions();
    boolean confFileFromCli = false;
    for (final Option po : processedOptions) { // iterate over user's specified options
      final String key = po.getLongOpt();
      // Flag options carry no value and are stored as "". checkConfiguration only tests for key
      // presence, so such flags still count.
      String value = po.getValue();
      if (value == null)
        value = "";

      if (CONF_FILE_PATH.longCli.equals(key))
        confFileFromCli = true;

      // Every registered option was created through createOption, so each long name has an entry
      // in cli2conf.
      configuration.setProperty(cli2conf.get(key), value);
    }

    // load and add to current configuration the content of a configuration
    // file, if provided from command line
    if (confFileFromCli) {
      final String confFile = configuration.getProperty(CONF_FILE_PATH.name);
      final Properties confFileProperties = new Properties();
      try (FileReader reader = new FileReader(confFile)) {
        confFileProperties.load(reader);
      } catch (final Exception e) {
        logger.error("Error loading configuration file (" + CONF_FILE_PATH.name + " = " + confFile
          + "). " + e.toString());
        throw new ValidatorException(e);
      }
      logger.debug("Adding to configuration the content of file " + confFile);
      addPropertiesToConfiguration(confFileProperties);
    }

    for (final String confVal : mandatoryConfigurationValues) {
      // Values are logged before validation; a missing value shows as empty.
      logger.info("Configured value " + confVal + "=" + getOptionValue(confVal));
    }

    // This call can end the process for the show, help and version options.
    checkConfiguration();
  }

  /**
   * Handles the show/help/version/verbose options and checks that the mandatory values are
   * present and that modification type and number of threads are valid.
   *
   * @throws ValidatorException if a value is missing or not valid.
   */
  public void checkConfiguration() throws ValidatorException {

    // show, help and version each exit with status 0 before the mandatory checks run, so they work
    // without the required options. They are tested in this order.
    if (configuration.containsKey(SHOW.name)) {
      printConf();
      System.exit(0);
    }

    if (configuration.containsKey(HELP.name)) {
      printHelp();
      System.exit(0);
    }

    if (configuration.containsKey(VERSION.name)) {
      printMetaConf();
      System.exit(0);
    }


		// Verbose logging takes effect before validation, so the messages below are already at
		// DEBUG.
		if (configuration.containsKey(VERBOSE_MODE.name)) {
		  ValidationUtil.setDebugLog(true);
		}

		// check that all mandatory arguments are defined
		boolean missingValue = false;
		String missingNeededMsg = "";
		// All missing keys are gathered into one message rather than failing on the first one.
		for (final String key : mandatoryConfigurationValues) {
			if (configuration.getProperty(key) == null) {
				String errMsg = "Missing configuration value";
				if (conf2cli.containsKey(key)) {
					errMsg += " from command line: " + conf2cli.get(key);
				}
				errMsg += " (" + key + "). ";
				logger.error(errMsg);
				missingNeededMsg += errMsg;
				missingValue = true;
			}
		}

		// if there are missing arguments, stop the execution
		if (missingValue) {
			throw new ValidatorException(missingNeededMsg);
		}

		// The value is trimmed, compared without case and stored back in lowercase. For example
		// "Create " becomes "create", and anything other than create or update is rejected.
		String modificationType = configuration
			.getProperty(ValidatorConfiguration.MODIFICATION_TYPE.name).trim();
		if (modificationType.toLowerCase().equals("update".toLowerCase())) {
			logger.debug("modification type input " + modificationType
				+ " is the allowed possible value: " + "update");
			configuration.setProperty(ValidatorConfiguration.MODIFICATION_TYPE.name,
				"update");
		} else if (modificationType.toLowerCase().equals("create".toLowerCase())) {
			logger.debug("modification type input " + modificationType
				+ " matches with possible value:" + "create");
			configuration.setProperty(ValidatorConfiguration.MODIFICATION_TYPE.name,
				"create");
		} else {
      final String msg = "Cannot understand the modification type for this release ("
        + modificationType + "). Please give as input either " + "create"
        + " or " + "update";
			logger.error(msg);
			throw new ValidatorException(msg);
		}

		// "0" is accepted, "-1" is rejected, and "2.5" or "" fail parsing. The ValidatorException
		// thrown for negatives is not caught by the NumberFormatException handler.
		String numberOfThread = configuration
			.getProperty(ValidatorConfiguration.THREADS.name).trim();
		try {
			Integer t = Integer.parseInt(numberOfThread);
			if (t < 0) {
        final String msg = "Negative number of threads the input (" + numberOfThread
          + "). Please specify as number greate or equal to 0.";
				logger.error(msg);
				throw new ValidatorException(msg);
			}
		} catch (NumberFormatException e) {
      final String msg = "Error interpreting as number of threads the input (" + numberOfThread
          + ") : ";
			logger.error(msg + e.toString());
			throw new ValidatorException(msg + e.getMessage());
		}

    logger.debug("Full Configuration: " + Arrays.toString(configuration.entrySet().toArray()));

  }

  /**
   * @see ValidatorConfiguration#getOptionValue(String)
   */
  @Override
  public String getOptionValue(final String option) {
    if (option == null) {
      logger.error("Null input argument: option");
      throw new IllegalArgumentException("Null input argument: option");
    }
    // Callers never get null; an unset option reads as "".
    String val = configuration.getProperty(option);
    if (val == null) {
      logger.debug("Value for " + option + " not set in configuration, returning the empty string.");
      val = "";
    }
    return val;
  }

  /**
   * @see ValidatorConfiguration#isTrue(String)
   */
  @Override
  public boolean isTrue(final String option) {
    if (option == null) {
      logger.error("Null input argument: option");
      throw new IllegalArgumentException("Null input argument: option");
    }
    final String value = configuration.getProperty(option);
    if (value == null) {
      return false;
    }
    // Only the first letter counts: "t", "True" and "tx" are true, while "yes" and an unset value
    // are false.
    return value.toUpperCase().startsWith("T");
  }

  /**
   * @see ValidatorConfiguration#setOptionValue(String,String)
   */
  @Override
  public void setOptionValue(final String optionName, final String optionValue)
    throws ValidatorException {
    if (optionName == null) {
      logger.error("Null input argument: optionName");
      throw new IllegalArgumentException("Null input argument: optionName");
    }
    logger.debug("Programmmatically setting configuration option " + optionName + "="
      + optionValue);
    // The whole configuration is re-validated after each change. If show, help or version is
    // present, the process exits.
    configuration.setProperty(optionName, optionValue);
    checkConfiguration();
  }

  /**
   * Add parameters to modify the current configuration without the direct use of the command line.
   * The parameters can occur recognized by
   * a command line option long/short name, or by the same key found in the ValidatorConfiguration interface (doInternalConfiguration() method creates only
   * these ValidatorConfiguration's values in the internal {@link #configuration} object).
   *
   * <p><b>NOTE:</b> this method needs that the doInternalConfiguration method has already been used:
   * it needs to access to the option2optionName map created by the former.</p>
   *
   * @param source
   *          a set of parameters in this form "key=value", e.g. as in a typical properties file
   */
  // Note: this method allows the running of the Validator with Options just like
  // they were command line arguments,e.g.
  // --release-directory "/path/to/release" --number-of-threads 2
  // using the short name or long name of the Options.
  private void addPropertiesToConfiguration(final Properties source) {

    // create a list of {@link OptionNames} from the list of internal {@link Options}
    // to loop on them to configure the validator instance properties
    final List<OptionNames> opNames = new ArrayList<OptionNames>();
    // Only registered options are read. Keys of unregistered options, such as URL when
    // validator.at.eso is false, are ignored in the source.
    for (final Object opt : options.getOptions()) {
      opNames.add(option2optionName.get(opt));
    }

    for (final OptionNames opn : opNames) {
      // check input and take interesting values
      if (opn == null) {
        final String msg = "NULL option object in input.";
        logger.error(msg);
        throw new IllegalArgumentException(msg);
      }
      if (opn.longCli == null) {
        final String msg = "NULL long command line name for " + opn.name;
        logger.error(msg);
        throw new IllegalArgumentException(msg);
      }
      String valueConf = null;
      String keyConf = null;
      // Note: this search doesn't mean that a configuration value was set
      // in command line: it only looks for values in the input source
      // among short/long option names or strings in the
      // ValidatorConfiguration interface
      if ((opn.longCli != null) && source.containsKey(opn.longCli)) {
        valueConf = source.getProperty(opn.longCli);
        keyConf = opn.name;
      } else if ((opn.shortCli != null) && source.containsKey(opn.shortCli)) {
        valueConf = source.getProperty(opn.shortCli);
        keyConf = opn.name;
      } else {
        if (!source.containsKey(opn.name)) {
          logger.trace("value not present in config file for " + opn.name);
          continue;
        }
        valueConf = source.getProperty(opn.name);
        keyConf = opn.name;
      }

      if (valueConf == null) {
        valueConf = "";
      }

      // fill up configuration (setting / overwriting values)
      logger.debug("Setting (from conf file) configuration value " + keyConf + "=" + valueConf);
      // An existing value, for example one from the command line, is overwritten.
      configuration.setProperty(keyConf, valueConf);
    } // for options
  }

  /**
   * Add parameters from system to configuration file.
   */
  private void addSystemPropertiesToConfiguration() throws ValidatorException {
    // set configuration values taken from the system (java -D...)
  	final List<String> stringValueFromSys = Arrays.asList("validator.mockup.file");
  	// These values are normalised to "T" or "F" from their first letter, ignoring case. They
  	// override /validator.properties and are later overridden by command line values.
  	final List<String> booleanFromSys = Arrays.asList("validator.at.eso",
			"validator.accept.leading.0",
			"validator.enable.hdr.files");

    String spconf = null;
    for (final String sysOption : booleanFromSys) {
      spconf = System.getProperty(sysOption);
      if (spconf == null) // not set as system property
      {
        continue;
      }
      // save properties having the T or F (true/false) case-insensitive value
      if (spconf.toUpperCase().startsWith("T")) {
        configuration.setProperty(sysOption, "T");
      } else if (spconf.toUpperCase().startsWith("F")) {
        configuration.setProperty(sysOption, "F");
      } else {
        final String msg = "Unrecognized sysyem property value for " + sysOption
          + " (Set one of T,t,True,true,F,f,False,false or leave it unset).";
        logger.error(msg);
        throw new ValidatorException(msg);
      }
    }

  	for (final String sysOption : stringValueFromSys) {
  		// String system properties are copied verbatim, with no validation.
  		spconf = System.getProperty(sysOption);
  		if (spconf != null) {
  			configuration.setProperty(sysOption, spconf);
  		}
  	}
  }

  /**
   * Provided an OptionNames enum object, extract it properties to create an {@link Option}
   * with name = confOption.name, passing also a short/long option name for the internal
   * mapping structures.
   *
   * @param confOption
   * @return a configured Option object.
   */
  private Option createOption(final OptionNames confOption) {
    // All three maps are filled here, so every option must be created through this method.
    // Otherwise the file lookup and the missing-value messages would not find it.
    final Option o = new Option(confOption.shortCli, confOption.longCli, confOption.hasArg,
      confOption.description);
    option2optionName.put(o, confOption);
    cli2conf.put(confOption.longCli, confOption.name);
    conf2cli.put(confOption.name, confOption.longCli);
    return o;
  }

	private void configureHdrFiles(){

		boolean val = false;
		// An unset or empty value means false. This runs only during internal configuration, so
		// later command line or file values do not change the static flag.
		if (!getOptionValue("validator.enable.hdr.files").equals("")) {
			val = isTrue("validator.enable.hdr.files");
		}
		ValidationUtil.setAcceptHdrFilesAsFits(val);
	}

  /**
   * Initial configuration of the instance configuration object.
   * All these configured Strings constitute all the possible accessible options.
   *
   * @throws ValidatorException
   */
  private void doInternalConfiguration() throws ValidatorException {
    cli2conf = new HashMap<String, String>();
    conf2cli = new HashMap<String, String>();
    option2optionName = new HashMap<Option, OptionNames>();
    configuration = new Properties();

    // copy general settings from configuration properties file
    try {
      // A missing resource gives a null stream, so load fails and the failure is wrapped in a
      // ValidatorException.
      final InputStream is = this.getClass().getResourceAsStream("/validator.properties");
      configuration.load(is);
      is.close();

      String confStr = "";
      final Enumeration keys = configuration.propertyNames();
      while (keys.hasMoreElements()) {
        final String key = (String) keys.nextElement();
        final String value = configuration.getProperty(key);
        confStr += key + "=" + value + " ";
      }
      logger.debug("Loaded from internal configuration file: " + confStr);
    } // try load
    catch (final Exception e) {
      logger.error("Cannot load as resource the internal configuration file (/validator.properties)");
      throw new ValidatorException(e);
    }

		// System properties are applied after the internal file so they override it. They must
		// also precede the validator.at.eso test below.
		addSystemPropertiesToConfiguration();

    // -------------------------------------------------
    // create the boolean Options and value Options.
    // -------------------------------------------------
    options = new Options();

		options.addOption(createOption(RELEASE_DIR));
		options.addOption(createOption(FITSVERIFY));
		options.addOption(createOption(THREADS));
		options.addOption(createOption(MODIFICATION_TYPE));
		options.addOption(createOption(VERSION));
		options.addOption(createOption(HELP));
    options.addOption(createOption(SHOW));
		options.addOption(createOption(VERBOSE_MODE));

    options.addOption(createOption(CONF_FILE_PATH));
		// the URL option is only available when running at ESO
		if (isTrue("validator.at.eso")) {
			options.addOption(createOption(URL));
		}

    configureHdrFiles();

  }

  /**
   * Prints configuration values to standard output.
   * <p>
   * Very simple method whose significance is to split print management from
   * application-related code. The details of the printing operations are
   * defined in a single place.
   * </p>
   */
  private void printConf() {
    logger.info("Display current configuration.");
    final Enumeration keys = configuration.propertyNames();
    while (keys.hasMoreElements()) {
      final String key = (String) keys.nextElement();
      System.out.println(key + " = " + configuration.getProperty(key));
    }
  }

  /**
   * Prints a formatted help message to standard output. Useful for informing
   * the user about the available command line options.
   * <p>
   * Very simple method whose significance is to split print management from
   * application-related code. The details of the printing operations are
   * defined in a single place.
   * </p>
   */
  private void printHelp() {
    final HelpFormatter formatter = new HelpFormatter();
    formatter.setWidth(80);
    // The usage line shows application.command from the internal properties; if it is unset, "" is
    // used.
    formatter.printHelp(getOptionValue("application.command"), options);
  }

  /**
   * Prints version information to standard output.
   */
  private void printMetaConf() {
    final List<String> metainf = Arrays.asList("application.name",
    	"application.command", "application.version");
    for (final String key : metainf) {
      System.out.println(key + " = " + configuration.getProperty(key));
    }
  }

}
