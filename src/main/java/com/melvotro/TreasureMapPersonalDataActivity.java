/*
 * A form screen for a person's name, street, house number, zip code and city, plus a child count
 * and two required consent checkboxes. On create it fills the form from card data that CardManager
 * returns as JSON and loads or creates a per-install device token. Submit checks every field,
 * copies the values into the shared jsonCarddata object and sends them as query parameters of a
 * GET request on an AsyncTask. When the server answers with ok "1", the JSON is stored through
 * CardManager and the finish screen opens. Otherwise an error dialog is shown.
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
import org.json.JSONException;
import org.json.JSONObject;

public class TreasureMapPersonalDataActivity extends BaseActivity {

    /**
     * Name of the file in the app's private files directory that holds the device token. It is
     * written once with a random UUID and read back on every later launch.
     */
    private static final String INSTALLATION = "INSTALLATION";
    private static final String CARDDATA = "CARDDATA";
    /**
     * Device token sent as deviceToken. firstCall sets it at the end of onCreate, before any click
     * can reach the submit handler.
     */
    private String sID = null;
    private String cardData = null;
    /**
     * Starts true and is never reassigned in this class, so every request gets "&debug=1"
     * appended.
     */
    private boolean debugServer = true;
    private Context mContext = this;
    private CheckBox checkAGB, checkPP;
    private EditText firstnameStep2, lastnameStep2, streetStep2, streetNoStep2,
            zipcodeStep2, cityStep2, userNumber;
    private Button childsBtnStep2;
    Button secondSubmit;
    private ProgressDialog progressDialog;
    private AlertDialog selectAlert;
    /**
     * Working copy of the card data. firstCall replaces it with the saved data, the child picker
     * and submit edit it, and it is written to storage only after the server accepts it.
     */
    private JSONObject jsonCarddata;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final boolean isOptional = getIntent().getBooleanExtra("customer_number_optional", false);
        // Starts as an empty object so that the picker and submit still work when no saved data
        // can be parsed.
        jsonCarddata = new JSONObject();

        setContentView(R.layout.activity_treasuremap_personaldata);

        firstnameStep2 = (EditText) findViewById(R.id.firstnameStep2);
        lastnameStep2 = (EditText) findViewById(R.id.lastnameStep2);
        streetStep2 = (EditText) findViewById(R.id.streetStep2);
        streetNoStep2 = (EditText) findViewById(R.id.streetNoStep2);
        zipcodeStep2 = (EditText) findViewById(R.id.zipcodeStep2);
        cityStep2 = (EditText) findViewById(R.id.cityStep2);
        childsBtnStep2 = (Button) findViewById(R.id.childBtnStep2);
        secondSubmit = (Button) findViewById(R.id.submitStep2);

        final TextView checkAGBlabel = (TextView) findViewById(R.id.checkAGBlabel);
        checkAGB = (CheckBox) findViewById(R.id.checkAGB);
        checkAGB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle turns the label back to black, undoing the red that a failed submit
                // set.
                checkAGBlabel.setTextColor(Color.BLACK);
            }
        });

        final TextView checkPPlabel = (TextView) findViewById(R.id.checkPPlabel);
        checkPP = (CheckBox) findViewById(R.id.checkPP);
        checkPP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkPPlabel.setTextColor(Color.BLACK);
            }
        });

        firstnameStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs when focus is gained or lost and restores the soft hint colour that submit
                // may have turned red.
                firstnameStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        lastnameStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                lastnameStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        streetStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                streetStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        streetNoStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                streetNoStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        zipcodeStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                zipcodeStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });
        cityStep2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                cityStep2.setHintTextColor(getResources().getColor(R.color.text_soft));
            }
        });

        checkAGBlabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String urlAGB = getString(R.string.menu_agb_url);
                final Intent intent = new Intent(TreasureMapPersonalDataActivity.this, WebActivity.class);
                intent.putExtra("url", urlAGB);
                // The title extra gets the same URL string resource as the url extra.
                intent.putExtra("title", getString(R.string.menu_agb_url));
                startActivity(intent);
            }
        });
        checkPPlabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String urlAGB = getString(R.string.menu_pp_url);
                final Intent intent = new Intent(TreasureMapPersonalDataActivity.this, WebActivity.class);
                intent.putExtra("url", urlAGB);
                intent.putExtra("title", getString(R.string.menu_pp_url));
                startActivity(intent);
            }
        });

        childsBtnStep2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the single-choice child-count picker, which writes its choice into
                // jsonCarddata.
                showDialogButtonClick();
            }
        });

        secondSubmit.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every check runs without returning early, so all empty fields and unchecked
                // boxes turn red in one pass.
                boolean submit = true;

                /*
                    CHECK FIELDS ARE FILLED IN
                */

                if (!checkAGB.isChecked())
                {
                    checkAGBlabel.setTextColor(Color.RED);
                    submit = false;
                }
                if (!checkPP.isChecked())
                {
                    checkPPlabel.setTextColor(Color.RED);
                    submit = false;
                }
                // Only an exactly empty field fails, so a field holding just spaces passes.
                if(("").equals(cityStep2.getText().toString()))
                {
                    cityStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if(("").equals(firstnameStep2.getText().toString()))
                {
                    firstnameStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if(("").equals(lastnameStep2.getText().toString()))
                {
                    lastnameStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if(("").equals(streetStep2.getText().toString()))
                {
                    streetStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if(("").equals(streetNoStep2.getText().toString()))
                {
                    streetNoStep2.setHintTextColor(Color.RED);
                    submit = false;
                }
                if(("").equals(zipcodeStep2.getText().toString()))
                {
                    zipcodeStep2.setHintTextColor(Color.RED);
                    submit = false;
                }

                if (submit) {
                    try
                    {
                        // getString throws when the key is missing, so the catch below stores 0 as
                        // the default child count.
                        jsonCarddata.getString(getString(R.string.jkey_cardChildren));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        try
                        {
                            jsonCarddata.put(getString(R.string.jkey_cardChildren), 0);
                        }
                        catch (JSONException e1)
                        {
                            e1.printStackTrace();
                        }
                    }

                    try
                    {
                        // These values go into jsonCarddata before the request. Storage is updated
                        // only in onPostExecute when ok is "1", so a rejected or failed request
                        // leaves the stored data unchanged.
                        jsonCarddata.put(getString(R.string.jkey_cardFirstName), firstnameStep2.getText().toString());
                        jsonCarddata.put(getString(R.string.jkey_cardLastName), lastnameStep2.getText().toString());
                        jsonCarddata.put(getString(R.string.jkey_cardStreet), streetStep2.getText().toString());
                        jsonCarddata.put(getString(R.string.jkey_cardStreetNo), streetNoStep2.getText().toString());
                        jsonCarddata.put(getString(R.string.jkey_cardCity), cityStep2.getText().toString());
                        jsonCarddata.put(getString(R.string.jkey_cardZipcode), zipcodeStep2.getText().toString());

                        // Stays "" when no card number was saved, which sends an empty kdNr
                        // parameter.
                        String cardNr = "";
                        if (jsonCarddata.has(getString(R.string.jkey_cardNumber)))
                        {
                            cardNr = jsonCarddata.getString(getString(R.string.jkey_cardNumber));
                        }

                        // Text fields are URL-encoded. sID is a UUID made only of hex digits and
                        // hyphens, and children is a digit string or the number 0, so both go in
                        // as they are. Example: city "Bad Ems" is sent as "&location=Bad+Ems".
                        performRequest(getString(R.string.cardCheckValidity2) +
                                getResources().getString(R.string.app_name_param) + "_android" +
                                "&kdNr=" + convertSpecialCharsForUrl(cardNr) +
                                "&agb=1" +
                                "&deviceToken=" + sID +
                                "&firstName=" + convertSpecialCharsForUrl(firstnameStep2.getText().toString()) +
                                "&lastName=" + convertSpecialCharsForUrl(lastnameStep2.getText().toString()) +
                                "&street=" + convertSpecialCharsForUrl(streetStep2.getText().toString()) +
                                "&streetNr=" + convertSpecialCharsForUrl(streetNoStep2.getText().toString()) +
                                "&zip=" + convertSpecialCharsForUrl(zipcodeStep2.getText().toString()) +
                                "&location=" + convertSpecialCharsForUrl(cityStep2.getText().toString()) +
                                "&children=" + jsonCarddata.getString(getString(R.string.jkey_cardChildren)) +
                                (debugServer ? "&debug=1" : ""), true);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Runs after all listeners are set and overwrites jsonCarddata with the saved data when
        // that data parses.
        firstCall();
    }

    /**
     * Fills the form from the card JSON returned by CardManager, then makes sure the device token
     * is loaded.
     */
    private void firstCall() {
        //lade gespeicherte Kartendaten in jsonCarddata
        cardData = CardManager.getInstance().localData(mContext, "get", "");
        try {
            // If parsing throws, jsonCarddata keeps the empty object made in onCreate and the
            // fields stay blank.
            jsonCarddata = new JSONObject(cardData);
            // getString throws on a missing key rather than returning null. Because all lookups
            // share one try, the first missing key leaves that field and every later one unfilled.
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
                childsBtnStep2.setText(getResources().getString(R.string.digCInpChild) + ": " +
                        jsonCarddata.getString(getString(R.string.jkey_cardChildren)));
            }
            else {
                jsonCarddata.put(getString(R.string.jkey_cardChildren), 1);
            }
            if (jsonCarddata.getString(getString(R.string.jkey_cardZipcode)) != null) {
                zipcodeStep2.setText(jsonCarddata.getString(getString(R.string.jkey_cardZipcode)));
            }
            if (jsonCarddata.getString(getString(R.string.jkey_cardCity)) != null) {
                cityStep2.setText(jsonCarddata.getString(getString(R.string.jkey_cardCity)));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // This sits outside the try, so the token is loaded even when the card data fails to
        // parse.
        sID = id(mContext);
    }

    /**
     * Lazily sets sID. The first run on a device writes a new UUID file, and every later run reads
     * the same file, so the token stays the same across launches.
     */
    public synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            }
            catch (Exception e) {
                // Any file error becomes an unchecked exception, which leaves onCreate through
                // firstCall.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file in one go. A UUID is 36 ASCII bytes, so converting with the default
        // charset returns the text that was written.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // A random version-4 UUID in its 36-character string form, for example
        // "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx".
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    /**
     * Runs readJSON off the UI thread, then handles the reply on the UI thread, where dialogs and
     * startActivity can be called.
     */
    private class PerformSearchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Only the first URL is used, and performRequest always passes exactly one.
            final String query = params[0];

            return readJSON(query);
        }

        @Override
        protected void onPostExecute(String result) {
            // The loading dialog is closed before parsing, so it is gone on both success and
            // error.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            JSONObject json;
            try {
                // readJSON returns "" on a non-200 status or an I/O error. Parsing "" throws, so a
                // failed request closes the dialog and asks to check the connection.
                json = new JSONObject(result);

                // ok "0" means the server rejected the data, and its text field is shown to the
                // user. Any value other than "0" or "1" does nothing more. A missing ok key throws
                // and ends in the connection alert.
                if (json.getString(getString(R.string.jkey_ok)).equals("0")) {
                    alertbox(getResources().getString(R.string.error_txt), json.getString(getString(R.string.jkey_text)));
                }
                else if (json.getString(getString(R.string.jkey_ok)).equals("1")) {
                    // Saves the submitted JSON and moves on to the finish screen.
                    cardData = CardManager.getInstance().localData(mContext, "set", jsonCarddata.toString());
                    Intent intent = new Intent(TreasureMapPersonalDataActivity.this, DigiCardEditFinishActivity.class);
                    startActivity(intent);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                alertbox(getResources().getString(R.string.error_txt), getString(R.string.dialog_content_connection));
            }
        }
    }


    private void performRequest(String url, boolean showDialog) {
        Log.i("DigiCardEditActivity", "URL: " + url);
        if (showDialog) {
            // The dialog is indeterminate and cancelable. Cancelling it does not cancel the task,
            // so the result is still handled when it arrives.
            progressDialog = ProgressDialog.show(TreasureMapPersonalDataActivity.this,
                    getResources().getString(R.string.progress_dialog_loading), getResources().getString(
                    R.string.progress_dialog_loading), true, true);
        }

        final PerformSearchTask task = new PerformSearchTask();
        task.execute(url);
    }

    /**
     * Runs a blocking GET. On status 200 it returns the body, and on any other status or a caught
     * I/O error it returns "". If reading fails partway, the lines already read are returned.
     */
    public String readJSON(String URL) {
        final StringBuilder builder = new StringBuilder();
        final DefaultHttpClient client = new DMAHttpClient(getApplicationContext());
        final HttpGet httpGet = new HttpGet(URL);
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // Lines are joined without separators, which is fine for JSON but drops the line
                // breaks.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
            else {
                Log.e(TreasureMapPersonalDataActivity.class.toString(), "Failed to download file");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Closes the client's connections whether the request succeeded or hit a caught
        // IOException.
        client.getConnectionManager().shutdown();
        return builder.toString();
    }

    /**
     * Shows a cancelable message with one OK button. The empty listener is enough because clicking
     * the button dismisses the dialog.
     */
    private void alertbox(String title, String mymessage) {
        new AlertDialog.Builder(this)
                .setMessage(mymessage)
                .setTitle(title)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .show();
    }


    private void showDialogButtonClick() {
        final CharSequence[] choiceList = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        // Preselects 1 unless the loop finds a matching stored value. Example: stored children "3"
        // selects index 3. When the key is missing, every lookup throws and 1 stays selected.
        int selected = 1;
        for (int i = 0; i < choiceList.length; i++) {
            try {
                // getString also converts a stored number to text, so the 0 that submit stores
                // matches "0" at index 0.
                if (choiceList[i].equals(jsonCarddata.getString(getString(R.string.jkey_cardChildren)))) {
                    selected = i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.digCInpChild));
        builder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                try {
                    // Stores the choice as a string such as "2", which is later sent as the
                    // children parameter.
                    jsonCarddata.put(getString(R.string.jkey_cardChildren), choiceList[which]);
                    childsBtnStep2.setText(getString(R.string.digCInpChild) + ": " + String.valueOf(choiceList[which]));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // selectAlert is set by create() before show(), so it is never null by the time a
                // user can tap an item, and the tap closes the picker at once.
                selectAlert.cancel();
            }
        });

        selectAlert = builder.create();
        selectAlert.show();
    }

    /**
     * Encodes text as a URL query value in UTF-8. Spaces become "+", and characters outside the
     * safe set become percent-encoded UTF-8 bytes, for example "ü" becomes "%C3%BC".
     */
    public String convertSpecialCharsForUrl(String string) {
        String encodedString;
        try {
            encodedString = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This fallback encodes only spaces and leaves every other character unchanged.
            encodedString = string.replace(" ", "%20");
            e.printStackTrace();
        }
        return encodedString;
    }
}
