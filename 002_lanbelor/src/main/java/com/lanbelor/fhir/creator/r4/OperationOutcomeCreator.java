package com.lanbelor.fhir.creator.r4;

import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.OperationOutcome;

/**
 * Builds an R4 OperationOutcome.
 */
public class OperationOutcomeCreator
{
	private final OperationOutcome resource = new OperationOutcome();

	public void setId(String id)
	{
		resource.setId(id);
	}

	/**
	 * Adds an issue whose details are the coding system|code with the text.
	 */
	public void addIssue(OperationOutcome.IssueSeverity severity, OperationOutcome.IssueType type, String code, String system, String text)
	{
		resource.addIssue().setSeverity(severity).setCode(type).setDetails(new CodeableConcept(new Coding(system, code, null)).setText(text));
	}

	public OperationOutcome getResource()
	{
		return resource;
	}
}
