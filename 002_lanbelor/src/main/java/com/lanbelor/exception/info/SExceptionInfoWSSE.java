package com.lanbelor.exception.info;

/**
 * Causes of WS-Security (SAML assertion) failures.
 */
public enum SExceptionInfoWSSE
{
	AssertionElementIsNull, AssertionNotSerializable
}
