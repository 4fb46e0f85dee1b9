package org.renvivel.phase3.validator;

import java.io.File;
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

import org.apache.log4j.Logger;

public class ValidatorManagerImp implements ValidatorManager {
	private static final Logger logger = Logger.getLogger(ValidatorManagerImp.class);
	
	private Set<String> archived;

	private final ReleaseParserWithExtraInfo releaseParser;
	private ValidationReport report;
	private final ValidatorSetup setup;

	/**
	 * Cumulative progress percentage at the end of each phase, chosen by whether this is a new
	 * release.
	 */
	private Map<Consts.ValidationPhase, Integer> percent;

	/**
	 * Filled by the file, dataset and provenance checks and read by reportTable.
	 */
	private final ArrayList<ValidatorFile> validatedFiles;

	public ValidatorManagerImp(ValidatorSetup setup)  {
		this.setup = setup;
		this.releaseParser = setup.getReleaseParser();
		// A placeholder report, so getReport and getErrors have something to return before
		// validateRelease runs.
		report = new ValidationReport("Uninitialised Report", null);
		report.addWarn("Validation report not yet generated.");

		percent = Consts.ValidationPhase.getPercentValues(setup.isNewRelease());
		validatedFiles = new ArrayList<ValidatorFile>();
		// Starts empty so reportTable and the size comparison work even if the archive lookup
		// never succeeds.
		archived = Collections.emptySet();

	}

	//---------------------------------------------------------------------------
	// Retrieve errors - if any.
	//---------------------------------------------------------------------------
	@Override
	public String getErrors(){
		return report.getError();
	}

	//---------------------------------------------------------------------------
	// Retrieve the report of the validation - if it was run.
	//---------------------------------------------------------------------------
	@Override
	public ValidationReport getReport(){
		return report;
	}

	//---------------------------------------------------------------------------
	// Retrieve the table of the validation - if it was run.
	//---------------------------------------------------------------------------
	@Override
	public String reportTable(){
		// The table also shows the archive lookup results and whether the archive client hit an
		// error.
		ValidatorToc toc = new ValidatorToc(releaseParser,validatedFiles,archived,setup.getArchivedFilesClient().hasError());
		return(toc.generate());
	}



	@Override
	public String statistic() {
		return setup.getValidatorStat().toString();
	}



	// -------------------------------------------------------------------------
	// Validate the release in the release directory
	// -------------------------------------------------------------------------
	@Override
	public boolean validateRelease(boolean internal) {
		boolean finalResult = true;

		ArrayList<ValidationReport> subReports = new ArrayList<ValidationReport>();

		ValidationReport initReport = new ValidationReport("Check validation startup.", null);
		ValidationReport parserReport = new ValidationReport("Validation of parsing of release's structure.", null);
		ValidationReport structureConsistencyReport = new ValidationReport("Validation of Release's structure consistency.", null);
		ValidationReport  fileReport = new ValidationReport( "Validation of Release's disk files.", null);


		subReports.add(initReport);
		subReports.add(parserReport);
		subReports.add(structureConsistencyReport);
		subReports.add(fileReport);
		report = new ValidationReport("Validation of Release rooted at base directory = "+setup.getConfiguration().getOptionValue(ValidatorConfiguration.RELEASE_DIR.name),subReports);

		// Each phase runs even when an earlier one failed. Failures only go into that phase's
		// sub-report.
		if (!validationInit(initReport)){
			logger.error("Error(s) in startup. The validation process will try to continue.");
		}
		else{
			logger.debug("Setup of validation process ok.");
		}
		setup.getProgressBar().displayPercent(percent.get(Consts.ValidationPhase.END_INIT));

		if (!buildReleaseStructure(parserReport)){
			logger.error("Error(s) parsing the release's structure. The validation process will try to continue.");
		}
		else{
			logger.info("Structure of the release successfully parsed.");
		}
		setup.getProgressBar().displayPercent(percent.get(Consts.ValidationPhase.END_RELEASE_STRUCTURE));

		logger.debug("Check structure consistency.");
		validateStructureConsistency(structureConsistencyReport);
		logger.info("Structure consistency checked.");
		setup.getProgressBar().displayPercent(percent.get(Consts.ValidationPhase.END_STRUCTURE_CONSISTENCY));

		logger.debug("Validating the release's disk files.");
		validateFiles(fileReport,internal);

		logger.info("Validated All the release's files on disk.");
		setup.getProgressBar().displayPercent(percent.get(Consts.ValidationPhase.END_VALIDATE_FILES));

		report.attemptStatus(report.getStatus());
		// Only ERROR or FATAL fail the release; warnings still return true.
		finalResult = report.getStatus().compareTo(ValidationReport.STATUS.ERROR) == 0 ||
				report.getStatus().compareTo(ValidationReport.STATUS.FATAL) == 0 ? false : true;

		logger.debug("The Validation Manager completed the validation with result OK="+finalResult);

		return(finalResult);
	}

