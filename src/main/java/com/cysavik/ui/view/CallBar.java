/*
 * Clickable bar that shows a running call timer. Tapping it tries to resume the outgoing call and
 * hides the bar if that returns false. While visible, the bar also hides on listed conversation
 * callbacks and on any API result that is not OK. Every visibility change is broadcast on EventBus
 * as a PositionEvent so other views can reposition.
 */
package com.cysavik.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.api.ApiResultType;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.util.AppFonts;
import com.dalromex.CallSessionManager;
import com.dalromex.CallUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class CallBar extends LinearLayout
{
	private TextView text;
	private Chronometer timer;
	public static final String TAG = CallBar.class.getSimpleName();
	private WeakReference<Activity> activity;

	@TargetApi(21)
	private CallBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	public CallBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public CallBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public CallBar(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		inflate(context, R.layout.call_bar_layout, this);
		text = (TextView) findViewById(R.id.call_bar_text);
		timer = (Chronometer) findViewById(R.id.call_bar_timer);
		AppFonts.InstanceHolder.getInstance().applyRegularTypeface(timer);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Context context = getContext();
				boolean resume = CallUtils.outgoingResumeCall(context);
				if (!resume)
					hide();
			}
		});
	}

	public final void updateTimer()
	{
		// The Chronometer shows elapsedRealtime minus its base, so a base of now minus the
		// duration starts the display at the time already spent in the call. A duration of 0 stops
		// and blanks it instead.
		long conversationDuration = CallSessionManager.getInstance().getConversationDuration();
		if (conversationDuration == 0)
		{
			timer.stop();
			timer.setText("");
			return;
		}
		long setText = SystemClock.elapsedRealtime() - conversationDuration;
		timer.setBase(setText);
		timer.start();
	}

	public void onEventMainThread(Event.ConversationCallBack event)
	{
		if (getVisibility() != VISIBLE)
			return;
		// These callTask codes hide the bar, 22221 refreshes the timer, and any other code is
		// ignored.
		switch (event.callTask)
		{
			case 11111:
			case 11112:
			case 11113:
			case 11114:
			case 11116:
			case 11118:
			case 11119:
			case 11121:
			case 22226:
				hide();
				break;
			case 22221:
				updateTimer();
				break;
		}
	}

	public void onEventMainThread(Event.ApiResultEvent event)
	{
		if (getVisibility() != VISIBLE)
			return;
		if (event.result.resultType != ApiResultType.OK)
			hide();
	}

	public final void hide()
	{
		// Going through the overridden setVisibility means hiding always broadcasts a
		// PositionEvent.
		timer.stop();
		setVisibility(GONE);
	}

	@Override
	public void setVisibility(int visibility)
	{
		// The height is read before the change. Hiding therefore reports the height the bar
		// occupied, while showing a hidden bar reports 0.
		final int height = getCheckedHeight();
		super.setVisibility(visibility);
		// The event is sent 200 ms later on the app's main handler, using the visibility and
		// height captured here.
		CysavikApp.getInstance().mainHandler.postDelayed(() ->
		{
			postVisibilityEvent(visibility, height);
		}, 200);
	}

	private static void postVisibilityEvent(int visibility, int height)
	{
		EventBus.getDefault().post(new Event.PositionEvent(visibility, height));
	}

	public void setActivity(WeakReference<Activity> activity)
	{
		this.activity = activity;
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		return super.onSaveInstanceState();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		super.onRestoreInstanceState(state);
	}

	public int getCheckedHeight()
	{

		return getVisibility() == VISIBLE ? getHeight() : 0;
	}
}
