package com.melvotro.pushnotification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvotro.R;

/**
 * A blank activity as target for activity "illusion" to make background
 * transparent while showing "custom" popup window. Due to notification system
 * app is not getting into foreground, so this is bypass
 */

public class TransparentNotificationButtonActivity extends Activity {

	TextView titleNotificationTvw, displayNotificationTvw;
	Button dismissNotificationBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup content view with popup
		setContentView(R.layout.activity_transparent);

		// These ids must exist in activity_transparent. Otherwise the lookups return null and the
		// setText and listener calls below throw.
		titleNotificationTvw = (TextView) findViewById(R.id.title_pn_tvw);
		displayNotificationTvw = (TextView) findViewById(R.id.display_pn_tvw);
		dismissNotificationBtn = (Button) findViewById(R.id.dismiss_pn_btn);

		// The text comes from the "message" extra set by MyGcmListenerService. The title view is
		// not set here, so it shows what the layout defines.
		displayNotificationTvw.setText(getIntent().getStringExtra("message"));

		dismissNotificationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); // close this activity and return to preview activity
							// (if there is any)
			}
		});

	}

}
