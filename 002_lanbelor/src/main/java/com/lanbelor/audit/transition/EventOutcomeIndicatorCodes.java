package com.lanbelor.audit.transition;

/**
 * Audit event outcome codes (DICOM / RFC 3881).
 */
public final class EventOutcomeIndicatorCodes
{
	public static final int NOMINAL_SUCCESS = 0;

	private EventOutcomeIndicatorCodes()
	{
	}
}
