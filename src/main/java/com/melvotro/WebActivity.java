/*
 * Shows a web page from the intent's "url" extra in a WebView, after first checking for a network
 * connection. onCreate runs checkNetwork, which either shows a blocking retry dialog or calls
 * mainMethod to set up the WebView and load the page. Clicked links are intercepted: tel: links go
 * to the dialer, and http(s) links that match the configured results pattern and carry an
 * AngebotId start a background lookup whose first JSON result opens AngebotDetailActivity. Other
 * web links open in ExternWebActivity. The back key walks the WebView history before closing the
 * activity.
 */
package com.melvotro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvotro.parser.ApiDataParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseActivity {
    private WebView webView;
    /**
     * Loading dialog for the page, created in mainMethod and dismissed by onPageFinished in the
     * WebView client.
     */
    private ProgressDialog progressBar;
    private String LogName ="WebActivity";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_menu);
        // checkNetwork also runs from the retry button of alertNetwork, so the page only loads
        // once a connection is present.
        checkNetwork();
    }

    /**
     * Each call either shows the blocking dialog or loads the page, never both.
     */
    public void checkNetwork(){
        //prüfen, ob wir online sind
        boolean isOnline = isOnline();
        if(!isOnline){
            Log.i(LogName,"nicht online");
            alertNetwork();
        }else{
            Log.i(LogName, "online");
            mainMethod();
        }
    }

    public void mainMethod(){
        // Expects the starting activity to pass the page address under the "url" extra.
        String strUri = getIntent().getExtras().getString("url");
        Log.i(LogName,"URL: "+strUri);
        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        // Saved passwords and form data are turned off, JavaScript is on for the loaded pages, and
        // zoom is disabled.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        //Ladedialog bis die Seite fertig geladen ist
        progressBar = ProgressDialog.show(this, null, getString(R.string.progress_dialog_loading));
        // Clearing FLAG_DIM_BEHIND keeps the page behind the spinner from being dimmed.
        progressBar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


        webView.setWebViewClient(new WebViewClient() {
            //interne Browser then Aktivitäten nutzen
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Because the method returns true at the end, the WebView never navigates by
                // itself. Every clicked link is handled here, and links that are neither tel: nor
                // http(s) are dropped without any action.
                if (url.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    //holt von openID vom Link und öffnet die Aktivität AngebotDetailActivity
                    boolean contr = url.matches("("+getString(R.string.api_results_match)+")(.*)(AngebotId=\\d*)(.*)");
                    if (contr==true){
                        Pattern pattern = Pattern.compile("(AngebotId=)(\\d*)");
                        Matcher matcher = pattern.matcher(url);
                        // Each AngebotId= occurrence starts its own lookup task. Group 2 always
                        // takes part in a match, so the null check never skips, and "AngebotId="
                        // followed by no digits passes an empty id.
                        while (matcher.find()){
                            if (matcher.group(2)!=null){
                                Log.i(LogName,""+matcher.group(2));
                                getAngebotDataTask suggestionTask = new getAngebotDataTask();
                                suggestionTask.execute(matcher.group(2));
                            }
                        }

                    //intent mit externer nicht encodierter url zum Browser
                    }else {
                        // Web links without an offer id open in ExternWebActivity with the URL
                        // passed unchanged.
                        Intent i = new Intent(WebActivity.this, ExternWebActivity.class);
                        i.putExtra("url", url);
                        startActivity(i);
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished( WebView view , String url ){
                // onPageFinished can fire more than once per load, for example after redirects, so
                // the dialog is only dismissed while it is still showing.
                if(progressBar.isShowing()){
                    progressBar.dismiss();
                }
            }
        // Errors are only logged, and the loading dialog stays up until a later onPageFinished.
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            Log.e(LogName, "Error: "+description);
        }});

        //lade dialog-url
        webView.loadUrl(strUri);
    }

    //network connection check
    public boolean isOnline(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network yields null and counts as offline, while a network that is still
        // connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    //Zurück im Webview
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and only finishes the activity when there
        // is none left, and returning true consumes the key. All other keys go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack() == true){
                        webView.goBack();
                    }else{
                        finish();
                    }
                    return true;

            }

        }
        return super.onKeyDown(keyCode, event);
    }

    //Netzwerk Fehler Dialog
    public void alertNetwork(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so neither back nor an outside tap dismisses it. The user must either
        // retry, which calls checkNetwork again and may show this dialog once more, or quit, which
        // finishes the activity.
        builder.setTitle(getString(R.string.dialog_title_connection))
                .setMessage(getString(R.string.dialog_content_connection))
                .setCancelable(false)

                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        checkNetwork();
                    }
                })

                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        builder.show();
    }

    /**
     * Looks up one offer by its id off the UI thread and opens its detail screen with the first
     * result.
     */
    private class getAngebotDataTask extends AsyncTask<String, Void, String> {
        // one dialog per task, so each lookup closes its own
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            //baue Url aus den ApiConnection-Daten
            String strResultsUrlRaw = getString(R.string.api_results_url), strResultsUrl;

            // The same value 150 fills the template's format placeholder and the limit parameter.
            // For id "4711" the appended query is
            // "?limit=150&searchmore[angebot_old_id]=4711&fields[]=strasse&fields[]=fb_like". The
            // id holds only digits taken from the link pattern, so it is appended without
            // encoding.
            strResultsUrl = String.format(strResultsUrlRaw , 150);
            strResultsUrl += "?limit="+150;
            strResultsUrl += "&searchmore[angebot_old_id]="+params[0];
            // strasse and fb_like are requested explicitly because onPostExecute reads both keys.
            strResultsUrl += "&fields[]=strasse&fields[]=fb_like";

            Log.i(LogName, strResultsUrl + "");
            ApiDataParser downloader = new ApiDataParser(strResultsUrl, getBaseContext());
            // The raw response text is returned unchanged and parsed on the UI thread in
            // onPostExecute.
            String rawData = downloader.getData();

            Log.i(LogName,rawData+"");

            return rawData;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog appears before the
            // request starts.
            progressDialog = ProgressDialog.show(WebActivity.this, null,getString(R.string.progress_dialog_loading));
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void onPostExecute(String data) {
            // The dialog is closed before parsing, so it also disappears when parsing fails.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            //Nimm das 1.Angebot aus der API und öffne die Detailaktivität
            try {
                //json_data ist ein String. Hier wird das Objekt gewandelt
                JSONArray resultArray = new JSONArray(data);
                // Only the first element is used. An empty array or any missing key throws
                // JSONException, which is caught below, so no detail activity starts.
                JSONObject jsonObject = resultArray.getJSONObject(0);

                Intent intent = new Intent(WebActivity.this, AngebotDetailActivity.class);
                // The detail address is the result's url with a "?v=" and an "&app=" query
                // appended, both built from string resources.
                intent.putExtra("url", jsonObject.getString("url")+"?v="+getString(R.string.int_vID)+"&app=" +getString(R.string.internal_app_name));
                intent.putExtra("angebotId", jsonObject.getString("id"));
                intent.putExtra("angebotTitle", jsonObject.getString("title"));
                intent.putExtra("angebotLatitude", jsonObject.getString("latitude"));
                intent.putExtra("angebotLongitude", jsonObject.getString("longitude"));
                intent.putExtra("angebotOrt", jsonObject.getString("ort"));
                intent.putExtra("angebotAddress", jsonObject.getString("strasse"));
                intent.putExtra("angebotSharing", jsonObject.getString("fb_like"));
                intent.putExtra("jsonurl", jsonObject.getString("jsonurl"));
                startActivity(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
