package com.altevik.tallyviewer.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.altevik.tallyviewer.R;
import com.altevik.tallyviewer.SelectionActivity;

public class SplashScreen extends Activity {
	
	// Set Logo for splash here
	ImageView logo;
	
	// Set Display Time here
	protected int _splashTime = 3000; // time to display the splash screen in ms - Set to 3 seconds as default

	// Activity Contents
	private Thread splashThread;
	protected boolean _active = true;

	protected boolean registered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		logo = (ImageView) findViewById(R.id.led_context_contact);

		// Needs logo from the line above, or startAnimation throws; it runs before the thread
		// starts so the logo moves during the wait.
		animateSplashScreen();

		// thread for displaying the SplashScreen
		splashThread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// Polls every 100 ms, so the default 3000 ms takes about 30 sleeps; clearing
					// _active ends the wait early.
					while (_active && (waited < _splashTime)) {
						sleep(100);
						// The count only advances while _active is true.
						if (SplashScreen.this._active) {
							waited += 100;
						}
					}
				} catch (Exception e) {
					// do nothing
				} finally {
					// In finally, so any other exception still opens SelectionActivity and closes
					// this screen; not once the user has left it or it is being recreated.
					if (!isFinishing() && !isChangingConfigurations()) {
						startActivity(new Intent(
								SplashScreen.this,
								SelectionActivity.class));
						finish();
					}
				}
			}
		};
		splashThread.start();
	}

	private void animateSplashScreen() {
		// Applying animation to Splash screen logo
		Animation logoAnim = AnimationUtils.loadAnimation(this,
				R.anim.splash_animation);
		logo.startAnimation(logoAnim);
	}

	// Ensure Thread is destroyed if not attached to system
	@Override
	protected void onDestroy() {
		try {
			// Only a running thread is interrupted; one that has ended needs nothing.
			if (splashThread.isAlive()) {
				splashThread.interrupt();
			}
		} catch (Exception e) {
			// do nothing
		}
		super.onDestroy();
	}

}
