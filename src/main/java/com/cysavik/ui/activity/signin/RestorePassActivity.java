/*
 * Lets the user set a new password after opening a password-reset link. The link's "code" query
 * parameter is read both in onCreate and in onNewIntent. Submit checks that both fields are filled
 * and equal, then passes the code and both passwords to PasswordRestoreTask.
 */
package com.cysavik.ui.activity.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysavik.asynctask.signin.PasswordRestoreTask;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppFonts;

public class RestorePassActivity extends Activity {

	/**
	 * Stays null if the activity was started by anything other than an ACTION_VIEW intent; it is
	 * then passed to the task as null.
	 */
	private String code;
	private TextView firstPassView;
	private TextView secondPassView;
	public View progressView;
	/**
	 * Zero means no accepted tap yet; otherwise it holds the time of the last accepted submit tap.
	 */
	private long lastClickTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_pass);
		// Stores false under a preference flag each time this screen is created.
		TinyDbWrap.TinyDbHolder.getInstance().putBoolean("nnbfsjfslfg", false);
		progressView = findViewById(R.id.progress);
		final Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// Uri.getQueryParameter returns null when the link has no "code" parameter.
			code = intent.getData().getQueryParameter("code");
		}
		firstPassView = (TextView) findViewById(R.id.pass1);
		AppFonts.InstanceHolder.getInstance().applyRegularTypeface(
				firstPassView);
		secondPassView = (TextView) findViewById(R.id.pass2);
		AppFonts.InstanceHolder.getInstance().applyRegularTypeface(
				secondPassView);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ignore repeated taps within 500 ms
				if (lastClickTime == 0
						|| System.currentTimeMillis() - lastClickTime > 500) {
					lastClickTime = System.currentTimeMillis();
					// The empty check runs first, so the mismatch toast only appears when both
					// fields hold text.
					if (firstPassView.getText().toString().isEmpty()
							|| secondPassView.getText().toString().isEmpty()) {
						MessageHelper.showStringToastDefault(R.string.empty_pass_string);
					} else if (!firstPassView.getText().toString()
							.equals(secondPassView.getText().toString())) {
						MessageHelper.showStringToastDefault(R.string.pass_not_equals);
					} else {
						// The array order is code, then the first password, then the second
						// password.
						new PasswordRestoreTask(RestorePassActivity.this)
								.restorePassword(new String[]{code, firstPassView.getText()
												.toString(),
										secondPassView.getText().toString()});
					}
				}
			}
		});
	}

	/**
	 * This replaces the stored intent and reads the code from a link delivered here.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		super.setIntent(intent);
		// Any intent that is not ACTION_VIEW leaves the previously read code in place.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			code = intent.getData().getQueryParameter("code");
		}
	}

}
