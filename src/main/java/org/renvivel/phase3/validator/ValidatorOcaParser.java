package org.renvivel.phase3.validator;

import java.io.IOException;
import java.util.Map;

import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.UndefinedValueException;
import org.renvivel.oca.parser.InterpretationException;
import org.renvivel.oca.parser.ParseException;

/**
 * Classifies one header of a file by the keyword rules of its category.
 */
public interface ValidatorOcaParser {

    /** The meta keywords that the rules set on the header, with their values. */
    Map<String, String> getClassification(boolean internal) throws IOException, ParseException,
            InterpretationException, KeywordNotFoundException, UndefinedValueException, ValidatorException;

    String getErrorMsg();

    boolean isValid();

    boolean hasRulesFile();

    String getRulesFilename();
}
