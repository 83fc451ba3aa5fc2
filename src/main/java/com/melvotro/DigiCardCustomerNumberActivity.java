/*
 * First step of the card registration flow: the user enters a customer number and must tick both
 * terms checkboxes before the number is checked on the server. onCreate wires the views and calls
 * firstCall, which fills the form from the stored card JSON and loads the installation id into
 * sID. The submit click builds a GET URL and hands it to performRequest, which shows a progress
 * dialog and starts PerformSearchTask. readJSON fetches the body off the UI thread, and
 * onPostExecute parses it, stores the returned numbers through CardManager and opens
 * DigiCardPersonalDataActivity.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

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
import org.json.JSONObject;

public class DigiCardCustomerNumberActivity extends BaseActivity {

    private Button firstSubmit;
    /**
     * Card JSON shared by firstCall and onPostExecute: firstCall replaces it with the stored data,
     * and on success the task adds the numbers to it before saving, so fields stored earlier are
     * kept.
     */
    private JSONObject jsonCarddata;
    private ProgressDialog progressDialog;
    private EditText cardNoStep1;
    private CheckBox checkAGB, checkPP;
    /**
     * Name of the file in the app's private files directory that holds the id;
     * DigiCardEditFinishActivity uses the same name and directory, so both read the same id.
     */
    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Id sent as deviceToken; it stays null until id() runs, which firstCall does during onCreate.
     */
    private String sID = null;
    private String cardData = null;
    /**
     * While true, every request URL built here ends in &debug=1.
     */
    private boolean debugServer = true;
    private Context mContext = this;
    private static final String CARDDATA = "CARDDATA";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        jsonCarddata = new JSONObject();
        
        setContentView(R.layout.activity_digicard_customernumber);
        
        firstSubmit = (Button) findViewById(R.id.submitStep1);
        cardNoStep1 = (EditText) findViewById(R.id.cardNoStep1);
        final TextView checkAGBlabel = (TextView) findViewById(R.id.checkAGBlabel);
        checkAGB = (CheckBox) findViewById(R.id.checkAGB);
		// A change to either checkbox turns its label black again, undoing the red that a failed
		// submit sets.
		checkAGB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				checkAGBlabel.setTextColor(Color.BLACK);
			}
		});
        
        final TextView checkPPlabel = (TextView) findViewById(R.id.checkPPlabel);
        checkPP = (CheckBox) findViewById(R.id.checkPP);
		checkPP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				checkPPlabel.setTextColor(Color.BLACK);
			}
		});
        
		cardNoStep1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining or losing focus resets the hint from the red a failed submit sets back
				// to the soft text color.
				cardNoStep1.setHintTextColor(DigiCardCustomerNumberActivity.this.getResources().getColor(R.color.text_soft));
			}
		});
        
        // Tapping the label opens the terms page in WebActivity; the same URL string is also
        // passed as the title.
        checkAGBlabel.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) {
				String urlAGB = getString(R.string.menu_agb_url);
        		Intent intent = new Intent(DigiCardCustomerNumberActivity.this, WebActivity.class);
        		intent.putExtra("url", urlAGB);
        		intent.putExtra("title", getString(R.string.menu_agb_url));
        		DigiCardCustomerNumberActivity.this.startActivity(intent);			
			}       	
        });
        
        // Same as the terms label, but with the privacy-policy URL.
        checkPPlabel.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) {
				String urlAGB = getString(R.string.menu_pp_url);
        		Intent intent = new Intent(DigiCardCustomerNumberActivity.this, WebActivity.class);
        		intent.putExtra("url", urlAGB);
        		intent.putExtra("title", getString(R.string.menu_pp_url));
        		DigiCardCustomerNumberActivity.this.startActivity(intent);			
			}       	
        });
 
        firstSubmit.setOnClickListener(new View.OnClickListener()
        {	  
            @Override
            public void onClick(View view)
            {
            	// Every check always runs, so every missing input is marked at once. Only an
            	// exactly empty field counts as missing; the number is trimmed only when the URL
            	// is built.
            	boolean submit = true;
            	
            	if("".equals(cardNoStep1.getText().toString())){
            		cardNoStep1.setHintTextColor(Color.RED);
            		submit = false;
            	}else{
            		cardNoStep1.clearFocus();
            	}
            	if(!checkAGB.isChecked()){
            		checkAGBlabel.setTextColor(Color.RED);
            		submit = false;
            	}
            	if(!checkPP.isChecked()){
            		checkPPlabel.setTextColor(Color.RED);
            		submit = false;
            	}
            	cardData = CardManager.getInstance().localData(mContext, "get","");
            	
            	// Example: input " 123 " with app_name_param Rheinpowercard gives
            	// cardCheckValidity followed by
            	// "Rheinpowercard_android&kdNr=123&agb=1&deviceToken=" plus the id and "&debug=1";
            	// the number is trimmed and URL-encoded, the id is appended as it is.
            	if(submit) performRequest(getString(R.string.cardCheckValidity) + getResources().getString(R.string.app_name_param) + "_android&kdNr=" + convertSpecialCharsForUrl(cardNoStep1.getText().toString().trim()) + "&agb=1&deviceToken=" + sID + (debugServer ? "&debug=1" : ""), true);       
            }          
        });   
        
        firstCall();
    }
    
    /**
     * Fills the form from the stored card JSON. org.json's getString throws for a missing key
     * rather than returning null, so a missing key or unparsable data goes straight to the catch
     * and skips any later filling; the terms box is ticked only when number, first and last name
     * are all present. The id is loaded after the try, so it is set even when filling fails.
     */
    private void firstCall () {
		cardData = CardManager.getInstance().localData(mContext, "get","");
        
        try {
			jsonCarddata = new JSONObject (cardData);
			if(jsonCarddata.getString(getString(R.string.jkey_cardNumber)) != null && jsonCarddata.getString(getString(R.string.jkey_cardFirstName)) != null && jsonCarddata.getString(getString(R.string.jkey_cardLastName)) != null) checkAGB.setChecked(true);
			if(jsonCarddata.getString(getString(R.string.jkey_cardNumber)) != null) cardNoStep1.setText(jsonCarddata.getString(getString(R.string.jkey_cardNumber)));
		} catch (Exception e) {
			e.printStackTrace();
		}	 

        sID = id(mContext);
	}
    
    /**
     * Returns the installation id, creating it on first use: if the INSTALLATION file is missing,
     * a new random UUID is written, then the file's whole content is read back. Later calls return
     * the cached sID. Any I/O failure is rethrown as a RuntimeException.
     */
    public synchronized String id(Context context) {
		if (sID == null) {  
			File installation = new File(context.getFilesDir(), INSTALLATION);
		    try {
		        if (!installation.exists())
		            writeInstallationFile(installation);
		        sID = readInstallationFile(installation);
		    } catch (Exception e) {
		        throw new RuntimeException(e);
		    }
		}
		return sID;
	}

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The file is read in one piece; a 36-character UUID fits easily in an int-sized buffer.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException 
	{
        FileOutputStream out = new FileOutputStream(installation);
        // A UUID string is 36 ASCII characters, so writing and reading it with the default charset
        // gives back the same text.
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * Runs readJSON on a background thread because Android does not allow network calls on the UI
     * thread; the result is handled in onPostExecute on the UI thread.
     */
    private class PerformSearchTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            String query = params[0];
            return readJSON(query);
        }

        /**
         * Runs on the UI thread. The dialog is closed before parsing so it also goes away when the
         * body is empty or not JSON; such failures end in the catch, which asks to check the
         * connection.
         */
        protected void onPostExecute(String result)
        {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            
            JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(result);
				
				// An ok value of "0" shows the server's own message text, "1" is success, and any
				// other value only closes the dialog.
				if (jsonObject.getString(getString(R.string.jkey_ok)).equals("0"))
				{
					alertbox(getResources().getString(R.string.error_txt), jsonObject.getString(getString(R.string.jkey_text)));
				}
				else if (jsonObject.getString(getString(R.string.jkey_ok)).equals("1"))
				{	
                	// The customer number always comes from kd_nr; the card number comes from
                	// kd_nr or card_nr depending on app_name_param.
                	jsonCarddata.put(getString(R.string.jkey_customerNumber), jsonObject.getString(getString(R.string.jkey_kd_nr)));

                	// Diese App-Variante verwendet die Kundennummer auch als Karten-Nummer
                	if(getResources().getString(R.string.app_name_param).equals("Rheinpowercard")) {
                        jsonCarddata.put(getString(R.string.jkey_cardNumber), jsonObject.getString(getString(R.string.jkey_kd_nr)));
                	} else {
                        jsonCarddata.put(getString(R.string.jkey_cardNumber), jsonObject.getString(getString(R.string.jkey_card_nr)));
                	}
                	// Persists the merged JSON through CardManager before the next step is opened;
                	// the returned value is kept in cardData.
                	cardData = CardManager.getInstance().localData(mContext, "set", jsonCarddata.toString());

                	Intent intent = new Intent(DigiCardCustomerNumberActivity.this, DigiCardPersonalDataActivity.class);
	                startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				alertbox(getResources().getString(R.string.error_txt), getString(R.string.dialog_content_connection));
			}
        }
    
    }

    /**
     * Logs the URL, optionally shows an indeterminate, cancelable progress dialog that is kept in
     * progressDialog so onPostExecute can close it, then starts a new task, since an AsyncTask
     * instance can run only once.
     */
    private void performRequest(String url, boolean showDialog)
    {
        Log.i("DigiCardEditActivity", "URL: " + url);

        if (showDialog)
        {
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_loading), getResources().getString(R.string.progress_dialog_loading), true, true);	
        }

        PerformSearchTask task = new PerformSearchTask();
        task.execute(new String[] { url });
    }
       
    /**
     * Blocking GET through DMAHttpClient that returns the body lines joined without line breaks. A
     * status other than 200, or an IOException, yields an empty string, which onPostExecute fails
     * to parse and reports as a connection problem. The connection manager is shut down on both
     * paths, because each call creates its own client.
     */
    public String readJSON(String url) 
    {
        StringBuilder builder = new StringBuilder();
        DefaultHttpClient client = new DMAHttpClient(getApplicationContext());
        HttpGet httpGet = new HttpGet(url);
        try 
        {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) 
            {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                String line;

                while ((line = reader.readLine()) != null) 
                {
                    builder.append(line);
                }
            } 
            else 
            {
                Log.e(DigiCardCustomerNumberActivity.class.toString(), "Failed to download file");
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        client.getConnectionManager().shutdown();
        return builder.toString();
	}

	/**
	 * Shows a cancelable dialog whose OK button only closes it.
	 */
	private void alertbox(String title, String mymessage)
    {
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
	 * Form-encodes a value as UTF-8, so "Max Müller" becomes "Max+M%C3%BCller". If encoding
	 * throws, only spaces are replaced with %20 and everything else is left as it is.
	 */
	public String convertSpecialCharsForUrl(String string) {
		try {
			string = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			string = string.replace(" ", "%20");
			e.printStackTrace();
		}
		return string;
	}
	
}
