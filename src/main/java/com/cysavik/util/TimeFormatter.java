/*
 * Formats timestamps and durations as text for chats, calls, calls missed, media grids, exports
 * and logs, using a lazily created singleton. init builds SimpleDateFormat instances, many from
 * localized resource words, and loads the server time delta from TinyDb. Most timestamp methods
 * add that delta before formatting or before choosing between today, yesterday and date labels by
 * calendar day. The cached formats and the shared mStringBuffer are reused on every call;
 * SimpleDateFormat is not thread-safe, so only getMessageTimeFormatThreadSafety builds its own
 * format on each call. refreshTimeFormatter rebuilds everything, so labels follow a changed
 * locale.
 */
package com.cysavik.util;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.exception.TimeFormatException;
import com.cysavik.pref.TinyDbWrap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {

    /**
     * 30 seconds in milliseconds; every duration constant below is in milliseconds except
     * SECONDS_PER_MINUTE.
     */
    public static final long PULL_TO_REFRESH_PAUSE = 30 * 1000;
    public static final long TWO_SECOND = 2 * 1000;
    public static final long SECONDS_PER_MINUTE = 60;
    /**
     * SECOND comes out as 1000 ms; MONTH is a fixed 30 days, 2,592,000,000 ms, not a calendar
     * month.
     */
    public static final long SECOND = TWO_SECOND / 2;
    public static final long MINUTE = SECOND * SECONDS_PER_MINUTE;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    public static final long MONTH = DAY * 30;


    public static final long HALF_OF_DAY = 12 * TimeFormatter.HOUR;
    public static final String ISO_RUS_LOCALE = "rus";
    /**
     * Equal to one second, 1000 ms.
     */
    public static final long SIGNIFICANT_VALUE = SECOND;
    private SimpleDateFormat mTodayFormat;
    private SimpleDateFormat mYesterdayFormat;
    private SimpleDateFormat mCallTodayFormat;
    private SimpleDateFormat mCallYesterdayFormat;
    private SimpleDateFormat mOtherFormat;
    private DateFormat mOtherChatListFormat;
    private SimpleDateFormat mCommentFormat;
    private SimpleDateFormat mCallFormat;
    private SimpleDateFormat mMissedCallFormat;
    private SimpleDateFormat mUtcParsingFormat;
    private SimpleDateFormat mChatParsingFormat;
    private SimpleDateFormat mExportFormat;
    private SimpleDateFormat mMessageDateFormat;
    private SimpleDateFormat mGridMediaFormat;
    private SimpleDateFormat mLoggingFormat;
    private SimpleDateFormat mLogsFormat;
    private Locale mLocale;
    /**
     * Shared by getTimeFromSecond, getTimeTranscoding and getTimeForCalls, each of which empties
     * it before writing.
     */
    private StringBuffer mStringBuffer = new StringBuffer();
    /**
     * Milliseconds added to timestamps by most formatting methods; stays 0 until a non-zero value
     * is set.
     */
    private long serverTimeDelta;


    /**
     * init reads CysavikApp resources, so the first getInstance call needs the application
     * instance to exist.
     */
    private TimeFormatter() {
        init();
    }

    public static TimeFormatter getInstance() {

        return InstanceHolder.INSTANCE;
    }

    public void refreshTimeFormatter() {
        // These two are only built when null, so clearing them makes init create them again; init
        // reassigns the other formats unconditionally.
        mMessageDateFormat = null;
        mUtcParsingFormat = null;

        init();

    }

    private static final class InstanceHolder {
        /**
         * The holder class is initialized on the first getInstance call, so the singleton and its
         * resource reads are created lazily and only once.
         */
        private static TimeFormatter INSTANCE = new TimeFormatter();
    }


    /**
     * На основе локали проставляет текущую локаль, на основе полученной локали
     */
    public void init() {
        // mLocale comes from the resource configuration and is only used for Calendar instances;
        // the SimpleDateFormat instances use Locale.getDefault.
        mLocale = CysavikApp.getInstance().getResources().getConfiguration().locale;

        /* Translation appears */
        String yesterday = CysavikApp.getInstance().getResources().getString(R.string.yesterday);
        String today = CysavikApp.getInstance().getResources().getString(R.string.today);
        String callYesterday = CysavikApp.getInstance().getResources().getString(R.string.call_yesterday);
        String callToday = CysavikApp.getInstance().getResources().getString(R.string.call_today);
        String at = CysavikApp.getInstance().getResources().getString(R.string.at);

        mYesterdayFormat = new SimpleDateFormat(String.format("%s H:mm", yesterday), Locale.getDefault());
        // The localized word is placed unquoted into the pattern, so its letters are read as
        // pattern letters; if the constructor throws, the locale is reported as a non-fatal error
        // and the exception is thrown again.
        try {
            mTodayFormat = new SimpleDateFormat(String.format("%s H:mm", today), Locale.getDefault());
        } catch (final Exception error) {
            CysavikApp.reportNonFatal(new TimeFormatException("Time formatter locale " + Locale.getDefault()));
            throw error;
        }

        mCallTodayFormat = new SimpleDateFormat(String.format("%s H:mm", callToday), Locale.getDefault());
        mCallYesterdayFormat = new SimpleDateFormat(String.format("%s H:mm", callYesterday), Locale.getDefault());
        mCallFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        mMissedCallFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mOtherFormat = new SimpleDateFormat(String.format("d MMMM %s H:mm", at), Locale.getDefault());
        // SHORT style in the default locale, used for short dates in the chat list, last online
        // and missed call labels.
        mOtherChatListFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        mCommentFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());
        mChatParsingFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        mLoggingFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.ENGLISH);
        // The logging format uses GMT, and getLoggingFormat appends "+00:00" to match.
        mLoggingFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        mLogsFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        initMessageDateFormat();
        initUtcParsingFormat();


        // setServerTimeDelta ignores 0, so a missing stored value, which defaults to 0, leaves the
        // current delta unchanged.
        setServerTimeDelta(TinyDbWrap.TinyDbHolder.getInstance().getLong("mzcnvngmnjgdcbhg", 0L));
    }

    public void initMessageDateFormat() {
        if (mMessageDateFormat == null) {
            mMessageDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        }
    }

    public String getChatFormatTime(long dateLong) {
        // The delta is added once here, and the shifted value is passed on to
        // getMessageTimeFormat, which adds nothing more.
        dateLong = dateLong + getServerTimeDelta();
        String message;

        Calendar todayCal = Calendar.getInstance(mLocale);
        // Midnight is set without clearing milliseconds, so todayZero keeps the current
        // millisecond part.
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        long todayZero = todayCal.getTimeInMillis();

        // Today gives HH:mm, the previous 24 hours before midnight give the localized yesterday
        // word, and anything older gives getDate's full date; a future time also counts as today.
        if (dateLong >= todayZero) {
            message = getMessageTimeFormat(dateLong);
        } else if (dateLong >= todayZero - DAY) {
            message = CysavikApp.getInstance().getString(R.string.yesterday_time_formatter);
        } else {
            message = getInstance().getDate(dateLong, CysavikApp.getInstance().getResources().getConfiguration().locale);
        }
        return message;
    }

    public String getMissedCallTime(long dateLong) {
        dateLong = dateLong + getServerTimeDelta();
        final String message;

        final Calendar todayCal = Calendar.getInstance(mLocale);
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        long todayZero = todayCal.getTimeInMillis();

        // The result is a day label, then ", ", then HH:mm. Example: a call yesterday at 14:05
        // becomes the yesterday word followed by ", 14:05".
        if (dateLong >= todayZero) {
            message = CysavikApp.getInstance().getString(R.string.date_today);
        } else if (dateLong >= todayZero - DAY) {
            message = CysavikApp.getInstance().getString(R.string.yesterday_time_formatter);
        } else {
            message = mOtherChatListFormat.format(new Date(dateLong));
        }
        final Date date = new Date(dateLong);
        return message + ", " + mMissedCallFormat.format(date);
    }

    public long getYesterday() {
        return System.currentTimeMillis() - TimeFormatter.DAY;
    }


    /**
     * LLLL is the standalone month name, so the result reads as a month and year heading.
     */
    public String getGridMediaFormatTime(long dateLong, int monthAgo) {
        if (mGridMediaFormat == null) {

            mGridMediaFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        }
        dateLong = dateLong + getServerTimeDelta();
        final Date date = new Date(dateLong);
        if (monthAgo != 0) {
            // monthAgo is widened to long before the multiply, so it cannot overflow int. Example:
            // monthAgo 2 subtracts 5,184,000,000 ms; if the date is not later than that amount,
            // the unshifted date is formatted instead.
            long newDate = monthAgo * TimeFormatter.MONTH;
            long dateTime = date.getTime();
            if (dateTime > newDate) {
                newDate = dateTime - newDate;
                return mGridMediaFormat.format(new Date(newDate));
            }
        }
        return mGridMediaFormat.format(date);
    }

    public String getExportMessageFormatTime(long dateLong) {
        if (mChatParsingFormat == null) {
            mChatParsingFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        }
        if (mExportFormat == null) {
            mExportFormat = new SimpleDateFormat("HH:mm:ss MMMM dd, yyyy", Locale.getDefault());
        }
        final Date date = new Date(dateLong);
        // The delta is applied through getMessageTimestampWithServerDelta rather than added
        // inline.
        date.setTime(getMessageTimestampWithServerDelta(date.getTime()));
        return mExportFormat.format(date);
    }

    public String getPhotoFormatTime(long dateLong) {
        dateLong = dateLong + getServerTimeDelta();
        final Date date = new Date(dateLong);
        return mOtherFormat.format(date);
    }

    public String getAbsoluteValue(long dateLong) {
        // Splits a duration into whole days, hours, minutes and seconds. Example: 90,061,000 ms
        // gives 90061 s, which becomes d=1 h=1 m=1 s=1.
        long s = TimeUnit.MILLISECONDS.toSeconds(dateLong);
        long m = s / 60;
        long h = m / 60;

        final long seconds = s % 60;
        final long minutes = m % 60;
        final long hours = h % 24;
        final long days = h / 24;

        return "d=" + days + " h=" + hours + " m=" + minutes + " s=" + seconds;
    }

    public String getCommentFormatTime(long dateLong) {
        dateLong = new Date(dateLong).getTime();
        dateLong = dateLong + getServerTimeDelta();
        final Date date = new Date(dateLong);
        return mCommentFormat.format(date);
    }

    public String getLoggingFormat(long dateLong) {
        try {
            final Date date = new Date(dateLong);
            // Any formatting exception is reported as non-fatal, and "0" is returned in place of a
            // timestamp.
            return mLoggingFormat.format(date) + "+00:00";
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            return "0";
        }
    }

    public String getCommentFormatTime(String dateLong) {
        // The string holds seconds, possibly fractional, so "12.345" becomes 12345 ms. A
        // non-numeric string makes Double.valueOf throw NumberFormatException.
        double newDateDouble = Double.valueOf(dateLong) * 1000;
        long newDateLong = (long) newDateDouble;
        newDateLong = newDateLong + getServerTimeDelta();
        final Date date = new Date(newDateLong);
        return mCommentFormat.format(date);
    }

    /**
     * Formats as m:ss. Example: 5 gives "0:05", 42 gives "0:42", and 125 gives 2 minutes and 5
     * seconds, "2:05".
     */
    public String getTimeFromSecond(int second) {
        mStringBuffer.delete(0, mStringBuffer.length());

        if (second <= 9) {
            return mStringBuffer.append("0:0").append(second).toString();
        } else if (second < 60) {
            return mStringBuffer.append("0:").append(second).toString();
        } else {
            int min = (int) (second / 60);
            int sec = (int) (second - min * 60);
            mStringBuffer.append(min).append(":");
            if (sec <= 9) {
                mStringBuffer.append("0").append(sec);
            } else {
                mStringBuffer.append(sec);
            }
        }
        return mStringBuffer.toString();
    }

    /**
     * Format time for transcoding
     */
    public String getTimeTranscoding(long mdec) {
        mStringBuffer.delete(0, mStringBuffer.length());

        // Produces HH:mm:ss.mmm with hours not wrapped at 24. Example: 3,723,045 ms gives 1 hour,
        // then 2 minutes, then 3 seconds, with 45 ms left, so "01:02:03.045".
        long total = mdec / HOUR;
        if (total > 9) {
            mStringBuffer.append(total);
        } else {
            mStringBuffer.append("0").append(total);
        }

        mStringBuffer.append(":");
        long cur = mdec - (total * HOUR);
        total = cur / (1000 * 60);
        if (total > 9) {
            mStringBuffer.append(total);
        } else {
            mStringBuffer.append("0").append(total);
        }

        mStringBuffer.append(":");
        cur = cur - (total * (1000 * 60));
        total = cur / 1000;
        if (total > 9) {
            mStringBuffer.append(total);
        } else {
            mStringBuffer.append("0").append(total);
        }

        mStringBuffer.append(".");
        cur = cur - (total * 1000);
        if (cur > 99) {
            mStringBuffer.append(cur);
        } else if (cur > 9) {
            mStringBuffer.append("0").append(cur);
        } else {
            mStringBuffer.append("00").append(cur);
        }

        return mStringBuffer.toString();
    }

    /**
     * Minutes and seconds of the duration in mm:ss format, whole hours are dropped
     */
    public String getTimeForCalls(long mdec) {
        mStringBuffer.delete(0, mStringBuffer.length());

        // Whole hours are removed before minutes are taken. Example: 3,723,000 ms gives "02:03".
        long total = mdec / HOUR;
        long cur = mdec - (total * HOUR);
        total = cur / (1000 * 60);
        if (total > 9) {
            mStringBuffer.append(total);
        } else {
            mStringBuffer.append("0").append(total);
        }

        mStringBuffer.append(":");
        total = (cur - total * (1000 * 60)) / 1000;
        if (total > 9) {
            mStringBuffer.append(total);
        } else {
            mStringBuffer.append("0").append(total);
        }
        return mStringBuffer.toString();
    }

    /**
     * милисекунды в нормальное время в формате m:ss
     */
    public String getFormattedAudioTimeMillis(int time) {
        // Integer division drops the part below a full second, so 1999 ms shows as "0:01".
        time = time / 1000; //переводим
        return getFormattedAudioTime(time);
    }

    /**
     * секунды в нормальное время в формате m:ss
     */
    public String getFormattedAudioTime(final double totalSeconds) {
        // Fractions are truncated. Example: 125.7 gives 125 s, which is 2 minutes with 5 left, so
        // "2:05".
        int secondsLeft = (int) totalSeconds;
        int minutes = secondsLeft / 60;
        if (minutes > 0) {
            secondsLeft -= minutes * 60;
            return String.format("%01d:%02d", minutes, secondsLeft);
        }
        return String.format("%01d:%02d", 0, secondsLeft);
    }

    /**
     * Создаёт новый формат при каждом вызове, поэтому безопасна для разных потоков
     */
    public String getMessageTimeFormatThreadSafety(long utcTime) {
        utcTime = utcTime + getServerTimeDelta();
        // A new format per call means no shared state is touched here except serverTimeDelta.
        final SimpleDateFormat messageDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return messageDateFormat.format(new Date(utcTime));
    }

    /**
     * Only HH:mm format of message time
     */
    public String getMessageTimeFormat(long utcTime) {
        // No delta is added here; callers pass an already shifted time or use
        // getMessageTimeFormatWithDelta.
        initMessageDateFormat();
        return getMessageTime(utcTime, mMessageDateFormat);
    }

    public String getMessageTimeFormatWithDelta(long utcTime) {
        return getMessageTimeFormat(utcTime + getServerTimeDelta());
    }

    public String getMessageTime(long utcTime, SimpleDateFormat messageDateFormat) {
        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so the
        // long is boxed and formatted directly.
        return messageDateFormat.format(utcTime);
    }

    public long getMessageTimestampWithServerDelta(long utcTime) {
        return utcTime + getServerTimeDelta();
    }

    public long getCurrentTimezoneOffset() {
        // The offset in ms for the current instant, including any daylight saving shift in effect
        // now.
        return TimeZone.getDefault().getOffset(new Date().getTime());
    }

    public long getLastDayTimestamp(final long answerTime) {
        // Uses the default time zone and clears fields down to milliseconds, so the result is
        // local midnight of the given time's day.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(answerTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Today, yesterday or the date in a locale dependent format
     *
     * @param time   timestamp
     * @param locale current locale
     */
    public String getDate(long time, Locale locale) {

        // Today and yesterday are decided by calendar day from local midnight. A time in the
        // future skips both labels and shows the date.
        long newTime = System.currentTimeMillis() - time;
        long todayZero = getLastDayTimestamp(System.currentTimeMillis());

        if (newTime > 0) {
            if (time >= todayZero) {
                return CysavikApp.getInstance().getString(R.string.date_today);
            }
            if (time >= todayZero - DAY) {
                return CysavikApp.getInstance().getString(R.string.date_yesterday);
            }
        }

        SimpleDateFormat simpleDateFormat;

        // Russian puts the day first, Chinese puts the year first, and every other locale uses
        // month, day, year.
        if (isRusLocale(locale)) {
            simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        } else if (isChinaLocale(locale)) {
            simpleDateFormat = new SimpleDateFormat("yyyy MMM dd", Locale.getDefault());
        } else //Default date format
        {
            simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        }

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);

        return simpleDateFormat.format(date.getTime());
    }

    private boolean isChinaLocale(Locale locale) {
        // A null locale or one with an empty display language counts as not Chinese; any language
        // code containing "zh" matches.
        if (locale != null && !locale.getDisplayLanguage().isEmpty()) {
            try {
                if (locale.getLanguage().contains("zh")) {
                    return true;
                }
            } catch (MissingResourceException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return false;
        }
    }

    private boolean isRusLocale(Locale locale) {
        if (locale != null && !locale.getDisplayLanguage().isEmpty()) {
            try {
                // getISO3Language returns the three-letter code and throws
                // MissingResourceException when no such code exists, which is caught here and
                // answered with false.
                if (locale.getISO3Language().equals(ISO_RUS_LOCALE)) {
                    return true;
                }
            } catch (MissingResourceException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * @param lastOnlineTime last online time, the server time delta is added to it
     * @return today or yesterday with the time, otherwise the short date
     */
    public String getLastOnlineTime(long lastOnlineTime) {
        initUtcParsingFormat();

        // The delta is added before both the one-hour check and the calendar comparisons, so all
        // of them use the shifted time.
        lastOnlineTime += getServerTimeDelta();


        final long timeDiff = System.currentTimeMillis() - lastOnlineTime;
        final Calendar lastOnlineCalendar = Calendar.getInstance(mLocale);
        lastOnlineCalendar.setTimeInMillis(lastOnlineTime);
        final Calendar todayCalendar = Calendar.getInstance(mLocale);
        final String onlineDate;
        final boolean sameYear = lastOnlineCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR);

        // Anything under an hour old counts as today even across midnight. DAY_OF_YEAR is
        // compared only within the same year.
        if (timeDiff < HOUR || sameYear && lastOnlineCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR)) {

            onlineDate = mTodayFormat.format(new Date(lastOnlineTime));
        } else if (sameYear && lastOnlineCalendar.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR) - 1) {
            onlineDate = mYesterdayFormat.format(new Date(lastOnlineTime));
        } else {
            onlineDate = mOtherChatListFormat.format(new Date(lastOnlineTime));
        }
        return onlineDate;
    }

    /**
     * Follows the same day rules as getLastOnlineTime but without the one-hour rule, and uses the
     * call-specific labels and a full dd.MM.yyyy HH:mm fallback.
     */
    public String getCallTime(long callTimeLong) {
        final long serverDelta = getServerTimeDelta();
        callTimeLong = callTimeLong + serverDelta;

        initUtcParsingFormat();

        final Calendar callTimeCal = Calendar.getInstance(mLocale);
        callTimeCal.setTimeInMillis(callTimeLong);

        final Calendar todayCal = Calendar.getInstance(mLocale);

        final String result;
        final boolean sameYear = callTimeCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR);

        if (sameYear && callTimeCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR)) {
            result = mCallTodayFormat.format(new Date(callTimeLong));
        } else if (sameYear && callTimeCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR) - 1) {
            result = mCallYesterdayFormat.format(new Date(callTimeLong));
        } else {
            result = mCallFormat.format(new Date(callTimeLong));
        }

        return result;
    }

    public String getCallDuration(long duration) {
        String timeStamp;

        // Zero means the rejected label. Otherwise one unit is chosen and the value is truncated:
        // 45,000 ms gives 45 seconds, 90,000 ms gives 1 minute, and 7,200,000 ms gives 2 hours.
        if (duration == 0) {
            timeStamp = CysavikApp.getInstance().getString(R.string.call_duration_rejected);
        } else if (duration < MINUTE) {
            timeStamp = String.valueOf(duration / SECOND) + " " + CysavikApp.getInstance().getString(R.string.call_second);
        } else if (duration < HOUR) {
            timeStamp = String.valueOf(duration / SECOND / SECONDS_PER_MINUTE) + " " + CysavikApp.getInstance().getString(R.string.call_minute);
        } else {
            timeStamp = String.valueOf(duration / SECOND / SECONDS_PER_MINUTE / SECONDS_PER_MINUTE) + " " + CysavikApp.getInstance().getString(R.string.call_hour);
        }
        return timeStamp;
    }

    public void initUtcParsingFormat() {
        if (mUtcParsingFormat == null) {
            // The GMT zone makes the literal 'Z' suffix in this pattern line up with UTC times.
            mUtcParsingFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            mUtcParsingFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        }
    }

    public long getServerTimeDelta() {
        return serverTimeDelta;
    }

    public void setServerTimeDelta(long serverTimeDelta) {
        // Zero is ignored, so this setter cannot reset the delta to 0 once it holds another value.
        if (serverTimeDelta != 0) {
            this.serverTimeDelta = serverTimeDelta;
        }
    }

    public String getCurrentDate() {
        // Today's date as yyyy-MM-dd in the device time zone, with no server delta applied.
        return mLogsFormat.format(new Date());
    }
}
