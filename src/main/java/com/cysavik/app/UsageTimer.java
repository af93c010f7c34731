/*
 * Counts foreground minutes and rolls the day counters over while the app runs. startUsageTimer
 * starts it on the main looper. It ticks every 60 s through a 15-minute span, and onFinish
 * restarts it while fewer than 15 minutes are stored. Each tick either starts a new day, adding
 * AppUtils.daysSince to the day counter and zeroing the minute counter, or adds one minute when
 * AppState reports the foreground.
 */
package com.cysavik.app;

import android.os.CountDownTimer;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AppUtils;

/**
 * Ticks once a minute for 15 minutes, counting foreground minutes and rolling the day counters over.
 */
final class UsageTimer extends CountDownTimer {
    int tickCount = 0;

    UsageTimer(CysavikApp cysavikApp){
        // 900000 ms is a 15-minute span, ticking every 60000 ms (one minute).
        super(900000L,
              60000L);
    }

    @Override
    public final void onFinish() {
        // Stops restarting once 15 minutes are counted; shouldShowRating already accepts 5.
        if (TinyDbWrap.TinyDbHolder.getInstance().getInt("ggfzlslfkkfnd", 0) < 15) {
            this.start();
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        new StringBuilder("useTimer: tickCount = ").append(this.tickCount).append(" millisUntilFinished = ").append(millisUntilFinished);
        if (TinyDbWrap.TinyDbHolder.getInstance().getLong("bbgsffhfkdd", 0L) !=
            AppUtils.getTodayStartMillis()) {
            int days = TinyDbWrap.TinyDbHolder.getInstance().getInt("kjhkajhkdakrndj", 0);
            days += AppUtils.daysSince(
                    TinyDbWrap.TinyDbHolder.getInstance().getLong("bbgsffhfkdd", 0L));

            TinyDbWrap.TinyDbHolder.getInstance().putLong("bbgsffhfkdd", AppUtils.getTodayStartMillis()
                                         );

            TinyDbWrap.TinyDbHolder.getInstance().putInt("ggfzlslfkkfnd", 0);
            TinyDbWrap.TinyDbHolder.getInstance().putInt("kjhkajhkdakrndj",
                                          days);
        } else {
            StringBuilder message;
            message = (new StringBuilder("isAppForeground = "));
            message.append(CysavikApp.isAppForeground());
            // A tick while the app is in the background counts nothing.
            if (CysavikApp.isAppForeground()) {
                int minutes = TinyDbWrap.TinyDbHolder.getInstance().getInt("ggfzlslfkkfnd", 0);
                minutes += 1;
                TinyDbWrap.TinyDbHolder.getInstance().putInt("ggfzlslfkkfnd", minutes);
            }
        }

        ++this.tickCount;
    }
}
