package gov.va.med.cds.response.util;

import gov.va.med.cds.exception.ResponseException;

/**
 * Looks for an error section, "&lt;errorSection&gt;...&lt;/errorSection&gt;", in a response.
 */
public class ResponseErrorSectionExtractor
{
	private static final String ERROR_SECTION_START = "<errorSection>";
	private static final String ERROR_SECTION_END = "</errorSection>";

	/**
	 * @param aResponse the response text
	 * @throws ResponseException carrying the text of the error section when it is not empty
	 */
	public void checkForErrorsInResponse(String aResponse) throws ResponseException
	{
		int start = aResponse.indexOf(ERROR_SECTION_START);
		int end = aResponse.indexOf(ERROR_SECTION_END);

		if (start >= 0 && end > start)
		{
			String errorText = aResponse.substring(start + ERROR_SECTION_START.length(), end).trim();
			if (errorText.length() > 0)
				throw new ResponseException(errorText);
		}
	}
}
