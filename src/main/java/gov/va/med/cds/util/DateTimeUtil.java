package gov.va.med.cds.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/**
 * Formats and parses zoned date/times with DateTimeFormatter patterns such as "yyyyMMddHHmmssZ".
 */
public class DateTimeUtil
{
	private static final String DOT_SEPARATED_FORMAT = "yyyy.MM.dd.HH.mm.ss";

	/**
	 * @param aFormat DateTimeFormatter pattern
	 * @return the current date/time in the default time zone, formatted with aFormat
	 */
	public static String getCurrentZonedDateTime(String aFormat)
	{
		return ZonedDateTime.now().format(DateTimeFormatter.ofPattern(aFormat));
	}

	/**
	 * @param aDateTime text such as "20261201083000-0500"
	 * @param aFormat DateTimeFormatter pattern of aDateTime, such as "yyyyMMddHHmmssZ"
	 * @return the parsed date/time; a DateTimeParseException if aDateTime does not match aFormat
	 */
	public static ZonedDateTime asZonedDateTime(String aDateTime, String aFormat)
	{
		return ZonedDateTime.parse(aDateTime, DateTimeFormatter.ofPattern(aFormat));
	}

	/**
	 * @param aMillis milliseconds since the epoch
	 * @param aTimeZone the zone to show the time in; null means the default time zone
	 * @return the date and time with dots between the fields, for example "2026.12.01.08.30.00"
	 */
	public static String getDateTimeDotSeparated(long aMillis, TimeZone aTimeZone)
	{
		ZoneId zone = (aTimeZone == null) ? ZoneId.systemDefault() : aTimeZone.toZoneId();
		return Instant.ofEpochMilli(aMillis).atZone(zone).format(DateTimeFormatter.ofPattern(DOT_SEPARATED_FORMAT));
	}
}
