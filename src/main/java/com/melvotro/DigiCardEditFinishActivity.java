/*
 * Final step of the card flow: it shows the stored name, address, number of children and card
 * number for review and sends them to the server on submit. firstCall loads the stored card JSON
 * into jsonCarddata, fills the summary views and loads the installation id into sID. The submit
 * click builds a GET URL from jsonCarddata and passes it to HttpRequest with this activity as
 * listener; when the listener's onPostExecute is called, DigiCardWebActivity opens. Cancel returns
 * to DigiCardCustomerNumberActivity.
 */
package com.melvotro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvotro.helper.HttpRequest;
import com.melvotro.persistence.CardManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DigiCardEditFinishActivity extends BaseActivity implements OnPostHTTPRequestListener {
	
    private JSONObject jsonCarddata;
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Static, so once loaded the id is shared by every instance in the process, and id() reads the
	 * file only once.
	 */
	private static String sID = null;
	private boolean debugServer = true;
	private Context mContext = this;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
               
        jsonCarddata = new JSONObject();
        
        setContentView(R.layout.activity_digicard_editfinish);        
        
        Button thirdCancel = (Button) findViewById(R.id.cancelStep3);        
        thirdCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {     
                try {
					jsonCarddata.getString(getString(R.string.jkey_cardNumber));
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
                // Cancel goes back to the customer-number step.
                Intent intent = new Intent(DigiCardEditFinishActivity.this, DigiCardCustomerNumberActivity.class);
                startActivity(intent);
            }	   
        });
        
        Button thirdSubmit = (Button) findViewById(R.id.submitStep3);       
        thirdSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {     
                try {                	                	
                	StringBuffer urlString = new StringBuffer();
                	urlString.append(getString(R.string.cardSubmit));
                	urlString.append(getString(R.string.app_name_param));
                	urlString.append("_android");
                	// kdNr is sent only when a card number is stored, and it is not encoded; the
                	// text fields below are URL-encoded, and children is sent as stored.
                	if (jsonCarddata.has(getString(R.string.jkey_cardNumber))) {
						urlString.append("&kdNr="+jsonCarddata.getString(getString(R.string.jkey_cardNumber)));
					}
                	urlString.append("&agb=1&deviceToken=" + sID);
                	// A missing personal key throws JSONException here, which the outer catch
                	// takes, so no request is sent.
                	urlString.append("&firstName="+convertSpecialCharsForUrl(jsonCarddata.getString("cardFirstName")));
                	urlString.append("&lastName="+convertSpecialCharsForUrl(jsonCarddata.getString("cardLastName")));
                	urlString.append("&street="+convertSpecialCharsForUrl(jsonCarddata.getString("cardStreet")));
                	urlString.append("&streetNr="+convertSpecialCharsForUrl(jsonCarddata.getString("cardStreetNo")));
                	urlString.append("&zip="+convertSpecialCharsForUrl(jsonCarddata.getString("cardZipcode")));
                	urlString.append("&location="+convertSpecialCharsForUrl(jsonCarddata.getString("cardCity")));
                	urlString.append("&children="+jsonCarddata.getString("cardChildren"));
                	urlString.append(debugServer ? "&debug=1" : "");
	        		try {
						String jsondata = new HttpRequest().performRequest(DigiCardEditFinishActivity.this, urlString.toString(), true, DigiCardEditFinishActivity.this);
						// With no stored card number, the number from card_nr in the response is
						// added to jsonCarddata and saved through CardManager.
						if (!jsonCarddata.has(getString(R.string.jkey_cardNumber))) {
							JSONObject jObject = new JSONObject(jsondata);					
		            		jsonCarddata.put(getString(R.string.jkey_cardNumber), jObject.getString(getString(R.string.jkey_card_nr)));
							CardManager.getInstance().localData(mContext, "set", jsonCarddata.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }	   
        });
        
        firstCall();
    }
	
	/**
	 * Reads the card data through CardManager.getCardData. If it does not parse, jsonCarddata
	 * stays the empty object from onCreate, and a later submit then stops at the first personal
	 * field. A missing key stops filling at that view.
	 */
	private void firstCall () {
        
        String cardData = CardManager.getInstance().getCardData();

        try {
			jsonCarddata = new JSONObject (cardData);
            TextView nameStep3 = (TextView) findViewById(R.id.nameStep3);
            nameStep3.setText(jsonCarddata.getString("cardFirstName") + " " + jsonCarddata.getString("cardLastName"));
            TextView addStep3 = (TextView) findViewById(R.id.addStep3);
            addStep3.setText(jsonCarddata.getString("cardStreet") + " " + jsonCarddata.getString("cardStreetNo"));
            TextView cityStep3 = (TextView) findViewById(R.id.cityStep3);
            cityStep3.setText(jsonCarddata.getString("cardZipcode") + " " + jsonCarddata.getString("cardCity"));
            TextView childrenStep3 = (TextView) findViewById(R.id.childrenStep3);
            childrenStep3.setText("Anzahl Kinder: " + jsonCarddata.getString("cardChildren"));
            TextView cardStep3 = (TextView) findViewById(R.id.cardStep3);
            cardStep3.setText("Karten-/Kundennummer: " + jsonCarddata.getString(getString(R.string.jkey_cardNumber)));

		} catch (Exception e) {
			e.printStackTrace();
		}	        
        
        sID = id(mContext);
	}
	
	/**
	 * Same lazy installation-id lookup as in DigiCardCustomerNumberActivity, using the same file,
	 * so both send the same deviceToken.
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
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException 
	{
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

	/**
	 * Form-encodes a value as UTF-8, so spaces become "+"; the fallback replaces only spaces, with
	 * %20.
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

	/**
	 * Listener callback for the HttpRequest that was given this activity; it opens
	 * DigiCardWebActivity with forceBack set to true.
	 */
	@Override
	public void onPostExecute() {
		Intent intent = new Intent(DigiCardEditFinishActivity.this, DigiCardWebActivity.class);
		intent.putExtra("forceBack", true);
        startActivity(intent);
	}

}
