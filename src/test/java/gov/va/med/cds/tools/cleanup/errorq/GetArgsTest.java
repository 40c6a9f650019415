/*
 * Checks how GetArgs parses option specs: colon-separated names of options that take a value,
 * names of flags, a required list in which [name=default] supplies a default, and parenthesised
 * groups of which exactly one option must be given. GetArgs is handed this test class, and the
 * static usage method counts each call in place of exiting. A test reads usageShown to see whether
 * the arguments were rejected.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class GetArgsTest
{
	/**
	 * Static so that the usage callback, found through the class, can update it; it is reset
	 * before each test.
	 */
	private static int usageShown;

	/** Found by GetArgs on its parent class in place of exiting. */
	static void usage(int anExitValue)
	{
		usageShown++;
	}

	@Before
	public void clearUsage()
	{
		usageShown = 0;
	}

	@Test
	public void unaryAndBinaryOptions()
	{
		// The third argument lists options that take a value, the fourth lists flags. Here -port
		// takes 61616, -v is set, and -q and -host are absent.
		GetArgs args = new GetArgs(GetArgsTest.class, new String[] { "-v", "-port", "61616" }, "port:host", "v:q");

		assertTrue(args.getUnaryOpt("v"));
		assertFalse(args.getUnaryOpt("q"));
		assertEquals(61616, args.getIntArg("port"));
		assertNull(args.getArg("host"));
		assertEquals("localhost", args.getArg("host", "localhost"));
		assertEquals(0, usageShown);

		// the parent's class name, as some launchers pass it, is skipped, first or last
		args = new GetArgs(GetArgsTest.class, new String[] { GetArgsTest.class.getName(), "-v", "-port", "61616", GetArgsTest.class.getName() }, "port:host", "v:q");
		assertTrue(args.getUnaryOpt("v"));
		assertEquals(61616, args.getIntArg("port"));
	}

	@Test
	public void requiredOptionWithADefaultNeedNotBeGiven()
	{
		GetArgs args = new GetArgs(GetArgsTest.class, new String[] { "-host", "h1" }, "port:host", "", "[port=61616]:host");
		assertEquals(61616, args.getIntArg("port"));
		assertEquals(0, usageShown);

		// host is required with no default, so leaving it out calls usage once, while port still
		// takes the given 9001.
		args = new GetArgs(GetArgsTest.class, new String[] { "-port", "9001" }, "port:host", "", "[port=61616]:host");
		assertEquals(9001, args.getIntArg("port"));
		assertEquals(1, usageShown);
	}

	@Test
	public void exactlyOneOptionOfAnExclusiveGroup()
	{
		// Counts add up within this test: one option of the group passes, both together add one
		// call, and neither adds another.
		new GetArgs(GetArgsTest.class, new String[] { "-file", "f" }, "(file:url)", "");
		assertEquals(0, usageShown);

		new GetArgs(GetArgsTest.class, new String[] { "-file", "f", "-url", "u" }, "(file:url)", "");
		assertEquals(1, usageShown);

		new GetArgs(GetArgsTest.class, new String[] {}, "(file:url)", "");
		assertEquals(2, usageShown);
	}
}
