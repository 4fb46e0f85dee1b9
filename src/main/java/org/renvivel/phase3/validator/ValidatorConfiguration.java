package org.renvivel.phase3.validator;

/**
 * The configuration of a validation run: the values of the options in {@link OptionNames}, and
 * the other settings of /validator.properties and of the system properties.
 */
public interface ValidatorConfiguration {

    /**
     * The options of the validator: the configuration key (name), the short and long command line
     * names, whether the option takes a value, its help text and its default value.
     */
    enum OptionNames {
        RELEASE_DIR("release.directory", "r", "release-directory", true,
                "the directory of the release to validate", null),
        FITSVERIFY("fitsverify", "f", "fitsverify", true,
                "the fitsverify executable", Consts.FITSVERIFY_DEFAULT_NAME),
        THREADS("number.of.threads", "n", "number-of-threads", true,
                "the number of validation threads (0: one per processor)", null),
        URL("url", "u", "url", true, "the base URL of the category list and keyword rules", null),
        MODIFICATION_TYPE("modification.type", "m", "modification-type", true,
                "create (a new release) or update (an update of a release)", null),
        VERSION("version", "v", "version", false, "print the version and exit", null),
        HELP("help", "h", "help", false, "print this help and exit", null),
        SHOW("show", "s", "show-configuration", false, "print the configuration and exit", null),
        VERBOSE_MODE("verbose", "V", "verbose", false, "verbose (debug) logging", null),
        CONF_FILE_PATH("configuration.file", "c", "configuration-file", true,
                "a properties file with configuration values", null);

        public final String name;
        public final String shortCli;
        public final String longCli;
        public final boolean hasArg;
        public final String description;
        public final String defaultValue;

        OptionNames(String name, String shortCli, String longCli, boolean hasArg, String description,
                String defaultValue) {
            this.name = name;
            this.shortCli = shortCli;
            this.longCli = longCli;
            this.hasArg = hasArg;
            this.description = description;
            this.defaultValue = defaultValue;
        }
    }

    OptionNames RELEASE_DIR = OptionNames.RELEASE_DIR;
    OptionNames FITSVERIFY = OptionNames.FITSVERIFY;
    OptionNames THREADS = OptionNames.THREADS;
    OptionNames URL = OptionNames.URL;
    OptionNames MODIFICATION_TYPE = OptionNames.MODIFICATION_TYPE;
    OptionNames VERSION = OptionNames.VERSION;
    OptionNames HELP = OptionNames.HELP;
    OptionNames SHOW = OptionNames.SHOW;
    OptionNames VERBOSE_MODE = OptionNames.VERBOSE_MODE;
    OptionNames CONF_FILE_PATH = OptionNames.CONF_FILE_PATH;

    /** The value of an option or setting, "" when it is not set. */
    String getOptionValue(String option);

    /** True when the value of the option or setting starts with T or t. */
    boolean isTrue(String option);

    /** Sets a value and checks the whole configuration again. */
    void setOptionValue(String optionName, String optionValue) throws ValidatorException;
}
