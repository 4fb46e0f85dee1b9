/*
 * Runs a release validation from the command line or through the Phase3Validator methods, building
 * a ValidatorSetupImp from CLI-style arguments and asking its ValidatorManager to validate the
 * release. Each validate variant turns its inputs into such an argument array, so all paths end in
 * construct followed by doValidation. The three report methods work only after doValidation has
 * fetched the manager, and construct clears that state again. The main method writes the
 * statistics and verbose report to validator.toc and the errors to validator.error in the working
 * directory, falling back to standard output when a write fails.
 */
package org.renvivel.phase3.validator;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.renvivel.phase3.validator.catalog.IndexedKeywordValidator;

/**
 * An implementation of Phase3Validator, using the ValidatorManager. 
 * See the interface for a full description of the behaviour.
 * A command-line interface is provided as well.
 *     
 *   
 */
public class Phase3ValidatorImp implements Phase3Validator {
	
	/**
	 * Class Logger. 
	 */
	private static final Logger logger = Logger.getLogger(Phase3ValidatorImp.class); 


	/**
	 * Launch the Validator from command line with arguments.
	 * @param args command line arguments
	 * @throws ValidatorException when anything goes wrong running the validator 
	 */
	public static void main(String[] args) throws ValidatorException {
		long start = System.currentTimeMillis();
			
		Phase3ValidatorImp val = null;
		
		System.out.println("Starting up validation tool.");
		
		ValidationUtil.configureLog4j();
		
		
		
		try {
			// With no arguments a ValidatorConfigurationCli is built with only the help option,
			// and construction is still attempted with the empty array, so any failure lands in
			// the catch below.
			if (args.length == 0) {
				new ValidatorConfigurationCli(new String[] {"--" + ValidatorConfiguration.HELP.longCli});
			}
			val = new Phase3ValidatorImp(args);
		} catch (ValidatorException e) {
			logger.error(e.toString());
			
			System.out.println("");
			System.out.println("Starting up failed because of the following error.");
			
			// Walks the whole cause chain and keeps the message of the deepest cause that has one,
			// starting from the exception's own message; e.g. a ValidatorException wrapping a
			// cause with message m, whose own cause has no message, prints m.
			Throwable t = e.getCause();
			String errMsg = e.getMessage();
			while (t != null) {
				if (t.getMessage() != null) {
					errMsg = t.getMessage();
				}
				t = t.getCause();
			}
			
			System.out.println(errMsg);
			System.out.println("");
			System.out.println("use -h option to get this usage help.");
			
			
			new ValidatorConfigurationCli(new String[] {"--" + ValidatorConfiguration.HELP.longCli});
			return;
		}
		
		System.out.println("Performing validation. Please wait...");
		val.enableProgressBar(System.out);
		  // MAIN LONG OPERATION
		boolean ret = val.doValidation();
		  
		  
		String msg = null;
		if (ret) {
			msg = Consts.MSG_OK;
		} else {
			msg = Consts.MSG_ERROR;
		}

		
		// Cleared when writing the file fails, so the verbose report is printed to standard output
		// further down instead.
		boolean tocFileOk = true;
		
		try {
			// An existing validator.toc in the working directory is deleted first; a failed delete
			// is only logged, since the FileWriter below overwrites the file anyway.
			File tocFile = new File(System.getProperty("user.dir") + File.separator + "validator.toc");
			if (tocFile.exists()) {
				if (tocFile.delete() != true) {
					logger.error("Cannot delete pre-existing file: " + tocFile.getAbsolutePath());
				}
			}
			FileWriter fw = new FileWriter(tocFile);
			fw.write(Consts.STATUS_HEADER + "\n");
			fw.write(msg + "\n");
			fw.write(Consts.SUMMARY_HEADER + "\n");
			fw.write(val.validationStatistics());
			
			fw.write(Consts.TOC_HEADER + "\n");
			fw.write(val.verboseReport());
			fw.close();
			// Showing 100 percent prints the last dot and the closing frame and stops the bar, so
			// later updates are ignored.
			val.setup.getProgressBar().displayPercent(100);
			System.out.println("");
			System.out.println("Release summary and content written on file: " + tocFile.getAbsolutePath());
			} catch (Exception e) {
				logger.error(e.toString());
				System.out.println(e.getMessage());
				tocFileOk = false;
			}
		
		// Same fallback as for the table of contents, here for the error table.
		boolean errorFileOk = true;
		try {
			File errorFile = new File(System.getProperty("user.dir") + File.separator + "validator.error");
			if (errorFile.exists()) {
				if (errorFile.delete() != true) {
					logger.error("Cannot delete pre-existing file: " + errorFile.getAbsolutePath());
				}
			}
			System.out.println("Release error(s) are being written on file: " + errorFile.getAbsolutePath());
			FileWriter fw = new FileWriter(errorFile);
			fw.write(val.validationErrors());
			fw.close();
		} catch (Exception e) {
			logger.error(e.toString());
			System.out.println(e.getMessage());
			errorFileOk = false;
		}
		
		if (!tocFileOk) {
			System.out.println(val.verboseReport());
		}
		if (!errorFileOk) {
			System.out.println(val.validationErrors());
		}
		
		// for informing the user about the location of the log file(s) 
		Enumeration<Appender> ea = Logger.getRootLogger().getAllAppenders();
		
		// Only file appenders have a path to show; other appenders are skipped.
		while (ea.hasMoreElements()) {
			Appender a =  ea.nextElement();
			if (a instanceof FileAppender) {
				System.out.println("Log file: " + ((FileAppender)a).getFile());
			}
		}
		
		System.out.println("");
		System.out.println(val.validationStatistics());
		System.out.println(msg);
		// Elapsed milliseconds times 0.001 gives seconds, e.g. 2500 ms prints 2.5.
		System.out.println("Execution time: " + String.valueOf(0.001d * (System.currentTimeMillis() - start))); // in secs
		
	}

	
	/**
	 * Fetched from the setup by doValidation; null after construct until then.
	 */
	private ValidatorManager mngr = null;
	
