package com.privelor.cuidaili;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the point balance stored at sign-in and kept up to date by the charges.
 */
public class PointActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point);

		MainApplication app = (MainApplication) getApplicationContext();
		TextView lblPoint = (TextView) findViewById(R.id.lblPoint);
		lblPoint.setText(app.getUserPoint());

		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
