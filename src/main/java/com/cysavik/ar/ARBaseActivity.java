/*
 * Base full-screen activity that hosts an AR game view of type T, which each subclass creates in
 * initViews. onCreate injects dependencies, sets the window flags and lets the subclass build
 * game. It then either starts the game in message-creating mode or binds it to the content carried
 * by the launch intent. Resume and pause are passed on to game, and Back is swallowed while game
 * reports ready. The activity also serves as the game's host window, finish target and view
 * injector source.
 */
package com.cysavik.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.ar.game.ReplyArView;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.LifecycleActivity;
import com.cysavik.util.GoogleAnalyticsTracker;

import dagger.android.DispatchingAndroidInjector;
import dagger.android.AndroidInjector;

import javax.inject.Inject;

@RequiresApi(api = 16)
@SuppressLint("MissingPermission")
public abstract class ARBaseActivity<T extends ReplyArView> extends LifecycleActivity implements com.injection.view.support.SupportInjectorHolder, ArScreenView.ArViewListener {

	@Inject
	DispatchingAndroidInjector<View> injector;
	protected T game;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Injection runs first, so injector is already set when getAndroidInjector is reached from
		// the views built below.
		dagger.android.AndroidInjection.inject( this );
		super.onCreate( savedInstanceState );
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );
		}
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

		// initViews must assign game, because every later line in onCreate dereferences it.
		initViews();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// A missing extras bundle is handled the same as a bundle without ar_content: the game
		// opens in creating mode.
		if ( extras == null || !intent.hasExtra( "ar_content" ) ) {
			game.setData( ARState.CREATING_REGULAR_AR_MESSAGE );
		} else {
			handleIntentExtras( intent, extras );
		}
		game.setControlParentListener( this );


		game.setReplyOnClickListener( this::onReplyClicked );
		( (ImageView) findViewById( R.id.editor_close ) ).setOnClickListener( this::onCloseClicked );
	}

	private void onReplyClicked( View v ) {
		Activity activity = getActivity();
		// The close button finishes without setting a result, so the caller sees 228 only after
		// Reply.
		activity.setResult( 228 );
		activity.finish();
		GoogleAnalyticsTracker.sendEvent( "AR message discover", "Reply button clicked" );
	}

	private void onCloseClicked( View v ) {
		finish();
	}

	public void handleIntentExtras( Intent intent, Bundle extras ) {
		// user is null when the bundle lacks this key, and it is passed to bind as is.
		User user = extras.getParcelable( "afagadgadgczb" );
		// When the state extra is absent it defaults to SHOWING_RECEIVED_REGULAR_AR_MESSAGE;
		// valueOf throws IllegalArgumentException for a string that matches no constant.
		ARState data = ARState.valueOf( extras.getString( "ieriogjoiegj4i9hti0yh9mglfk", ARState.SHOWING_RECEIVED_REGULAR_AR_MESSAGE.name() ) );
		game.bind( data, intent.getParcelableExtra( "ar_content" ), user );
	}

	protected abstract void initViews();

	@Override
	public final AndroidInjector<View> getAndroidInjector() {
		return injector;
	}

	@Override
	public void onBackPressed() {
		// Back is consumed while game reports ready, and it closes the activity only otherwise.
		if ( game.isReady() ) {
			return;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		new StringBuilder( "onResume isFinishing " ).append( isFinishing() );
		game.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		new StringBuilder( "onPause isFinishing " ).append( isFinishing() );
		super.onPause();
		game.onPause();
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );
		// The flags are set again each time the window regains focus, which hides the status and
		// navigation bars; FLAG_KEEP_SCREEN_ON stops the display from sleeping while the game is
		// shown.
		if ( hasFocus ) {
			getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		}
	}

	@Nullable
	@Override
	public final Window getHostWindow() {
		return getWindow();
	}

	@Override
	public final void finishHost() {
		finish();
	}

	@Nullable
	@Override
	public final ActivityHost getActivityHost() {
		return this;
	}
}
