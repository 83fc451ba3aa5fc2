package com.melvotro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the "url" extra, a link that leaves the app, in the browser.
 */
public class ExternWebActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url"))));
		finish();
	}
}
