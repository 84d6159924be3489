/*
 * Opens the app's preference screen, built from the preferences XML resource, and controls how it
 * is reached. open() first checks a separate private preferences file named "svireg". If that file
 * holds a "secret" entry, a dialog asks for the key and starts SettingsActivity only when the
 * typed text matches it. If there is no such entry, Settings starts at once.
 */
package com.altevik.tallyviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The Tally server address and the choice of dashboard rows and reports, kept in the default
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call comes after super.onCreate, because Android requires every activity's onCreate
		// to call its super first.
		addPreferencesFromResource(R.xml.preferences);
	}

	/**
	 * Opens Settings from a screen's action_settings menu item.
	 */
	static void open(final Activity activity)
	{
		final SharedPreferences svireg = activity.getSharedPreferences("svireg", Context.MODE_PRIVATE);
		AlertDialog.Builder sBuilder = new AlertDialog.Builder(activity);
		// With no stored "secret", the else branch opens Settings without any prompt.
		if (svireg.contains("secret")){
		sBuilder.setMessage("Enter 'Secret Key' used during Registration process");
		final EditText input = new EditText(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.MATCH_PARENT,
			    LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		sBuilder.setView(input);
		sBuilder.setTitle("Secret Key");
		sBuilder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The typed text is trimmed and compared ignoring case, so " abc " matches a
				// stored "ABC".
				if (input.getText().toString().trim().equalsIgnoreCase(svireg.getString("secret", "SECRET_KEY_PLACEHOLDER"))){
					Intent intent = new Intent(activity, SettingsActivity.class);
					activity.startActivity(intent);
					}
				else{
					Toast.makeText(activity, "Incorrect Secret Key", Toast.LENGTH_LONG).show();
				}
				// The dialog closes after either outcome, so retrying a wrong key means calling
				// open again.
				dialog.dismiss();
			}
		});
		AlertDialog alert = sBuilder.create();
		alert.show();}
		else{
			Intent intent = new Intent(activity, SettingsActivity.class);
			activity.startActivity(intent);
		}
	}
}
