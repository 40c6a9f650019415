package gov.va.med.cds.tools.cleanup.errorq;

import gov.va.med.cds.util.DateTimeUtil;

import java.time.ZonedDateTime;

/**
 * Age checks on message date/times.
 */
public class MessageDatetimeUtil
{
	/**
	 * @param aDateTime date/time text, such as an MSH-7 of "20261201083000-0500"
	 * @param aFormat DateTimeFormatter pattern of aDateTime, such as "yyyyMMddHHmmssZ"
	 * @param anAgeInDays the age in days
	 * @return true when aDateTime lies more than anAgeInDays days before now
	 */
	public static boolean isMessageOutOfDate(String aDateTime, String aFormat, long anAgeInDays)
	{
		ZonedDateTime messageDateTime = DateTimeUtil.asZonedDateTime(aDateTime, aFormat);
		return messageDateTime.isBefore(ZonedDateTime.now().minusDays(anAgeInDays));
	}
}