	/**
	 * When the service is unavailable an empty set is returned, so every non-release provenance
	 * component is then counted as not archived.
	 */
	private Set<String> getArchived(Set<String> fileIds) throws ValidatorException {
		ArchivedFilesClient afc = setup.getArchivedFilesClient();
		if(afc.isAvailable()){
			return(afc.getArchived(fileIds));
		}
		logger.error("Cannot check if input files are archived: service not available.");
		return Collections.emptySet();
	}

	private void validateFiles(ValidationReport allFilesReport,boolean internal) {

		// build list of read me file which do not need validation
		List<String> infoFilesToExclude;
		if(setup.isNewRelease()){
			infoFilesToExclude = ValidationUtil.infoFilePaths(setup.getConfiguration().getOptionValue(ValidatorConfiguration.RELEASE_DIR.name),Consts.CREATE_INFO_FILES);
		}
		else{
			infoFilesToExclude = ValidationUtil.infoFilePaths(setup.getConfiguration().getOptionValue(ValidatorConfiguration.RELEASE_DIR.name),Consts.UPDATE_INFO_FILES);
		}

		// get the sets of the files in the release from the parser
		Set<String> filesFromReleaseStructure = releaseParser.getCategoryMap().keySet();
		Map<String,String> filesAlreadyInError = releaseParser.getFitsInErrorMap();

		// The files phase gets the span between END_STRUCTURE_CONSISTENCY and END_VALIDATE_FILES,
		// split into 10 quanta: 1 for the disk listing, 8 for the validation steps and 1 for the
		// release structure check. E.g. a span of 50 gives quantum 5.
		double allFilesValidationPercentDelta=(double)percent.get(Consts.ValidationPhase.END_VALIDATE_FILES)-(double)percent.get(Consts.ValidationPhase.END_STRUCTURE_CONSISTENCY);
		logger.debug("Available progress bar for validateFiles %"
				+" = " + allFilesValidationPercentDelta);
		double quantum = allFilesValidationPercentDelta / 10.0;

		// The +1 keeps the divisor non-zero for an empty release. E.g. quantum 5 and 99 files
		// gives 0.05 per file.
		double incFileRelStruct = quantum/(1.0+filesFromReleaseStructure.size());


		Set<String> filesFromDisk = new HashSet<String>();

		Map<String,String> nameFiles = new HashMap<String,String>();


		logger.debug("Retrieved the list of disk files ("+releaseParser.getLocalFilesMap().keySet().size()+" files in total). Checking for duplications.");
		for(String fname: releaseParser.getLocalFilesMap().keySet()){
			setup.getProgressBar().increment(  quantum / releaseParser.getLocalFilesMap().keySet().size() );
			File f = new File(releaseParser.getLocalFilesMap().get(fname));
			
			//don't consider info files from the list of files to validate
			if(!ValidationUtil.isFileToValidate(f, infoFilesToExclude)) {
				logger.debug("File "+fname +" is used as release info - no validation needed.");
				continue;
			}
			
			// Collect the names of the disk files to validate
			if (! filesFromDisk.add(f.getName())){// the same file name is already on disk
				String msg = f.getName() + ": duplicated on disk - " + nameFiles.get(f.getName()) + " , " + f.getAbsolutePath();
				logger.error(msg);

				allFilesReport.attemptStatus(ValidationReport.STATUS.ERROR,msg);
				continue;
			}

			// A disk file that is also a remote file is a duplication
			if(releaseParser.isRemoteFile(f.getName())){
				setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_DUPLICATION);
				String msg = f.getName() + ": duplicated. It's a remote file but also on disk at " + f.getAbsolutePath();

				// Recording the path here is required: the name is already in filesFromDisk, so
				// the later loop still validates it and looks up its path in nameFiles; without
				// this entry that lookup yields null.
				nameFiles.put(f.getName(), f.getAbsolutePath());

				logger.error(msg);
				allFilesReport.attemptStatus(ValidationReport.STATUS.ERROR,msg);
				continue;
			}

			nameFiles.put( f.getName(), f.getAbsolutePath());
		}
		// The 8 quanta are shared by the files to validate, with the same +1 guard. E.g. quantum 5
		// and 39 files gives 1.0 per file. This value is handed to the runner manager.
		double incFileDisk = 8.0*(quantum / (1.0+filesFromDisk.size()));
		logger.debug("Processing retrieved list of disk files.");
		ValidationStepRunnerManager vsrm = setup.createStepRunnerManager(incFileDisk);
		vsrm.start();
		logger.info("The ValidationStepRunnerManager was started.");

