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
        super(900000L,
              60000L);
    }

    @Override
    public final void onFinish() {
        if (TinyDbWrap.Companion.getInstance().get("ggfzlslfkkfnd", 0) < 15) {
            this.start();
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        new StringBuilder("useTimer: tickCount = ").append(this.tickCount).append(" millisUntilFinished = ").append(millisUntilFinished);
        if (TinyDbWrap.Companion.getInstance().get("bbgsffhfkdd", 0L) !=
            AppUtils.getTodayStartMillis()) {
            int days = TinyDbWrap.Companion.getInstance().get("kjhkajhkdakrndj", 0);
            days += AppUtils.daysSince(
                    TinyDbWrap.Companion.getInstance().get("bbgsffhfkdd", 0L));

            TinyDbWrap.Companion.getInstance().put("bbgsffhfkdd", AppUtils.getTodayStartMillis()
                                         );

            TinyDbWrap.Companion.getInstance().put("ggfzlslfkkfnd", this.tickCount);
            TinyDbWrap.Companion.getInstance().put("kjhkajhkdakrndj",
                                          days);
        } else {
            StringBuilder message;
            message = (new StringBuilder("isAppForeground = "));
            message.append(CysavikApp.isAppForeground());
            if (CysavikApp.isAppForeground()) {
                int minutes = TinyDbWrap.Companion.getInstance().get("ggfzlslfkkfnd", 0);
                minutes += 1;
                TinyDbWrap.Companion.getInstance().put("ggfzlslfkkfnd", minutes);
            }
        }

        ++this.tickCount;
    }
}
