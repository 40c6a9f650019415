/*
 * Returns the input unchanged if all its characters fit the allowed set, otherwise a fixed
 * placeholder; an empty string gets the placeholder.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import java.util.regex.Pattern;

public class InputValidator {

	private static final String UNKNOWN_VALUE = "UNKNOWN VALUE";
	private static Pattern inputPattern = Pattern.
		compile("[A-Za-z0-9-_: ]+");
	
	public static String validateInput(String input) {
		if ( inputPattern.matcher(input).matches() ) {
			return input;
		} else {
			return UNKNOWN_VALUE;
		}
	}
	
}
