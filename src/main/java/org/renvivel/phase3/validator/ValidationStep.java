/*
 * Contract for a check that runs, tells whether it passed, and returns its report.
 */
package org.renvivel.phase3.validator;

public interface ValidationStep
{
public boolean isValid();

public void runValidation();

public ValidationReport  validationReport();
}