	private boolean mngrConstructed = false;
	
	private ValidatorSetup setup = null;
	
	/**
	 * Passed to validateRelease; only the boolean constructor sets it, the others leave it false.
	 */
	private boolean internal = false;
	
	/**
	 * The stream of the progress bar once enabled; each setup that construct builds later starts
	 * its bar on it.
	 */
	private PrintStream progressBarOut = null;
	
	/**
	 * Leaves setup null; one of the validate methods must build it before doValidation can run.
	 */
	public Phase3ValidatorImp() {
		super();
		IndexedKeywordValidator.reset();
	}

	public Phase3ValidatorImp(final boolean internal) {
		super();
		this.internal = internal;
		IndexedKeywordValidator.reset();
	}

	/**
	 * Builds the setup at once, so doValidation can follow directly, as main does.
	 */
	public Phase3ValidatorImp(String[] args) throws ValidatorException {
		super();
		construct(args);
	}
	
	public boolean doValidation() throws ValidatorException {
		mngr = setup.getValidatorManager(); 
		// The flag is set before validateRelease runs, so the reports stay available even if
		// validation throws partway.
		mngrConstructed = true;
		return mngr.validateRelease(internal);
	}

	@Override
	public void enableProgressBar(PrintStream out) {
		logger.trace("");
		if (out == null) {
			out = System.out;
		}
		progressBarOut = out;
		// Before any setup, the bar is started by construct.
		if (setup == null) {
			return;
		}
		setup.getProgressBar().setPrintStream(out);
		// Starts at 0 percent with the configured length and minimum update interval; each call
		// restarts the bar and prints its header again.
		setup.getProgressBar().start(Consts.PROGRESS_BAR_LENGTH, 0, Consts.PROGRESS_BAR_MIN_DELTA_MSEC);
	}

	@Override
	public boolean validate(String releaseDirectory) throws ValidatorException {
		logger.trace("");
		if (releaseDirectory == null) {
			logger.error("Null input argument: releaseDirectory");
			throw new IllegalArgumentException("Null input argument: releaseDirectory");
		}
		
		// Expressed as the long release-directory option, so it goes through the same argument
		// parsing as the command line.
		return this.validate(new String[] {
				"--" + ValidatorConfiguration.RELEASE_DIR.longCli, 
				releaseDirectory
		});
	}

	@Override
	public boolean validate(String confFilePath, String releaseDirectory)
			throws ValidatorException {
		logger.trace("");
		if (releaseDirectory == null) {
			logger.error("Null input argument: releaseDirectory");
			throw new IllegalArgumentException("Null input argument: releaseDirectory");
		}
		final boolean ret;
		// A null configuration path is not an error: the release is validated as by the
		// one-argument form.
		if (confFilePath == null) {
			logger.warn("Ignoring null input file path.");
			ret = validate(releaseDirectory);
		} else {
			ret = this.validate(new String[] {
					"--" + ValidatorConfiguration.RELEASE_DIR.longCli, 
					releaseDirectory,
					"--" + ValidatorConfiguration.CONF_FILE_PATH.longCli, 
					confFilePath						
				}
			);
		}
		return ret;
	}

	
	@Override
	public boolean validate(String[] args) throws ValidatorException {
		logger.trace("");
		construct(args);
		return doValidation();
	}

	
	@Override
	public String validationErrors() throws ValidatorException {
		logger.trace("");
		// Throws until doValidation has run after the latest construct.
		if (!mngrConstructed) {
			throw new ValidatorException("No validation performed yet.");
		}
		return mngr.getErrors();
	}

	
	@Override
	public String validationStatistics() throws ValidatorException {
		if (!mngrConstructed) {
			throw new ValidatorException("No validation performed yet.");
		}
		return mngr.statistic();
	}

	
	@Override
	public String verboseReport() throws ValidatorException {
		final String methodLogName = "Phase3ValidatorImp::reportOfValidation";
		logger.trace(methodLogName);		
		if (!mngrConstructed) {
			throw new ValidatorException("Validation manager was not constructed yet.");
		}
		return mngr.reportTable();
	}

	
	/**
	 * Order matters: the bar is re-attached to the new setup before validation, the class-level
	 * IndexedKeywordValidator state is reset, and the manager is dropped so reports cannot come
	 * from the previous setup.
	 */
	private void construct(final String[] args) throws ValidatorException {
		logger.trace("");
		if (args == null) {
			logger.error("Null input argument: args");
			throw new IllegalArgumentException("Null input argument: args");
		}
		setup = new ValidatorSetupImp(args);
		if (progressBarOut != null) {
			enableProgressBar(progressBarOut);
		}
		// The catalog reference of a previous validation does not apply to this release.
		IndexedKeywordValidator.reset();
		mngr  = null;
		mngrConstructed = false;
	}
	
	/**
	 * Get the setup in use.
	 */
	@Override
	public ValidatorSetup getSetup() {
		return setup;
	}
}
