/*
 * Formats, parses and compares dates, using "yyyy-MM-dd HH:mm:ss" for stored timestamps,
 * "yyyy-MM-dd" for plain dates and "dd.MM.yyyy" for dates from VK. Day counts come from
 * subtracting millisecond times and dividing by DAY_MILLIS. getDateToJournal renders a date with a
 * Russian month name, and getSubstractYear works back from an age to a birth year. Every method is
 * static and builds its own SimpleDateFormat, so no formatter state is shared between calls.
 */
package ru.renlavex.guestforvk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateHandler {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String ONLY_DATE_FORMAT = "yyyy-MM-dd";
	public static final long SECOND_MILLIS = 1000L;
	public static final long MINUTE_MILLIS = 60000L;
	public static final long HOUR_MILLIS = 3600000L;
	public static final long DAY_MILLIS = 86400000L;

	/**
	 * Разница времени по годам
	 * (30.05.2015-11.12.2013 = 1)
	 * @param date1
	 * @param date2
	 * @return разница лет между двумя датами
	 */
	public static int getDiffYears(Date date1, Date date2) {
		Calendar a = getCalendar(date1);
		Calendar b = getCalendar(date2);
		// Counts calendar years, then takes one off if date1's month and day fall later in the
		// year than date2's. For example, date1 in month 12, day 11 and date2 two years later in
		// month 5 gives 2, then 1.
		int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
		if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) || 
				(a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
			diff--;
		}
		return diff;
	}

	public static String getCHPUDurationBy(long minuteDuration) {
		// Splits a minute count into days, hours and minutes and drops the zero parts. For
		// example, 1565 gives 5 minutes, 26 % 24 = 2 hours and 1 day, so "1 дн. 2 ч. 5 мин. " with
		// a trailing space. An input of 0 gives an empty string.
		long minutes = minuteDuration % 60;
		long hours = Math.abs(minuteDuration / 60) % 24;
		long days = Math.abs((minuteDuration / 60) / 24);
		String minutesStr = (minutes != 0) ? minutes + " мин. " : "";
		String hoursStr = (hours != 0) ? hours + " ч. " : "";
		String daysStr = (days != 0) ? days + " дн. " : "";
		return new StringBuilder()
			.append(daysStr)
			.append(hoursStr)
			.append(minutesStr)
			.toString();
	}
	
	public static long getDiffMinutes(Date date1, Date date2) {
		if (date1 != null && date2 != null) {
			// Both times are cut to whole minutes by long division before subtracting. The result
			// is date2 minus date1, negative when date2 is earlier, and 0 when either date is
			// null.
			long value1 = Math.round(date1.getTime()/MINUTE_MILLIS);
			long value2 = Math.round(date2.getTime()/MINUTE_MILLIS);
			return value2 - value1;
		}
		else return 0;
	}
	
	public static long getDiffSeconds(Date date1, Date date2) {
		if (date1 != null && date2 != null) {
			long value1 = Math.round(date1.getTime()/SECOND_MILLIS);
			long value2 = Math.round(date2.getTime()/SECOND_MILLIS);
			return value2 - value1;
		}
		else return 0;
	}

	public static Calendar getCalendar(Date date) {
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		return cal;
	}

	public static String getFullDateToJournal(String date) throws Exception {
		// Appends the first four characters, the year in "yyyy-MM-dd" input, after a space.
		return getDateToJournal(date) + " " + date.substring(0, 4);
	}

	//yyyy-mm-dd
	public static String getDateToJournal(String date) throws Exception {
		// When the default locale's display language name, lowercased, contains "en", the input is
		// returned unchanged.
		if (Locale.getDefault().getDisplayLanguage().toLowerCase().contains("en"))
			return date;
		String date2 = date.substring(0, 10);
		String dateArr[] = date2.split("-");
		String month = dateArr[1];
		// Drops a leading zero from the day, so "07" becomes "7"; with month "03" the result is "7
		// Марта".
		String day = dateArr[2].substring(0, 1).equals("0") ? dateArr[2].substring(1, 2) : dateArr[2];
		String todayDate = convertDateToString(getCurrentTime()).substring(0, 10);

		String resultDate = null;
		if (month.equals("01")) resultDate = day + " Января";
		else if (month.equals("02")) resultDate = day + " Февраля";
		else if (month.equals("03")) resultDate = day + " Марта";
		else if (month.equals("04")) resultDate = day + " Апреля";
		else if (month.equals("05")) resultDate = day + " Мая";
		else if (month.equals("06")) resultDate = day + " Июня";
		else if (month.equals("07")) resultDate = day + " Июля";
		else if (month.equals("08")) resultDate = day + " Августа";
		else if (month.equals("09")) resultDate = day + " Сентября";
		else if (month.equals("10")) resultDate = day + " Октября";
		else if (month.equals("11")) resultDate = day + " Ноября";
		else if (month.equals("12")) resultDate = day + " Декабря";
		if (resultDate == null) throw new Exception("Month undefined");
		else {
			// The "Сегодня, " prefix is added only when the date part matches today's date part.
			if (todayDate.equals(date2)) return "Сегодня, " + resultDate;
			else return resultDate;
		}
	} 

	public static String getDate() {
		Date d = new Date();
		return convertDateToString(d);	
	}

	public static String getOnlyDate() {
		Date d = new Date();
		SimpleDateFormat format = new SimpleDateFormat(ONLY_DATE_FORMAT);		
		return format.format(d);	

	}

	public static String getYesterdayDate() {
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.DAY_OF_YEAR, -1);
		java.util.Date yesterday = cal.getTime();
		return convertDateToString(yesterday);	
	}

	public static String convertDateToString(Date d) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);		
		return format.format(d);
	}

	public static String convertOnlyDateToString(Date d) {
		SimpleDateFormat format = new SimpleDateFormat(ONLY_DATE_FORMAT);		
		String date = format.format(d);
		return date;
	}

	public static int getAmountDate(String nextDate) {

		// "-1" is treated as no date and yields 0 days.
		if (nextDate.equals("-1")) return 0;

		int res = 0;
		String getNow = getDate();

		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);

		Date today = null;
		Date loadDate = null;

		try {
			today = format.parse(getNow);
			loadDate = format.parse(nextDate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		long diff = today.getTime() - loadDate.getTime();		
		// The cast truncates toward zero, so a difference of 47 hours counts as 1 day.
		res = (int) (diff/DAY_MILLIS); //res in days
		return res;
	}

	/**
	 * Works like getAmountDate but on "yyyy-MM-dd" strings, so both sides parse to midnight and
	 * the result counts calendar days.
	 */
	public static int getAmountOnlyDate(String dateFromDB) {
		if (dateFromDB.equals("-1")) return 0;
		int res = 0;
		String getNow = getOnlyDate();
		SimpleDateFormat format = new SimpleDateFormat(ONLY_DATE_FORMAT);
		Date today = null;
		Date loadDate = null;
		try {
			today = format.parse(getNow);
			loadDate = format.parse(dateFromDB);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long diff = today.getTime() - loadDate.getTime();		
		res = (int) (diff/DAY_MILLIS); //res in days
		return res;
	}

	public static Date getCurrentTime() {
		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		String formattedDate = df.format(c.getTime());
		// Formatting and then reparsing drops the milliseconds, so the returned Date falls on a
		// whole second.
		Date date = convertStringToDate(formattedDate);
		return date;
	}

	public static String getDigitHourAndMinute(String date) {
		// Expects "yyyy-MM-dd HH:mm:ss" input: a time part of "10:25:40" gives "10:25", and the
		// seconds are read but not returned.
		String dateArr[] = date.split(" ");
		date = dateArr[1];
		String dateTimeArr[] = date.split(":");
		String hours = dateTimeArr[0];
		String minute = dateTimeArr[1];
		String seconds = dateTimeArr[2];
		return hours + ":" + minute;
	}	

	/**
	 * Принимает на вход дату вида yyyy-MM-dd HH:mm:ss
	 * @param dateString
	 * @return дата или null, если строку не удалось разобрать
	 */
	public static Date convertStringToDate(String dateString) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);		
		Date date = null;
		try {
			date = format.parse(dateString);
			System.out.println(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static final String DATE_FORMAT_VK = "dd.MM.yyyy";

	/**
	 * Принимает на вход дату вида dd.MM.yyyy
	 * @param dateString
	 * @return дата или null, если строку не удалось разобрать
	 */
	public static Date convertStringToDateVK(String dateString) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_VK);		
		Date date = null;
		try {
			date = format.parse(dateString);
			System.out.println(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/*
	 * @param age - 16
	 * @param birth_month - 1, 2, 3,...
	 * @param birth_day - 9, 16, 23
	 * @return 1996
	 */
	public static Integer getSubstractYear(int age, int birth_month, int birth_day) {
		try {
			Date currentDate = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DATE);

			// check is true when (birth_month, birth_day) is not after the current month (1-based,
			// like birth_month) and DATE. In that case age is subtracted, otherwise age + 1.
			boolean check = ((birth_month < month) || (birth_month == month && birth_day <= day));

			if (check) {
				calendar.add(Calendar.YEAR, -age);
			}
			else {
				// For example, with the current month 5, day 30, age 20 and birth_month 8, check
				// is false, so the result is the current year minus 21.
				calendar.add(Calendar.YEAR, -age - 1);
			}

			return calendar.get(Calendar.YEAR);			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
