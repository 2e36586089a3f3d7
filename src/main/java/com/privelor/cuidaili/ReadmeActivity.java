package com.privelor.cuidaili;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the usage terms (R.string.readme_text, laid out in activity_readme) in a scroll view.
 */
public class ReadmeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readme);

		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
