package com.zallador.is.util;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Converts OpenAPI dates (yyyy-MM-dd) and date-times (RFC 3339), in UTC. Text that is not a date
 * throws DateTimeParseException.
 */
public class DateUtil {

	public static Date stringToDate(String date) {
		return Date.from(LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant());
	}

	public static Date stringToDatetime(String datetime) {
		return Date.from(OffsetDateTime.parse(datetime).toInstant());
	}

	public static String dateToString(Date date) {
		return date.toInstant().atOffset(ZoneOffset.UTC).toLocalDate().toString();
	}

	public static String datetimeToString(Date datetime) {
		return datetime.toInstant().toString();
	}
}
