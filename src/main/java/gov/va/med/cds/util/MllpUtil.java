package gov.va.med.cds.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Minimal Lower Layer Protocol (MLLP) framing: a message is sent as 0x0B, the payload, then 0x1C 0x0D.
 */
public class MllpUtil
{
	public static final byte START_BLOCK = 0x0B;
	public static final byte END_BLOCK = 0x1C;
	public static final byte CARRIAGE_RETURN = 0x0D;

	/**
	 * Takes the payload of the first MLLP frame in the buffers, read in order from their positions.
	 * 
	 * @param aBuffers the received bytes
	 * @param anEndBlockRequired true: a frame without its end bytes is not a frame; false: the payload
	 *        then runs to the end of the bytes
	 * @param aFromCharset charset of the received payload
	 * @param aToCharset charset of the returned payload
	 * @return a buffer whose backing array holds exactly the payload in aToCharset, or null when the
	 *         bytes hold no MLLP frame
	 */
	public static ByteBuffer decode(ByteBuffer[] aBuffers, boolean anEndBlockRequired, Charset aFromCharset, Charset aToCharset)
	{
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		for (ByteBuffer buffer : aBuffers)
		{
			byte[] bytes = new byte[buffer.remaining()];
			buffer.duplicate().get(bytes);
			received.write(bytes, 0, bytes.length);
		}
		byte[] bytes = received.toByteArray();

		int start = -1;
		for (int i = 0; i < bytes.length && start < 0; i++)
		{
			if (bytes[i] == START_BLOCK)
				start = i + 1;
		}
		if (start < 0)
			return null;

		int end = -1;
		for (int i = start; i + 1 < bytes.length && end < 0; i++)
		{
			if (bytes[i] == END_BLOCK && bytes[i + 1] == CARRIAGE_RETURN)
				end = i;
		}
		if (end < 0)
		{
			if (anEndBlockRequired)
				return null;
			end = bytes.length;
		}

		CharBuffer payload = aFromCharset.decode(ByteBuffer.wrap(bytes, start, end - start));
		ByteBuffer encoded = aToCharset.encode(payload);
		byte[] result = new byte[encoded.remaining()];
		encoded.get(result);
		return ByteBuffer.wrap(result);
	}
}
