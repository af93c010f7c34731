/*
 * Record button built on the filling view. During a recording the shape fills over maxTime
 * milliseconds, and a red dot and an elapsed-time label are drawn on top. startRecording asks the
 * listener for permission, then posts a main-thread task that every 50 ms turns elapsed time into
 * progress and stops the recording once maxTime passes. stopRecording notifies the listener,
 * clears every task on the handler and empties the fill. Clicks either toggle the selected state
 * (simpleClickable) or start and stop a recording.
 */
package com.cysavik.snapbutton;

import android.content.Context;
import com.cysavik.cnsn.R;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class SnaapRecordBtn extends FillingShapeView {

    // размер красного круга, показывающего, что идет запись
    private static int circleRadius;
    // таймер, чтобы отсчитывать время записи видео
    private Handler handler;
    // объект в памяти для красной точки
    private Paint redPaint;

    /**
     * Receives stop notifications and is asked before each start; when null, starts are always
     * allowed.
     */
    protected RecordListener listener;
    // объект в памяти для текста
    private Paint textPaint;
    // момент, когда началась запись
    private long startTime;
    // через сколько бы закончилась запись в мс
    private long maxTime = 60000L;
    /**
     * When true, clicks toggle the selected state and consult the listener instead of recording.
     */
    public boolean simpleClickable;
    /**
     * Toggled by clicks in non-simple mode and cleared by stopRecording.
     */
    public boolean recording;


    public SnaapRecordBtn(Context context) {
        super(context);
        initPaints();
    }

    public SnaapRecordBtn(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        initPaints();
    }

    public SnaapRecordBtn(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Each missing image attribute reads as 0 and falls back to a default drawable, though the
        // icon has no default; the TypedArray is recycled even if a lookup throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SnaapRecordBtn, 0, 0);

        try {
            int mask = a.getResourceId(R.styleable.SnaapRecordBtn_mask_image, 0);
            setMask(mask == 0 ? R.drawable.spet_main_button_mask : mask);

            int src = a.getResourceId(R.styleable.SnaapRecordBtn_src_image, 0);
            setSrcBitmap(src == 0 ? R.drawable.spet_main_button_neutral : src);

            int selectedSrc = a.getResourceId(R.styleable.SnaapRecordBtn_src_selected_image, 0);
            setSrcSelectedBitmap(selectedSrc == 0 ? R.drawable.spet_main_button_rec_main : selectedSrc);

            int icon = a.getResourceId(R.styleable.SnaapRecordBtn_icon_image, 0);
            if (icon != 0) {
                setCenterIcon(icon);
            }
        } finally {
            a.recycle();
        }

        initPaints();

    }



    protected void initPaints() {

        circleRadius = DisplayUtils.dpToPx(3, getContext());

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(0xffff0000); // Цвет для круга
        redPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);


        // инициализируем таймер
        handler = new Handler(Looper.getMainLooper());

        // With getProgressHeight at 0.94 of the content height, a full fill for a 200 px content
        // height spans from about 11 px to 188 px.
        setFillingCoeff(0.94f);

        setupClickListener();

    }

    protected void setupClickListener() {
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Simple mode: selecting asks canStartRecord and reverts if refused; deselecting
                // reports a stop with forceTakePhoto true.
                if (simpleClickable) {
                    setSelected(!isSelected());
                    if (isSelected()) {
                        if (listener != null && !listener.canStartRecord()) {
                            setSelected(false);
                            return;
                        }
                    } else {
                        if (listener != null)
                            listener.onRecordStop(true);
                    }
                } else {
                    // Toggles recording; a refused start rolls the flag back, and a stop passes
                    // forceTakePhoto true.
                    recording = !recording;
                    if (recording) {
                        if (!startRecording()) {
                            recording = false;
                            return;
                        }
                    } else {
                        stopRecording(false, true);
                    }
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Text height is one sixth of the content height, with integer division: 200 px gives 33.
        textPaint.setTextSize(getRealHeight() / 6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn only once progress is above zero; with the default 60000 ms, progress first
        // reaches 1 after 600 ms.
        if (progress > 0) {

            int w = getWidth();
            int h = getHeight();

            canvas.drawCircle(w * getRedPointXCoeff(), h * getRedPointYCoeff(), circleRadius, redPaint);
            // Elapsed time is read at draw time, and redraws come from progress increases, so with
            // 60000 ms the label refreshes about every 600 ms.
            int time = (int) (System.currentTimeMillis() - startTime);
            // Time Elapsed
            int seconds = (int) ((double) time / 1000);
            int minutes = seconds / 60;
            String text;

            if (minutes > 0) {
                // Formats as minutes:seconds; for example, 75000 ms becomes 1:15.
                text = String.format("%01d:%02d", minutes, seconds - (minutes * 60));
            } else {
                text = String.format("%01d:%02d", 0, seconds);
            }

            // отрисовываем текст
            canvas.drawText(text, w * getTextXCoeff(), h * getTextYCoeff(), textPaint);
        }
    }

    /**
     * Dot and text positions are fractions of the full view size, and subclasses can override
     * them.
     */
    protected float getRedPointXCoeff() {
        return 0.3333f;
    }

    protected float getRedPointYCoeff() {
        return 0.5263f;
    }

    protected float getTextXCoeff() {
        return 0.4167f;
    }

    protected float getTextYCoeff() {
        return 0.5813f;
    }


    @Override
    protected int getProgressHeight() {
        // Shrinks the fill range to 94 percent of the content height.
        return (int) (super.getProgressHeight() * 0.94f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends any recording and notifies the listener with forceTakePhoto false.
        stopRecording(false, false);
    }

    public final boolean startRecording() {


        // startTime is set before the permission check, so a refused start still overwrites it.
        startTime = System.currentTimeMillis();

        if (listener != null && !listener.canStartRecord()) {
            return false;
        }

        // The first tick runs on the next main-thread pass, then every 50 ms.
        handler.post(new Runnable() {
            @Override
            public void run() {
                centerIconVisible = false;
                // получаем текущее значение времени

                long time = System.currentTimeMillis() - startTime;

                // выставляем progress из отрезка 0 - 100
                updateProgress((int) (((100L) * time) / SnaapRecordBtn.this.maxTime),false);


                // пока не истекло maxTime, запускаем ту же операцию
                if (time <= SnaapRecordBtn.this.maxTime) {
                    // Keeps ticking up to maxTime, and the tick after that calls stopRecording;
                    // with maxTime 60000, progress at 15000 ms is 100 * 15000 / 60000 = 25.
                    handler.postDelayed(this, 50);
                } else {
                    // пора заканчивать
                    stopRecording(false, false);
                }


            }
        });

        return true;
    }

    public void stopRecording(boolean fakeRecord, boolean forceTakePhoto) {
        centerIconVisible = true;
        recording = false;
        // fakeRecord true suppresses the listener call.
        if (!fakeRecord) {
            if (listener != null) {
                listener.onRecordStop(forceTakePhoto);
            }
        }
        // Removes every pending message and callback on this handler, which ends the timer task.
        handler.removeCallbacksAndMessages(null);

        // updateProgress always accepts 0, so the fill empties.
        updateProgress(0, true);
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;

    }

    public void setSimpleClickable(boolean simple) {
        this.simpleClickable = simple;
        // Switching mode clears the selected state.
        setSelected(false);
    }

    public void setMaxTime(long maxTime) {
        // Read on every tick, so a change during a recording alters the progress rate.
        this.maxTime = maxTime;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (centerIcon != null) {
            // Disabling halves the icon's opacity.
            centerIcon.setAlpha(enabled ? 0xFF : 0x7F);
        }
    }


    /**
     * Callbacks for the host: canStartRecord can veto a start, onRecordStop reports the end, and
     * onTakePhoto is for photo requests.
     */
    public interface RecordListener {
        void onRecordStop(boolean forceTakePhoto);

        boolean canStartRecord();

        void onTakePhoto();

    }
}
