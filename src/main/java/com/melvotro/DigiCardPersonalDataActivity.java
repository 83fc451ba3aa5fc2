/*
 * Collects a card holder's name, address and number of children, prefilled from locally stored
 * card JSON, and submits them to a validity-check server endpoint. onCreate binds the fields and
 * calls firstCall, which loads the stored JSON into jsonCarddata and the form and sets the device
 * id sID. On submit the form values are written into jsonCarddata and sent as query parameters
 * through performRequest, whose background task fetches the response with readJSON. Only when the
 * server answers with ok "1" is jsonCarddata saved back locally and the finish screen opened.
 * jsonCarddata is the state shared by the form, the children picker and that save.
 */
package com.melvotro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melvotro.helper.DMAHttpClient;
import com.melvotro.persistence.CardManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DigiCardPersonalDataActivity extends BaseActivity {

	private EditText userNumber, firstnameStep2, lastnameStep2, streetStep2, streetNoStep2, cityStep2, zipcodeStep2;
	private Button childsBtnStep2;
	
	private AlertDialog selectAlert;
	private ProgressDialog progressDialog;

	/**
	 * Device id read from the installation file; null until firstCall runs id(), and sent as the
	 * deviceToken parameter.
	 */
	private String sID = null;
	/**
	 * File name, under the app's files directory, of the file that holds the generated device
	 * UUID.
	 */
	private static final String INSTALLATION = "INSTALLATION";
	private static final String CARDDATA = "CARDDATA";

	private String cardData = null;

	/**
	 * While true, each validity request carries an extra "&debug=1" parameter.
	 */
	private boolean debugServer = true;

	Button secondSubmit;
	
	private Context mContext = this;
	/**
	 * Card fields keyed by the jkey_* string resources; replaced in firstCall by the stored JSON
	 * and saved back only after a successful check.
	 */
	private JSONObject jsonCarddata;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		//get the extra intent value which tells us whether the customer number is optional
		boolean isOptional = getIntent().getBooleanExtra("customer_number_optional", false);
	
		// Starts empty so the object exists even if firstCall cannot parse the stored data,
		// because a failed parse there never reaches its assignment.
		jsonCarddata = new JSONObject();

		setContentView(R.layout.activity_digicard_personaldata);

		firstnameStep2 = (EditText) findViewById(R.id.firstnameStep2);
		lastnameStep2 = (EditText) findViewById(R.id.lastnameStep2);
		streetStep2 = (EditText) findViewById(R.id.streetStep2);
		streetNoStep2 = (EditText) findViewById(R.id.streetNoStep2);
		zipcodeStep2 = (EditText) findViewById(R.id.zipcodeStep2);
		cityStep2 = (EditText) findViewById(R.id.cityStep2);
		childsBtnStep2 = (Button) findViewById(R.id.childBtnStep2);
		secondSubmit = (Button) findViewById(R.id.submitStep2);

		// Any focus change, gained or lost, resets the hint colour, undoing the red marking that a
		// failed submit gives empty fields; the same holds for the five listeners below.
		firstnameStep2.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				firstnameStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
			}
		});

		lastnameStep2.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				lastnameStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
			}
		});

		streetStep2.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				streetStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
			}
		});

		streetNoStep2.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				streetNoStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
			}
		});

		zipcodeStep2.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				zipcodeStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
			}
		});

		cityStep2.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) {
				cityStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
			}
		});

		// Opens the 0 to 9 children picker, which writes its choice into jsonCarddata.
		childsBtnStep2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				showDialogButtonClick();         
			}
		});

		secondSubmit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {

				boolean submit = true;

				String cardNr; 

				// Each check runs on its own, so every empty field turns red in one pass instead
				// of stopping at the first.
				if("".equals(cityStep2.getText().toString())) {
					cityStep2.setHintTextColor(Color.RED);
					submit = false;
				}
				if("".equals(firstnameStep2.getText().toString())) {
					firstnameStep2.setHintTextColor(Color.RED);
					submit = false;
				}
				if("".equals(lastnameStep2.getText().toString())) {
					lastnameStep2.setHintTextColor(Color.RED);
					submit = false;
				}
				if("".equals(streetStep2.getText().toString())) {
					streetStep2.setHintTextColor(Color.RED);
					submit = false;
				}
				if("".equals(streetNoStep2.getText().toString())) {
					streetNoStep2.setHintTextColor(Color.RED);
					submit = false;
				}
				if("".equals(zipcodeStep2.getText().toString())) {
					zipcodeStep2.setHintTextColor(Color.RED);
					submit = false;
				}

				if (submit) {
					//if the children value is missing use default
					try {
						// getString throws when the key is absent, and the catch then stores the
						// number 0, which getString later returns as "0" for the URL.
						jsonCarddata.getString(getString(R.string.jkey_cardChildren));
					} catch (JSONException e) {
						e.printStackTrace();
						try {
							jsonCarddata.put(getString(R.string.jkey_cardChildren), 0);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}

					try {
						jsonCarddata.put(getString(R.string.jkey_cardFirstName), firstnameStep2.getText().toString());
						jsonCarddata.put(getString(R.string.jkey_cardLastName), lastnameStep2.getText().toString());
						jsonCarddata.put(getString(R.string.jkey_cardStreet), streetStep2.getText().toString());
						jsonCarddata.put(getString(R.string.jkey_cardStreetNo), streetNoStep2.getText().toString());
						jsonCarddata.put(getString(R.string.jkey_cardCity), cityStep2.getText().toString());
						jsonCarddata.put(getString(R.string.jkey_cardZipcode), zipcodeStep2.getText().toString());

						// A card number is present only if the stored data had one; otherwise kdNr
						// is sent empty.
						if(jsonCarddata.has(getString(R.string.jkey_cardNumber))){
							cardNr = jsonCarddata.getString(getString(R.string.jkey_cardNumber));
						} else {
							cardNr = "";
						}

						// User values are URL-encoded so spaces and umlauts survive, e.g. "Neue
						// Straße" becomes "Neue+Stra%C3%9Fe"; sID and the children count are
						// appended as they are.
						performRequest(getString(R.string.cardCheckValidity2) + getResources().getString(R.string.app_name_param) + "_android" 
								+ "&kdNr=" + convertSpecialCharsForUrl(cardNr) + "&agb=1&deviceToken=" + sID
								+ "&firstName=" + convertSpecialCharsForUrl(firstnameStep2.getText().toString()) + "&lastName=" + convertSpecialCharsForUrl(lastnameStep2.getText().toString())
								+ "&street=" + convertSpecialCharsForUrl(streetStep2.getText().toString()) + "&streetNr=" + convertSpecialCharsForUrl(streetNoStep2.getText().toString())
								+ "&zip=" + convertSpecialCharsForUrl(zipcodeStep2.getText().toString()) + "&location=" + convertSpecialCharsForUrl(cityStep2.getText().toString()) 
								+ "&children=" + jsonCarddata.getString(getString(R.string.jkey_cardChildren)) + (debugServer ? "&debug=1" : ""),
								true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});

		// Runs after the views are bound because it writes stored values into them, and before any
		// submit because it sets sID.
		firstCall();
	}

	/**
	 * Fill all form fields with the retrieved value from local storage json string
	 */
	private void firstCall() {

		// Reads the stored card JSON through CardManager in "get" mode.
		cardData = CardManager.getInstance().localData(mContext, "get", "");

		try {
			jsonCarddata = new JSONObject(cardData);

			// A missing key throws JSONException, which ends the prefill at that field; fields
			// filled before it keep their values.
			if (jsonCarddata.getString(getString(R.string.jkey_cardFirstName)) != null) {
				firstnameStep2.setText(jsonCarddata.getString(getString(R.string.jkey_cardFirstName)));
			}
			if (jsonCarddata.getString(getString(R.string.jkey_cardLastName)) != null) {
				lastnameStep2.setText(jsonCarddata.getString(getString(R.string.jkey_cardLastName)));
			}
			if (jsonCarddata.getString(getString(R.string.jkey_cardStreet)) != null) {
				streetStep2.setText(jsonCarddata.getString(getString(R.string.jkey_cardStreet)));
			}
			if (jsonCarddata.getString(getString(R.string.jkey_cardStreetNo)) != null) {
				streetNoStep2.setText(jsonCarddata.getString(getString(R.string.jkey_cardStreetNo)));
			}
			if (jsonCarddata.getString(getString(R.string.jkey_cardChildren)) != null) {
				childsBtnStep2.setText(getResources().getString(R.string.digCInpChild) + ": " + jsonCarddata.getString(getString(R.string.jkey_cardChildren)));
			} else {
				jsonCarddata.put(getString(R.string.jkey_cardChildren), 1);
			}
			if (jsonCarddata.getString(getString(R.string.jkey_cardZipcode)) != null) {
				zipcodeStep2.setText(jsonCarddata.getString(getString(R.string.jkey_cardZipcode)));
			}
			if (jsonCarddata.getString(getString(R.string.jkey_cardCity)) != null) {
				cityStep2.setText(jsonCarddata.getString(getString(R.string.jkey_cardCity)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached even when parsing fails, since the catch above does not return.
		sID = id(mContext);
	}

	/** 
	 * Returns a random uuid that is created once and stored in the installation file
	 */
	public synchronized String id(Context context) {
		// The file is read once per activity instance and cached in sID; synchronized so two calls
		// on the same activity cannot interleave create and read.
		if (sID == null) {  
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				// The first run writes a new random UUID; later runs reuse the file, so the id
				// stays the same across launches while the file exists.
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				// I/O failures are rethrown unchecked, so they propagate out of firstCall and
				// onCreate.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Sized from the file length so the whole file, a 36-character UUID string as written
		// below, is read at once; the bytes decode with the platform default charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}
	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * Calls an AsyncTask which sends an HTTP request to the server 
	 * @param url url for the server request 
	 */
	private void performRequest(String url, boolean progress) {

		Log.i("DigiCardEditActivity", "URL: " + url);

		// Display a progress dialog
		if(progress){
			// Indeterminate and cancelable by the user; onPostExecute dismisses it when the
			// response arrives.
			progressDialog = ProgressDialog.show(this,
					getResources().getString(R.string.progress_dialog_loading),
					getResources().getString(R.string.progress_dialog_loading),
					true, true);
		}

		// Perform the actual search request in a separate thread
		PerformSearchTask task = new PerformSearchTask();
		// The URL is fetched on a worker thread in doInBackground, and the result comes back on
		// the UI thread in onPostExecute.
		task.execute(new String[] { url });
	}
	/**
	 * Performs a blocking GET, so it must stay off the UI thread; in this file it is called only
	 * from PerformSearchTask.doInBackground.
	 */
	public String readJSON(String url) {
		StringBuilder builder = new StringBuilder();
		DefaultHttpClient client = new DMAHttpClient(getApplicationContext());		
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any other status, or an IOException, yields an empty string. onPostExecute then
			// fails to parse it and asks the user to check the connection.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// Lines are joined without separators, which JSON parsing tolerates because
				// newlines there are only whitespace.
				while((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} else {
				Log.e(DigiCardPersonalDataActivity.class.toString(), "Failed to download file");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A new client is built per call, so its connection manager is shut down each time, after
		// success and after an IOException alike.
		client.getConnectionManager().shutdown();
		return builder.toString();
	}

	/* 
	 * 
	 *  background task doInBackgroung = send request
	 *  onPostExecute = get and evaluate response
	 *  
	 */
	private class PerformSearchTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String svcUrl = params[0];
			return readJSON(svcUrl);
		}

		@Override
		protected void onPostExecute(String s) {
			// Null when the request started without a progress dialog; set to null after
			// dismissing so a later task does not dismiss it again.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			JSONObject json;
			try {
				json = new JSONObject(s);
				// "0" shows the server text. Only "1" saves the data and opens the finish screen.
				// A failed request or a missing key throws and asks to check the connection.
				if(json.getString(getString(R.string.jkey_ok)).equals("0")) {
					alertbox(getResources().getString(R.string.error_txt), json.getString(getString(R.string.jkey_text)));
				} else if(json.getString(getString(R.string.jkey_ok)).equals("1")) {
					// Only now, after the server accepts, do the edited fields and children count
					// replace the stored card data.
					cardData = CardManager.getInstance().localData(mContext, "set", jsonCarddata.toString());

					Intent intent = new Intent(DigiCardPersonalDataActivity.this, DigiCardEditFinishActivity.class);
					startActivity(intent);	

				}
			} catch (JSONException e) {
				e.printStackTrace();
				alertbox(getResources().getString(R.string.error_txt), getString(R.string.dialog_content_connection));
			}
		}
	}

	/**
	 * Shows a alert messagebox
	 * @param title messabox title
	 * @param mymessage what should be shown to the user 
	 */
	private void alertbox(String title, String mymessage) {
		// The OK button's empty listener simply lets the dialog close itself.
		new AlertDialog.Builder(this)
		.setMessage(mymessage)
		.setTitle(title)
		.setCancelable(true)
		.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){}
		})
		.show();
	}

	/**
	 * Shows a dialog with selectable children count
	 */
	private void showDialogButtonClick() {       

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.digCInpChild));
		final CharSequence[] choiceList = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

		// Index 1 is preselected when no stored count matches; a stored "3" selects index 3, and
		// the numeric 0 set by submit reads back as "0" and selects index 0.
		int selected = 1;
		for(int i=0; i<choiceList.length; i++){
			try {
				if(choiceList[i].equals(jsonCarddata.getString(getString(R.string.jkey_cardChildren)))){
					selected = i;
				}
			} catch (JSONException e) {
				// A missing children key throws on every pass, leaving the default selection.
				e.printStackTrace();
			}
		}

		builder.setSingleChoiceItems(choiceList,
				selected,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Stores the chosen digit, e.g. "4", which submit then sends as the children
					// parameter.
					jsonCarddata.put(getString(R.string.jkey_cardChildren), choiceList[which]);

					childsBtnStep2.setText(getString(R.string.digCInpChild) + ": " + String.valueOf(choiceList[which]));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Closes the picker on the first tap, so no separate confirm button is needed.
				selectAlert.cancel();
			}
		});

		selectAlert = builder.create();
		selectAlert.show();
	}

	/**
	 * Method to correctly encode special chars for URLs
	 * @param String with special chars
	 * @return String converted chars
	 */
	public String convertSpecialCharsForUrl(String string) {
		String str = "";
		try {
			// URLEncoder uses form encoding: spaces become "+" and non-ASCII characters become
			// their UTF-8 percent escapes, e.g. "Ü" becomes "%C3%9C".
			str = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The fallback escapes only spaces, as "%20", and leaves all other characters
			// unchanged.
			str = string.replace(" ", "%20");
			e.printStackTrace();
		}
		return str;
	}
}
