package gov.va.med.cds.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.va.med.cds.exception.ResponseException;
import gov.va.med.cds.response.util.ResponseErrorSectionExtractor;
import gov.va.med.cds.tools.cleanup.errorq.MessageDatetimeUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

/**
 * The rules under decoding, response checking and message age.
 */
public class ResponseAndDateRulesTest
{
	private static final String FORMAT = "yyyyMMddHHmmssZ";

	@Test
	public void mllpPayloadIsTakenFromItsFrameAndTurnedIntoTheTargetCharset()
	{
		byte[] framed = "\u000bMSH|^~\\&|LA7LAB|caf\u00e9\r\u001c\r".getBytes(StandardCharsets.ISO_8859_1);

		ByteBuffer payload = MllpUtil.decode(new ByteBuffer[] { ByteBuffer.wrap(framed) }, true, StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8);

		assertArrayEquals("MSH|^~\\&|LA7LAB|caf\u00e9\r".getBytes(StandardCharsets.UTF_8), payload.array());
	}

	@Test
	public void bytesWithoutAWholeMllpFrameGiveNull()
	{
		ByteBuffer plain = ByteBuffer.wrap("MSH|^~\\&|LA7LAB|\r".getBytes(StandardCharsets.ISO_8859_1));
		ByteBuffer unterminated = ByteBuffer.wrap("\u000bMSH|^~\\&|LA7LAB|\r".getBytes(StandardCharsets.ISO_8859_1));

		assertNull(MllpUtil.decode(new ByteBuffer[] { plain }, true, StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8));
		assertNull(MllpUtil.decode(new ByteBuffer[] { unterminated }, true, StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8));
	}

	@Test
	public void errorSectionOfAResponseIsThrown() throws Exception
	{
		ResponseErrorSectionExtractor extractor = new ResponseErrorSectionExtractor();
		try
		{
			extractor.checkForErrorsInResponse("<response><errorSection>CDS-Socket-Facade: Error sending message to queue. </errorSection></response>");
			fail("no ResponseException");
		}
		catch (ResponseException e)
		{
			assertEquals("CDS-Socket-Facade: Error sending message to queue.", e.getMessage());
		}

		// no error section, or an empty one
		extractor.checkForErrorsInResponse("<response>done</response>");
		extractor.checkForErrorsInResponse("<errorSection></errorSection>");
	}

	@Test
	public void messageIsOutOfDateOnlyWhenOlderThanItsAge()
	{
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(FORMAT);

		assertTrue(MessageDatetimeUtil.isMessageOutOfDate(ZonedDateTime.now().minusDays(8).format(formatter), FORMAT, 7));
		assertFalse(MessageDatetimeUtil.isMessageOutOfDate(ZonedDateTime.now().minusDays(6).format(formatter), FORMAT, 7));
	}
}