		for(String fname : filesFromDisk) {
			File f = new File(nameFiles.get(fname));
			
			// Some files on disk are not included in the release datastructure. Skipping validation
			if(!filesFromReleaseStructure.contains(fname)){
				setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_NOT_IN_RELEASE);
				ValidatorFile vf = ValidatorFile.fileOnlyOnDisk(f);
				validatedFiles.add(vf);

				allFilesReport.attemptStatus(ValidationReport.STATUS.ERROR,vf.getError()+" (file: "+f.getAbsolutePath()+")");
				logger.error("File only on disk and not mentioned in the release structure ("+fname+")");
				// This file is never enqueued, so its share of the bar is added here.
				setup.getProgressBar().increment(incFileDisk);

				continue;
			}
			String category = releaseParser.getCategory(fname);
			// A file without a parsed category is counted but still validated with a null
			// category.
			if(category==null){
				setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_UNPARSED_CATG);
			}
			else{
				setup.getValidatorStat().addCatgStat(category);
				// An invalid category is counted and logged only. The file is still validated and
				// nothing is added to the report here.
				if(!setup.getHttpConf().isValid(category)){
					logger.error("File "+fname+" has an invalid category: "+category);
					setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_INVALID_CATG);
				}

			}
			ValidatorFile validatorFile = ValidatorFile.fileReleaseDisk(category,f);

			validatedFiles.add(validatorFile);
			// Files the parser already flagged are passed with inError set, so the step knows of
			// the earlier failure.
			boolean inError = filesAlreadyInError.containsKey(fname);
			ValidationStep vs = setup.createValidationStep(f, category,inError,internal);
			validatorFile.setValidationStep(vs);
			vsrm.enqueue(vs);
		}
		// All the files were enqueued. Tell stop to the vsrm as soon as all the enqueued jobs finished
		vsrm.stop();
		logger.info("Waiting for ValidationStepRunnerManager to finish.");

		//Pick up all the results produced by the vsrm
		while (! vsrm.queueIsEmpty()){
			try {
				ValidationStep vs = vsrm.dequeue();
				// If no pending ValidationStep is available wait for 10 ms
				// and try in the next loop
				if(vs == null){
					logger.info("Sleeping while waiting for ValidationStepRunnerManager to finish.");
					Thread.sleep(10);
					continue;
				}
				logger.debug("Adding to allFilesReport the report returned by ValidationStepRunnerManager for "+vs.toString());
				allFilesReport.addsubreport(vs.validationReport());
			} catch (InterruptedException e) {
				logger.warn(e.toString());
			}
		}
		logger.info("ValidationStepRunnerManager finished processing all the steps.");




		// Check if all the files in the release structure are either
		// on disk or remotely available
		logger.debug("Checking that all the files from the release structure are either on disk or remote.");
		setup.getProgressBar().blink();

		for(String fname : filesFromReleaseStructure) {
			setup.getProgressBar().increment(incFileRelStruct);
			logger.debug("Checking file from release structure: "+fname);

			// If it is a remote file it will be included in the table of contents
			// as the declared file that is part of the original release
			if(releaseParser.isRemoteFile(fname)){
				logger.debug("File from release structure is from original release ["+fname+"]");
				ValidatorFile validatorFile = ValidatorFile.fileInOriginalReleaseStructure(fname,releaseParser.getCategory(fname));
				validatorFile.setValidationStep(NullValidator.validStep);
				validatedFiles.add(validatorFile);

				continue;
			}

			// If the file was not on disk report as missing
			if( !filesFromDisk.contains(fname)){
				logger.error("File in release structure not present on disk: "+fname);
				setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_MISSING_FROM_DISK);
				ValidatorFile vf = ValidatorFile.fileOnlyInReleaseStructure(fname,releaseParser.getCategory(fname));
				validatedFiles.add(vf);

				allFilesReport.attemptStatus(ValidationReport.STATUS.ERROR,vf.getError());
				continue;
			}
			logger.debug("File from release structure is on disk: "+fname);

		}
		// Snap to the phase end so increment rounding does not leave the bar short.
		setup.getProgressBar().displayPercent(percent.get(Consts.ValidationPhase.END_VALIDATE_FILES));	
	}


	// -------------------------------------------------------------------------
	// Builds the release structure by
	// - calling the parser to build the release structure
	// - collecting the statistics of remote files, datasets and provenance
	// -------------------------------------------------------------------------
	private boolean buildReleaseStructure(ValidationReport relStructReport) {
		boolean resOk = true;
		try{
			releaseParser.parse();
			relStructReport.addInfo("Release structure successfully parsed. Found defined: "+releaseParser.getCategoryMap().keySet().size()+ " file(s) with category, "
					+releaseParser.getDatasets().size()+" dataset(s), "+ releaseParser.getProvenanceMap().size()+" provenance of file(s).");
		} catch (ParseException e) {
			resOk = false;
			relStructReport.attemptStatus(ValidationReport.STATUS.ERROR,e.getMessage());
			logger.error(e.toString());
			Map<String,String> fitsFilesInError = releaseParser.getFitsInErrorMap();
			if(fitsFilesInError!=null){
				Iterator<String> fitsfileNames = fitsFilesInError.keySet().iterator();
				while(fitsfileNames.hasNext()){
					String fitsfileName=fitsfileNames.next();
					logger.debug("Adding one to number of errors of "
							+ValidatorStat.StatType.ERROR_INCONSISTENCY.toString()
							+" for parsing error of fits file: "+fitsfileName);

					setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_INCONSISTENCY);
				}
			}
		}
		catch(Throwable e){
			// Any other failure of the parser is an error of this phase too.
			resOk = false;
			relStructReport.attemptStatus(ValidationReport.STATUS.ERROR,e.toString());
			e.printStackTrace();
		}
		finally{
			logger.debug("end of parsing of the release structure.");			
			setup.getProgressBar().displayPercent(percent.get(Consts.ValidationPhase.END_PARSING));
		}

		// The bar's remaining span up to END_RELEASE_STRUCTURE is split evenly over the remote,
		// dataset and provenance statistics. If parsing left the bar past that point, clamp to
		// zero so the bar never goes backwards.
		double quantum = ((double)(percent.get(Consts.ValidationPhase.END_RELEASE_STRUCTURE)) - (double)setup.getProgressBar().getLastPercent())/3.0;
		if (quantum<0.0) quantum=0.0; // adjust for rounding errors
		logger.debug("Set statistic for remote files.");
		for( String remoteFile: releaseParser.getRemoteFiles()){
			// Skip files deleted in the update
			if(releaseParser.getRemovedFiles().contains(remoteFile)) continue;

			// Count all the remote files to export the statistic
			String catg = releaseParser.getCategory(remoteFile);

			setup.getValidatorStat().addCatgStat(catg);		
		} 
		setup.getProgressBar().increment(quantum);
		logger.debug("Set statistic for datasets.");
		Iterator<Set<String>> dsIt = releaseParser.getDatasets().iterator();
		while(dsIt.hasNext()){
			Set<String> dataset = dsIt.next();
			// Only datasets with more than one member are counted as defined datasets.
			if (dataset.size()>1){
				setup.getValidatorStat().add(ValidatorStat.StatType.DEFINED_DATASET);			
			}
		}
		setup.getProgressBar().increment(quantum);
		logger.debug("Set statistic for provenance.");
		Map<String, Set<String>> ivMap = releaseParser.getProvenanceMap();
		for (String key: ivMap.keySet()){
			// Entries with an empty provenance set are not counted.
			if(!ivMap.get(key).isEmpty()){
				setup.getValidatorStat().add(ValidatorStat.StatType.DEFINED_PROVENANCE);
			}
		}

		return resOk;
	}


	// -------------------------------------------------------------------------
	// Checks the datasets and non-scientific files for validity
	//
	// INPUT: - progressBarIncrement is the how much should this method 
	//			account on of the progress bar
    //        - structureConsistencyReport that the method has to fill
	// -------------------------------------------------------------------------
	private void checkDanglingComponents(double progressBarIncrement, ValidationReport structureConsistencyReport) {
		logger.debug("Check that all the files declared as datasets' components are still available.");

		Set<String> usedDatasetEntities = new HashSet<String>();
		for(Set<String> datasetEntity : releaseParser.getDatasets()){
			usedDatasetEntities.addAll(datasetEntity);
		}

		Set<String> remoteFilesNoLongerInDataset = new HashSet<String>();
		remoteFilesNoLongerInDataset.addAll(releaseParser.getRemoteFiles());
		setup.getProgressBar().increment(progressBarIncrement/3.0);		

		// Check that all the dataset are still available 
		for(String dsEntity : usedDatasetEntities){
			// Whatever remains in this set after the loop is a remote file that no dataset
			// references.
			remoteFilesNoLongerInDataset.remove(dsEntity);
			// A dataset member is only an error if it was removed and not supplied again as a
			// local file.
			if(releaseParser.getRemovedFiles().contains(dsEntity) && !releaseParser.getLocalFilesMap().containsKey(dsEntity) ){
				setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_INCONSISTENCY);			
				String msg = dsEntity + ": was removed from the release but it is still part of a dataset definition.";
				logger.error(msg);
				ValidatorFile vf = ValidatorFile.fileOnlyInReleaseStructure(dsEntity,releaseParser.getCategory(dsEntity));
				validatedFiles.add(vf);

				structureConsistencyReport.attemptStatus(ValidationReport.STATUS.ERROR,msg);
			}
		}

		logger.debug("There are " +remoteFilesNoLongerInDataset.size()+" remote files no longer in any dataset.");
		setup.getProgressBar().increment(progressBarIncrement/3.0);

		// the deleted/replaced files that were NOT removed are still part of the release
		// therefore they play the role of remote files
		Set<String> potentiallyDanglingSet = new HashSet<String>(remoteFilesNoLongerInDataset );		
		// A removed name still in the category map was replaced, so it is checked like a remote
		// file.
		for( String replacedOrRemoved : releaseParser.getRemovedFiles()){			
			if (releaseParser.getCategoryMap().containsKey(replacedOrRemoved)){
				logger.debug("The file was replaced, it needs to undergo dataset check: "+replacedOrRemoved);
				potentiallyDanglingSet.add(replacedOrRemoved);
			}
		}

		// All the non-scientific files need to be datasets
		logger.debug("Check that all non-scientific files are still included in at least a dataset.");
		for(String potentiallyDangling : potentiallyDanglingSet ){
			String category = releaseParser.getCategory(potentiallyDangling);
			logger.debug("Checking file (with catg="+category+"): "+potentiallyDangling);
			// A null category is not treated as science, so such files must belong to a dataset.
			if(category!=null && Util.isScience(category)){
				logger.debug("It is a science file, does not need to be in a dataset.");
				continue;
			}

			if (usedDatasetEntities.contains(potentiallyDangling)){
				logger.debug("OK - file still contained in at least a dataset.");
				continue;
			}

			String msg = potentiallyDangling+": is no longer contained in any dataset definition." ;
			logger.error(msg);
			setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_INCONSISTENCY);
			structureConsistencyReport.attemptStatus(ValidationReport.STATUS.ERROR,msg);
		}
		setup.getProgressBar().increment(progressBarIncrement/3.0);		

	}

	// -------------------------------------------------------------------------
	// Check the consistency of the release structure.
	// The method verify the consistency of only 
	// - datasets
	// - provenance 

	// INPUT: structureConsistencyReport that is the report representing 
	//              this phase of the validation
	// -------------------------------------------------------------------------
	private void validateStructureConsistency(ValidationReport structureConsistencyReport) {
		
		// The span is split 1/9 for the archive check, 4/9 for datasets and 4/9 for provenance.
		// E.g. a span of 18 gives 2, 8 and 8. With END_STRUCTURE_CONSISTENCY at 40, the bar is set
		// to 38 before the archive check.
		double progressBarAvailablePercent = (double)percent.get(Consts.ValidationPhase.END_STRUCTURE_CONSISTENCY)
											- (double)percent.get(Consts.ValidationPhase.END_RELEASE_STRUCTURE);
		
		double percentIncCheckArchived = progressBarAvailablePercent/9.0;
		double percentIncDataset = 4.0*progressBarAvailablePercent/9.0;
		double percentIncProvenance = 4.0*progressBarAvailablePercent/9.0;
		int percentBeforeCheckArchived = percent.get(Consts.ValidationPhase.END_STRUCTURE_CONSISTENCY)-
                                         (int)percentIncCheckArchived;

		if (releaseParser.getRemovedFiles().isEmpty()){
			logger.debug("No file was deleted: there is no need to do a consistency check for the remote datasets.");
			// Without removed files the dataset check is skipped, and its share goes to provenance
			// so the phase still fills its span.
			percentIncProvenance += percentIncDataset;
		}
		else{
			checkDanglingComponents(percentIncDataset,structureConsistencyReport);
		}

		Map<String, Set<String>> ivMap = releaseParser.getProvenanceMap();

		Set<String> usedProvenanceEntities = new HashSet<String>();
		for(String key : ivMap.keySet()){
			Set<String> set = ivMap.get(key);
			usedProvenanceEntities.addAll(set);
		}
		setup.getProgressBar().increment(percentIncProvenance/3.0);

		// We don't care how many connected components we have
		// therefore we just need to look for loops 
		logger.debug("Check for circular provenance.");
		// Only loops matter here, not how many separate provenance graphs there are.
		Set<String> provenanceLoops =  ValidationUtil.circularDefinitions(ivMap);
		if(!provenanceLoops.isEmpty()){
			String msg ="Found loop(s) in provenance definition for: "+Arrays.toString(provenanceLoops.toArray());
			structureConsistencyReport.attemptStatus(ValidationReport.STATUS.ERROR,msg);
			setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_PROVENANCE);
			logger.error(msg);
		}

		Set<String> releaseFiles = new HashSet<String>();
		releaseFiles.addAll(releaseParser.getLocalFilesMap().keySet());
		releaseFiles.addAll(releaseParser.getRemoteFiles());
		setup.getProgressBar().increment(percentIncProvenance/3.0);

		Set<String> provenanceComponentNotInRelease = new HashSet<String>();
		// A provenance entry that is neither local nor remote is an error if it was removed by
		// this release. Otherwise it may still be valid if archived, so it is checked against the
		// archive below.
		for(String key : usedProvenanceEntities){
			if(!releaseFiles.contains(key)){
				// It can be removed it was not checked before
				if(releaseParser.getRemovedFiles().contains(key)){
					setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_INCONSISTENCY);
					String msg = key + ": was removed from the release but it is still part of a provenance definition.";
					structureConsistencyReport.attemptStatus(ValidationReport.STATUS.ERROR,msg);
					logger.error(msg);
					continue;
				}
				provenanceComponentNotInRelease.add(key);
			}
		}
		setup.getProgressBar().increment(percentIncProvenance/3.0);


		logger.debug("(Check of archived provenance components - currently an empty step).");
		setup.getProgressBar().displayPercent(percentBeforeCheckArchived);


		// check if some of the provenace files are archived remotely
		try {
			// If the lookup throws, archived keeps its previous value, which is empty unless a
			// previous run set it.
			archived=getArchived(provenanceComponentNotInRelease );
		} catch (ValidatorException e) {
			structureConsistencyReport.attemptStatus(ValidationReport.STATUS.ERROR,e.getMessage());
			logger.error(e.toString());
		}	

		// Only when fewer entries came back than were asked for is each component missing from
		// archived reported individually.
		if(archived.size()<  provenanceComponentNotInRelease.size()){
			int missing = provenanceComponentNotInRelease.size() - archived.size();
			String msg = "There are "+missing+" non local provenance files";
			if(setup.getArchivedFilesClient().hasError()){
				msg += " and the connection to ESO archive is not available, they will be considered not archived." ; 
			}
			else{
				msg += " and they are not archived at ESO.";  
			}
			logger.error(msg);
			structureConsistencyReport.attemptStatus(ValidationReport.STATUS.ERROR,msg);

			for(String provenanceComponent : provenanceComponentNotInRelease){
				if(!archived.contains(provenanceComponent)){
					setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_PROVENANCE); 
					logger.error("provenance component is not part of the release nor archived at ESO: "+provenanceComponent);

					String catgForNotFound =releaseParser.getCategory(provenanceComponent); 
					ValidatorFile vf = ValidatorFile.fileOnlyInReleaseStructure(provenanceComponent,catgForNotFound);
					validatedFiles.add(vf);

					structureConsistencyReport.attemptStatus(ValidationReport.STATUS.ERROR,vf.getError());
					
				}
			}
		}
		else{
			logger.debug("OK - all provenace components which are not release files are archived remotely."); 
		}
		
		checkNotEmpty(structureConsistencyReport);
		setup.getProgressBar().displayPercent(percent.get(Consts.ValidationPhase.END_STRUCTURE_CONSISTENCY));

	}

	/**
	 * A new release is empty when it has no local files or only CREATE_INFO_FILES. An update is in
	 * error only when nothing was removed and every local file is one of UPDATE_INFO_FILES,
	 * including when there are no local files.
	 */
	private void checkNotEmpty(ValidationReport structureConsistencyReport) {
		String errorEmptyOrNoChangeMsg="";
		boolean errorEmptyOrNoChange=false;
		if(setup.isNewRelease()){
			// If it is a new release it should not be empty
			if(releaseParser.getLocalFilesMap().size() == 0){
				errorEmptyOrNoChange = true;
				errorEmptyOrNoChangeMsg = "This release does not contain any file.";
			}
			else{
				// all the files should not be among the list of the files allowed for
				// a new release which are voluntarily ignored in the parse
				// this is used to identify an empty newrelease
				boolean empty = true; 
				for(String file : releaseParser.getLocalFilesMap().keySet()){
					if(!Consts.CREATE_INFO_FILES.contains(file)){
						  empty=false;
					}
				}
				if(empty){
					errorEmptyOrNoChange = true;
					errorEmptyOrNoChangeMsg = "This release does not contain any file (it contains only: "+Arrays.toString(Consts.CREATE_INFO_FILES.toArray())+" therefore it is considered empty. )";
				}
			}
		}
		else{
			// It is not a new release IT SHOULD CONTAIN A CHANGE AND CHANGE IS NOT CAUGHT BY
			// README ETC
			if(releaseParser.getRemovedFiles().size() == 0){ // nothing was removed 
				errorEmptyOrNoChange = true;
				errorEmptyOrNoChangeMsg = "This release does not contain any valid update.";
				
				// scan the list of local files until it find a file that is not in a the restricted update list
				// otherwise it warns not having an update
				Set<String> localFiles = releaseParser.getLocalFilesMap().keySet();
				for(String localFile : localFiles){
					if(Consts.UPDATE_INFO_FILES.contains(localFile)) continue; // skip file declared to be ignored by the valaidation
					errorEmptyOrNoChange = false;
					errorEmptyOrNoChangeMsg = "";
					break;
				}
			}
		}
		if(errorEmptyOrNoChange){
			logger.error(errorEmptyOrNoChangeMsg);
			structureConsistencyReport.attemptStatus(ValidationReport.STATUS.ERROR,errorEmptyOrNoChangeMsg);
			setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_INCONSISTENCY);
		}
	}

	// -------------------------------------------------------------------------
	// Verifies that the required commands and applications are running
	// -------------------------------------------------------------------------
	private boolean validationInit(ValidationReport initReport) {
		boolean result = true;
		try{
		FitsVerifyExecutor fve = setup.createFitsVerifyExecutor(null);

		// A null executor is not treated as an error; only an executor that reports itself
		// unavailable is.
		if(fve!=null && !fve.isAvailable()){
			result = false;
			initReport.attemptStatus(ValidationReport.STATUS.ERROR,fve.getError());
			setup.getValidatorStat().add(ValidatorStat.StatType.ERROR_OTHER);
			logger.error(fve.getError());
		}
		}catch(ValidatorException e){
			result = false;
			initReport.attemptStatus(ValidationReport.STATUS.ERROR,e.getMessage());
			logger.error(e.toString());
		}
		return result;
	}	

}
