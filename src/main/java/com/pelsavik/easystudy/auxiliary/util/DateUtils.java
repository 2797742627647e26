/*
 * Date and time helpers: parsing and formatting in fixed patterns, duration strings, and day
 * arithmetic that snaps to midnight. A date range is kept in the SharedPreferences file "date"
 * under the keys "min" and "max" as dd-MM-yyyy strings. The getters read those keys and, when a
 * key is empty, fall back to the earliest or latest StudySessionModel date in the default realm,
 * or to today plus 365 days when no session has a date. initDateRange fills both keys once
 * whenever PreferencesHelper reports an update is needed. All patterns and names use the device's
 * default locale.
 */
package com.pelsavik.easystudy.auxiliary.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils {

  /**
   * Returns the stored max as a dd-MM-yyyy string; an empty or missing value falls back to the
   * latest session date formatted the same way.
   */
  public static String getMaxDateString(Context context) {
    String maxDateString = context.getSharedPreferences("date", Context.MODE_PRIVATE).getString("max", "");
    if (maxDateString == null || maxDateString.isEmpty())
      return formatDate(getLatestSessionDate());
    return maxDateString;
  }

  /**
   * parseDate falls back to the current moment when parsing fails, so clearing the time here keeps
   * the result at midnight in that case too.
   */
  public static Calendar getMaxCalendar(Context context) {
    Date date = getMaxDate(context);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    clearCalendarTime(calendar);
    return calendar;
  }

  public static Date getMaxDate(Context context) {
    return DateUtils.parseDate(getMaxDateString(context));
  }

  /**
   * Returns the greatest date among StudySessionModel records in the default realm; with no
   * sessions it returns today's midnight plus 365 days.
   */
  public static Date getLatestSessionDate() {
    Realm realm = Realm.getDefaultInstance();
    Date latestSessionDate = realm.where(StudySessionModel.class).maximumDate("date");
    realm.close();
    boolean hasDates = latestSessionDate != null;
    if (hasDates)
      return latestSessionDate;
    else
      return addDays(getToday(), 365);
  }

  /**
   * Stored min string, or the earliest session date formatted as dd-MM-yyyy when the key is empty.
   */
  public static String getMinDateString(Context context) {
    String minDateString = context.getSharedPreferences("date", Context.MODE_PRIVATE).getString("min", "");
    if (minDateString.isEmpty())
      return formatDate(getEarliestSessionDate());
    return minDateString;
  }

  /**
   * Time is cleared for the same reason as in getMaxCalendar, keeping the result at midnight even
   * when parsing falls back to the current moment.
   */
  public static Calendar getMinCalendar(Context context) {
    Date date = getMinDate(context);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    clearCalendarTime(calendar);
    return calendar;
  }

  /**
   * Unlike getMinDate, the fallback here is the earliest session date capped at today: no
   * sessions, or an earliest session today or later, both give today's midnight. For an earliest
   * session tomorrow the result is today's midnight in milliseconds.
   */
  public static long getMinDateMillis(Context context) {
    String minDateString = context.getSharedPreferences("date", Context.MODE_PRIVATE).getString("min", "");

    Date date;
    if (minDateString != null && minDateString.isEmpty()) {
      Realm realm = Realm.getDefaultInstance();
      date = realm.where(StudySessionModel.class).minimumDate("date");
      realm.close();
      if (date == null || date.compareTo(getToday()) >=0 )
        date = getToday();
    } else {
      date = DateUtils.parseDate(minDateString);
    }
    return date.getTime();
  }

  public static Date getMinDate(Context context) {
    return DateUtils.parseDate(getMinDateString(context));
  }

  /**
   * Smallest session date in the default realm, or today plus 365 days when no session has a date,
   * so with no data the fallback minimum lies a year ahead.
   */
  public static Date getEarliestSessionDate() {
    Realm realm = Realm.getDefaultInstance();
    Date earliestSessionDate = realm.where(StudySessionModel.class).minimumDate("date");
    realm.close();
    boolean hasDates = earliestSessionDate != null;
    if (hasDates)
      return earliestSessionDate;
    else
      return addDays(getToday(), 365);
  }

  /**
   * month is a zero-based index as used by Calendar.MONTH, so 0 gives January's short name in the
   * default locale; values past the array raise ArrayIndexOutOfBoundsException.
   */
  public static String getShortMonthName(int month) {
    DateFormatSymbols dfs = new DateFormatSymbols();
    String[] months = dfs.getShortMonths();
    return months[month];
  }

  /**
   * Both ends are formatted as dd/MM/yyyy with their times ignored.
   */
  public static String formatDateRange(Date start, Date end) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    return simpleDateFormat.format(start) + " - " + simpleDateFormat.format(end);
  }

  /**
   * Steps through back-to-back periods starting at start, each covering differenceInDays plus one
   * days, until one contains end, then formats that period's first and last day. Example with
   * differenceInDays 6: start 01/01, end 10/01; the first period ends 07/01, which is before end,
   * so the next starts 08/01 and ends 14/01, giving "08/01 - 14/01".
   */
  public static String formatPeriodRange(Date start, Date end, int differenceInDays) {
    Calendar buildingEnd = Calendar.getInstance();
    buildingEnd.setTime(start);
    do {
      buildingEnd.add(Calendar.DAY_OF_MONTH, differenceInDays);
      // start is reassigned on each pass, so this test compares end with the current period's
      // first day.
      if (end.compareTo(start) >= 0 && end.compareTo(buildingEnd.getTime()) <= 0) {
        end = buildingEnd.getTime();
        break;
      } else {
        // The extra day moves past the previous period's last day so consecutive periods don't
        // share a day.
        buildingEnd.add(Calendar.DAY_OF_MONTH, 1);
        start = buildingEnd.getTime();
      }
    } while (true);

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    return simpleDateFormat.format(start) + " - " + simpleDateFormat.format(end);
  }

  /**
   * Full weekday names come from the app's string array resource, so their order and language
   * follow that resource.
   */
  public static List<String> getWeekdays(Context context) {
    String[] weekdays = context.getResources().getStringArray(R.array.weekdays);
    return Arrays.asList(weekdays);
  }

  public static List<String> getShortWeekdays(Context context) {
    String[] weekdays = context.getResources().getStringArray(R.array.weekdays_short);
    return Arrays.asList(weekdays);
  }

  /**
   * Example: 1 h, 2 min, 3 s gives 3600 + 120 + 3 = 3723 seconds.
   */
  public static long hmsToSeconds(int hour, int minutes, int seconds) {
    return TimeUnit.HOURS.toSeconds(hour) + TimeUnit.MINUTES.toSeconds(minutes) + seconds;
  }

  public static long hmToSeconds(int hour, int minutes) {
    return TimeUnit.HOURS.toSeconds(hour) + TimeUnit.MINUTES.toSeconds(minutes);
  }

  /**
   * Inclusive at both ends: a date equal to begin or end counts as between.
   */
  public static boolean isBetween(Date date, Date begin, Date end) {
    return !date.before(begin) && !date.after(end);
  }

  /**
   * Minutes are the remainder after whole hours and hours are not capped at 24; 3725 s gives "01h
   * 02m" and 90000 s gives "25h 00m". Leftover seconds are dropped.
   */
  public static String formatDurationHm(long timeInSeconds) {
    long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
    long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) - (TimeUnit.SECONDS.toHours(timeInSeconds) * 60);
    return String.format(Locale.getDefault(), "%02dh %02dm", hours, minutes);
  }

  /**
   * Same split as formatDurationHm, printed as hours:minutes, so 3725 s gives "01:02".
   */
  public static String formatDurationColon(long timeInSeconds) {
    long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
    long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) - (TimeUnit.SECONDS.toHours(timeInSeconds) * 60);
    return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
  }

  /**
   * Same split with no separator, so 3725 s gives "0102".
   */
  public static String formatDurationCompact(long timeInSeconds) {
    long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
    long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) - (TimeUnit.SECONDS.toHours(timeInSeconds) * 60);
    return String.format(Locale.getDefault(), "%02d%02d", hours, minutes);
  }

  /**
   * Negative durations are negated before splitting, so the sign is lost: -65 s gives "00h 01m
   * 05s". Zero goes through the else branch and gives "00h 00m 00s".
   */
  public static String formatDurationHms(long timeInSeconds){
    String elapsedTime;
    if (timeInSeconds > 0) {
      long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
      long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) - (TimeUnit.SECONDS.toHours(timeInSeconds) * 60);
      long seconds = TimeUnit.SECONDS.toSeconds(timeInSeconds) - (TimeUnit.SECONDS.toMinutes(timeInSeconds) * 60);
      elapsedTime = String.format(Locale.getDefault(), "%02dh %02dm %02ds", hours, minutes, seconds);
    } else {
      timeInSeconds = timeInSeconds * -1;
      long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
      long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) - (TimeUnit.SECONDS.toHours(timeInSeconds) * 60);
      long seconds = TimeUnit.SECONDS.toSeconds(timeInSeconds) - (TimeUnit.SECONDS.toMinutes(timeInSeconds) * 60);
      elapsedTime = String.format(Locale.getDefault(), "%02dh %02dm %02ds", hours, minutes, seconds);
    }
    return elapsedTime;
  }

  /**
   * Same handling as formatDurationHms without separators; 3725 s gives "010205".
   */
  public static String formatDurationCompactHms(long timeInSeconds){
    String elapsedTime;
    if (timeInSeconds > 0) {
      long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
      long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) - (TimeUnit.SECONDS.toHours(timeInSeconds) * 60);
      long seconds = TimeUnit.SECONDS.toSeconds(timeInSeconds) - (TimeUnit.SECONDS.toMinutes(timeInSeconds) * 60);
      elapsedTime = String.format(Locale.getDefault(), "%02d%02d%02d", hours, minutes, seconds);
    } else {
      timeInSeconds = timeInSeconds * -1;
      long hours = TimeUnit.SECONDS.toHours(timeInSeconds);
      long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds) - (TimeUnit.SECONDS.toHours(timeInSeconds) * 60);
      long seconds = TimeUnit.SECONDS.toSeconds(timeInSeconds) - (TimeUnit.SECONDS.toMinutes(timeInSeconds) * 60);
      elapsedTime = String.format(Locale.getDefault(), "%02d%02d%02d", hours, minutes, seconds);
    }
    return elapsedTime;
  }

  /**
   * clearCalendarTime changes the caller's Calendar itself, so it is left at midnight after this
   * call; apply() writes the preference asynchronously.
   */
  public static void setMaxDateFromCalendar(Context context, Calendar date) {
    DateUtils.clearCalendarTime(date);
    String maxDateText = DateUtils.formatDate(date.getTime());

    SharedPreferences sharedPreferences = context.getSharedPreferences("date", Context.MODE_PRIVATE);
    sharedPreferences.edit().putString("max", maxDateText) .apply();
  }

  /**
   * formatDate prints only the day, so the time of day in date never reaches the stored string.
   */
  public static void setMaxDate(Context context, Date date) {
    startOfDay(date);
    String maxDateText = DateUtils.formatDate(date);

    SharedPreferences sharedPreferences = context.getSharedPreferences("date", Context.MODE_PRIVATE);
    sharedPreferences.edit().putString("max", maxDateText).apply();
  }

  /**
   * Like setMaxDateFromCalendar, this clears the time on the caller's Calendar before storing it.
   */
  public static void setMinDateFromCalendar(Context context, Calendar date) {
    DateUtils.clearCalendarTime(date);
    String minDateText = DateUtils.formatDate(date.getTime());

    SharedPreferences sharedPreferences = context.getSharedPreferences("date", Context.MODE_PRIVATE);
    sharedPreferences.edit().putString("min", minDateText).apply();
  }

  public static void setMinDate(Context context, Date date) {
    startOfDay(date);
    String minDateText = DateUtils.formatDate(date);

    SharedPreferences sharedPreferences = context.getSharedPreferences("date", Context.MODE_PRIVATE);
    sharedPreferences.edit().putString("min", minDateText).apply();
  }

  public static long getElapsedMillis(long begin) {
    return System.currentTimeMillis() - begin;
  }

  /**
   * Parses dd-MM-yyyy into local midnight; on a ParseException it logs the stack trace and returns
   * the current moment rather than failing.
   */
  public static Date parseDate(String dateString) {
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
      return dateFormat.parse(dateString);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return new Date();
  }

  public static String formatTime(Date timeToFormat) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    return dateFormat.format(timeToFormat);
  }

  /**
   * Same fallback as parseDate: a string not in dd-MM-yyyy HH:mm:ss yields the current moment.
   */
  public static Date parseDateTime(String timeString) {
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
      return dateFormat.parse(timeString);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return new Date();
  }

  /**
   * Seconds are zeroed first, so the ss field of the result is always 00.
   */
  public static String formatDateTime(Date date) {
    date = truncateSeconds(date);

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
    return dateFormat.format(date);
  }

  /**
   * Takes an "HH:mm" or "HH:mm:ss" string and returns that clock time on today's date; "14:30:15"
   * gives today at 14:30:00.000. A part that isn't a number throws NumberFormatException, and a
   * string without a colon throws ArrayIndexOutOfBoundsException.
   */
  public static Date parseTimeToday(String time) {
    //Remove seconds
    String[] splitString = time.split(":");
    int hours = Integer.parseInt(splitString[0]);
    int minutes = Integer.parseInt(splitString[1]);

    Calendar calendar = Calendar.getInstance();
    Date today = getToday();
    calendar.setTime(today);
    calendar.set(Calendar.HOUR_OF_DAY, hours);
    calendar.set(Calendar.MINUTE, minutes);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  public static String formatDate(Date date) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    return dateFormat.format(date);
  }

  public static Calendar toCalendar(Date day) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(day);
    return calendar;
  }

  public static String formatWeekdayDayMonth(Date date) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd/MM", Locale.getDefault());
    return dateFormat.format(date);
  }

  /**
   * Runs only when PreferencesHelper flags an update: stores min as the earliest session date
   * minus one day and max as the latest plus one. Sessions from 10-03 to 20-03 give min 09-03 and
   * max 21-03. The flag is cleared after both writes, so the range is recomputed if this is
   * interrupted before then.
   */
  public static void initDateRange(Context context) {
    boolean isUpdateNeeded = PreferencesHelper.isUpdateNeeded(context);
    if (isUpdateNeeded) {
      Date minDate = DateUtils.addDays(DateUtils.getEarliestSessionDate(), -1);
      Date maxDate = DateUtils.addDays(DateUtils.getLatestSessionDate(), 1);
      DateUtils.setMinDate(context, minDate);
      DateUtils.setMaxDate(context, maxDate);
      PreferencesHelper.setNeedToUpdate(context, false);
    }
  }

  public static String formatDayMonth(Date date) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM", Locale.getDefault());
    return dateFormat.format(date);
  }

  /**
   * Keeps the minutes and drops seconds and milliseconds; 10:15:42.500 becomes 10:15:00.000.
   */
  public static Date truncateSeconds(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  public static String formatDayMonthSlash(Date date) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
    return dateFormat.format(date);
  }

  /**
   * Sets the fields on the Calendar passed in, so the caller's object is changed as well as the
   * returned Date.
   */
  public static Date clearCalendarTime(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  public static String formatDateSlash(Date date) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    return dateFormat.format(date);
  }

  /**
   * Returns a new Date at local midnight of the given day; the Date passed in is left as it was.
   */
  public static Date startOfDay(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  /**
   * Whole days between now and last in either direction, rounded down: a last 36 hours ago or 36
   * hours ahead both give 1. The current moment is used, not midnight, so the count moves at the
   * clock time of last.
   */
  public static Long daysSince(Date last) {
    Calendar c = Calendar.getInstance();
    Calendar l = Calendar.getInstance();
    l.setTime(last);
    long diff = c.getTimeInMillis() - l.getTimeInMillis();
    if (diff < 1) diff = diff * -1;
    TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    return TimeUnit.MILLISECONDS.toDays(diff);
  }

  /**
   * Unlike parseDate, a malformed string throws ParseException here; valid input is rendered with
   * weekday, as in "EEEE, dd/MM/yyyy".
   */
  public static String formatLongDateString(String dateToFormat) throws ParseException {
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    Date date = format.parse(dateToFormat);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    date = calendar.getTime();

    SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE, dd/MM/yyyy", Locale.getDefault());
    return weekdayFormat.format(date);
  }

  /**
   * Same output as formatLongDateString for a Date, with its time of day ignored.
   */
  public static String formatLongDate(Date dateToFormat) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(dateToFormat);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    dateToFormat = calendar.getTime();

    SimpleDateFormat format = new SimpleDateFormat("EEEE, dd/MM/yyyy", Locale.getDefault());
    return format.format(dateToFormat);
  }

  public static Date getToday() {
    Calendar calendar = Calendar.getInstance();
    clearCalendarTime(calendar);
    return calendar.getTime();
  }

  /**
   * Midnight today moved by daysOffset days; Calendar rolls across months and years, so -1 on
   * 01-03 lands on the last day of February.
   */
  public static Date getDateOffsetFromToday(int daysOffset) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.add(Calendar.DATE, daysOffset);
    return calendar.getTime();
  }

  public static String getTodayString() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return dateFormat.format(calendar.getTime());
  }

  /**
   * The caller chooses the pattern; the time is zeroed, so hour fields always print as midnight.
   */
  public static String formatToday(SimpleDateFormat dateFormat) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return dateFormat.format(calendar.getTime());
  }

  /**
   * Current local time as dd-MM-yyyy HH:mm:ss with seconds zeroed, matching what formatDateTime
   * produces.
   */
  public static String getNowString() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return dateFormat.format(calendar.getTime());
  }

  /**
   * Returns a Calendar day-of-week constant, where Sunday is 1 and Saturday is 7.
   */
  public static int getDayOfWeek(Calendar date) {
    return date.get(Calendar.DAY_OF_WEEK);
  }

  public static int getDayOfWeekFromDate(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar.get(Calendar.DAY_OF_WEEK);
  }

  /**
   * Shifts a dd-MM-yyyy string by days and returns it in the same pattern; "28-02-2023" plus 1
   * gives "01-03-2023". Malformed input throws ParseException.
   */
  public static String addDaysToString(String begin, int days) throws ParseException {
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    Date beginDate = format.parse(begin);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(beginDate);
    calendar.add(Calendar.DAY_OF_MONTH, days);
    return format.format(calendar.getTime());
  }

  /**
   * The time is cleared before adding, so the result is always midnight: addDays on a 15:40 time
   * with -1 gives the previous day at 00:00.
   */
  public static Date addDays(Date begin, int days) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(begin);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.add(Calendar.DAY_OF_MONTH, days);
    return calendar.getTime();
  }

  /**
   * Parses dd-MM-yyyy and renders it in the locale's LONG date style; malformed input throws
   * ParseException.
   */
  public static String formatLocalDateString(String dateToFormat, Context context) throws ParseException {
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    Date date = format.parse(dateToFormat);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    date = calendar.getTime();

    return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
  }

  public static String formatLocalDate(Date date, Context context) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    date = calendar.getTime();

    return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
  }

  /**
   * Both dates are reduced to midnight and shown in LONG style joined by " - ".
   */
  public static String formatLocalDateRange(Date begin, Date end) {
    Calendar beginCalendar = Calendar.getInstance();
    beginCalendar.setTime(begin);
    beginCalendar.set(Calendar.HOUR_OF_DAY, 0);
    beginCalendar.set(Calendar.MINUTE, 0);
    beginCalendar.set(Calendar.SECOND, 0);
    beginCalendar.set(Calendar.MILLISECOND, 0);

    Calendar endCalendar = Calendar.getInstance();
    endCalendar.setTime(end);
    endCalendar.set(Calendar.HOUR_OF_DAY, 0);
    endCalendar.set(Calendar.MINUTE, 0);
    endCalendar.set(Calendar.SECOND, 0);
    endCalendar.set(Calendar.MILLISECOND, 0);

    DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
    return format.format(beginCalendar.getTime()) + " - " + format.format(endCalendar.getTime());
  }

  /**
   * Despite the name, this uses the FULL style, the locale's most detailed date form.
   */
  public static String formatShortLocalDateString(String dateToFormat, Context context) throws ParseException {
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    Date date = format.parse(dateToFormat);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    date = calendar.getTime();

    return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(date);
  }

  /**
   * Uses FULL style like formatShortLocalDateString, taking a Date instead of a string.
   */
  public static String formatShortLocalDate(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    date = calendar.getTime();

    return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(date);
  }

  /**
   * The time is cleared before adding, so the result counts from midnight: any time on 05-06 plus
   * 25 hours gives 06-06 at 01:00.
   */
  public static Date addHours(Date begin, int hours) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(begin);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.add(Calendar.HOUR_OF_DAY, hours);
    return calendar.getTime();
  }
}
