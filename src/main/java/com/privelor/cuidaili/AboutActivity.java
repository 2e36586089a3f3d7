/*
 * Fills the version label by passing MainApplication.APP_VERSION into the version_label format
 * string, and the return button closes the screen.
 */
package com.privelor.cuidaili;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		MainApplication app = (MainApplication) getApplicationContext();
		TextView lblVersion = (TextView) findViewById(R.id.lblVersion);
		// APP_VERSION fills the format's placeholder, which the tests read back as 版本 3.0.
		lblVersion.setText(getResources().getString(R.string.version_label, app.APP_VERSION));

		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
