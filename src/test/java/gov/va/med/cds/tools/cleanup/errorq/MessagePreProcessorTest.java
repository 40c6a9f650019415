/*
 * Tests how MessagePreProcessor reads the MSH header and repairs messages before parsing. The
 * header array is indexed by MSH field number, with index 1 holding the field separator itself,
 * and a message that does not start with MSH is rejected with HL7Exception. Which repair applies
 * depends on the sending application: for LA7LAB, OBX-5 values of two quotes are emptied, and in a
 * pharmacy message, RXE and NTE segments broken by carriage returns are joined back with a space.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ca.uhn.hl7v2.HL7Exception;

import org.junit.Test;

public class MessagePreProcessorTest
{
	@Test
	public void headerFieldsStandAtTheirMshNumbers() throws Exception
	{
		// Index 10 is MSH-10, the control id 5001, and index 7 is MSH-7, the date/time.
		String[] fields = MessagePreProcessor.getParsedMSHSegment("MSH|^~\\&|HDRVTLS|500^ALBANY|HDR|200HD|20261201083000-0500||ORU^R01|5001|P|2.4\rPID|1|");

		assertEquals("|", fields[1]);
		assertEquals("^~\\&", fields[2]);
		assertEquals("HDRVTLS", fields[3]);
		assertEquals("20261201083000-0500", fields[7]);
		assertEquals("5001", fields[10]);
		// the last field has no separator after it
		assertNull(fields[12]);
	}

	@Test(expected = HL7Exception.class)
	public void messageMustStartWithMsh() throws Exception
	{
		MessagePreProcessor.getParsedMSHSegment("PID|1||1234");
	}

	@Test
	public void labObxValueOfTwoQuotesIsEmptied() throws Exception
	{
		String lab = "MSH|^~\\&|LA7LAB|508|\rOBX|1||GLU\\S\\X|$1|\"\"|mg/dL\rOBX|2||NA||\"\"|\rOBX|3|NM|K||4.1|\r";

		assertEquals("MSH|^~\\&|LA7LAB|508|\rOBX|1||GLU\\S\\X|$1||mg/dL\rOBX|2||NA|||\rOBX|3|NM|K||4.1|\r",
				MessagePreProcessor.preProcessHL7Message(lab));
		// only for LA7LAB
		assertEquals(lab.replace("LA7LAB", "HDRVTLS"), MessagePreProcessor.preProcessHL7Message(lab.replace("LA7LAB", "HDRVTLS")));
	}

	@Test
	public void pharmacyLineBreaksInRxeAndNteAreJoined() throws Exception
	{
		// Each continuation line, such as 81MG after RXE, is joined onto the segment before it,
		// while lines that begin RXR, NTE or ORC stay separate segments.
		String pharmacy = "MSH|^~\\&|HDRPPAR|500|\rORC|NW|\rRXE|1|ASPIRIN\r81MG\rRXR|PO\rNTE|1||TAKE\rWITH FOOD\rNTE|2||DAILY\rORC|NW|\r";

		assertEquals("MSH|^~\\&|HDRPPAR|500|\rORC|NW|\rRXE|1|ASPIRIN 81MG\rRXR|PO\rNTE|1||TAKE WITH FOOD\rNTE|2||DAILY\rORC|NW|\r",
				MessagePreProcessor.preProcessHL7Message(pharmacy));
	}
}
