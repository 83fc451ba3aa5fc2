/*
 * Shows one coupon page in a WebView, but only after a connectivity check passes. If the device is
 * offline, a dialog offers a retry or closing the activity. Every link the page tries to follow is
 * intercepted. "tel:" links open the dialer. "cardapp:" commands either open this activity again
 * with a do= parameter or show a confirmation dialog built from JSON carried in the URL. http
 * links that carry an offer id start an API lookup that opens AngebotDetailActivity. Any other web
 * link opens in ExternWebActivity.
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponWebActivity extends BaseActivity {

	// properties
	private WebView webView;
	/**
	 * Shown in mainMethod and dismissed in onPageFinished.
	 */
	private ProgressDialog progressBar;
	private String LogName = "WebActivity";
    /**
     * Base page URL from the "url" extra; it is also reused to build the showCoupon and
     * activateCoupon URLs.
     */
    private String strUri;
    private Context mContext;
    /**
     * Set to true once the user confirms activation in the prompt dialog.
     */
    private Boolean blnIsActivated = false;

    
	   @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_webview_menu);
	        mContext = getApplicationContext();
	        
	        // The WebView is only set up when the device is online; otherwise the alert lets the
	        // user retry.
	        checkNetwork(); 
	       
	    }
	   @Override
	    public void onResume() {
	        super.onResume();
	        // the web view is only set up once the device is online
	        if (webView != null) {
	            // Reloading on resume refreshes the page after returning from an opened showCoupon
	            // or activateCoupon instance.
	            webView.reload();
	        }
	    }
	    public void checkNetwork() {
	        boolean isOnline = isOnline();
	        if (isOnline != true) {
	            Log.i(LogName, "nicht online");
	            alertNetwork();
	        } else {
	        	Log.i(LogName, "online");
	        	mainMethod();
	            
	        	
	        	
	        }
	    }
	    public void mainMethod(){	    	
			// get passed parameters
	    	strUri =  getIntent().getExtras().getString("url");
			Log.i(LogName, "URL: "+strUri);
			
					 
			// bind view to fields
			webView = (WebView) this.findViewById(R.id.webView);
			webView.setBackgroundColor(Color.TRANSPARENT);
			WebSettings webSettings = webView.getSettings();
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);		
			
			// JavaScript is enabled because the page signals its actions by navigating to
			// "cardapp:" URLs, which are caught below.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(false);
			
			// show progress dialog
			progressBar = ProgressDialog.show(this, null,  getString(R.string.progress_dialog_loading));
			progressBar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			webView.setWebViewClient(new WebViewClient() {
				
				@Override
			     public boolean shouldOverrideUrlLoading(WebView view, String url) {
			      // all links are handled here, none is loaded in this web view
			      if (url.startsWith("tel:")) {
			    	   Intent intent = new Intent(Intent.ACTION_DIAL,    Uri.parse(url));
			    	   startActivity(intent);
			    	  } else if (url.startsWith("cardapp:")) {
			    		  Log.i(LogName, ""+url);
				    		String newString = null;
				    		try {
								// Percent-decoding turns escaped JSON in the URL back into plain
								// text. UTF-8 is always supported, so the default-charset fallback
								// does not normally run.
								newString = URLDecoder.decode(url,"utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								newString = URLDecoder.decode(url);
							}
				    		
				    		
				    		
			    		  // When the page came from CouponListActivity, strUri already carries
			    		  // "?token=…", so the appended "&do=…" extends that query.
			    		  if(newString.equalsIgnoreCase("cardapp:showCoupon")){
				  				
			    			  	Intent couponIntent = new Intent(CouponWebActivity.this, CouponWebActivity.class);
			    			  	couponIntent.putExtra("url", strUri+"&do=showCoupon");
			    			  					    			  	
								startActivity(couponIntent);	
					    				    			 
			    	  	    	} else {
					    		  	    		
					    		//Show alert
					    		newString = newString.replace("cardapp:promptCouponActivation###", "");	    	
					    		Log.i(LogName, newString  );
					    		Log.i(LogName, "Vorteil einlösen");
				    			try {
				    				JSONObject jsonAlertInfos = new JSONObject( newString);
				    				Log.i(LogName, jsonAlertInfos.getString("alertTitle")  );
				    				
				    				AlertDialog.Builder alert = new AlertDialog.Builder(CouponWebActivity.this);
				    				alert.setMessage(jsonAlertInfos.getString("alertMessage")).setTitle(jsonAlertInfos.getString("alertTitle"));
				    				
				    				
				    				//Button Abbrechen		    				
				    				alert.setPositiveButton(jsonAlertInfos.getString("cancelButton"), new DialogInterface.OnClickListener() {															
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();																
												}
									
										});
				    				
				    				//Button Einlösen
		
				    				alert.setNegativeButton(jsonAlertInfos.getString("okButton"), new DialogInterface.OnClickListener() {									
										// The negative slot carries the ok label and opens a new
										// instance of this activity with "&do=activateCoupon"
										// appended.
										public void onClick(DialogInterface dialog, int id) {
											Intent couponIntent = new Intent(CouponWebActivity.this, CouponWebActivity.class);
							    			couponIntent.putExtra("url", strUri+"&do=activateCoupon");
							    			startActivity(couponIntent);
							    			blnIsActivated = true;
												}
									
										});	    			    				
		
				    			    alert.show();
				    			
				    			} catch (JSONException e) {
									e.printStackTrace();
								}		
	
			    		  
			    	  	}
			    	  } else if(url.startsWith("http:") || url.startsWith("https:")) {
			    		  				    		  	   		    	  
			    		  // The pattern requires a literal "http:" prefix, so https links never
			    		  // match and fall through to ExternWebActivity.
			    		  boolean contr = url.matches("(http:\\/\\/www..portal.example)(.*)(AngebotId=\\d*)(.*)");
			    		  if(contr){
			    			  // Every "AngebotId=" occurrence in the URL starts its own lookup
			    			  // task.
			    			  Pattern pattern = Pattern.compile("(AngebotId=)(\\d*)");
					    		Matcher matcher = pattern.matcher(url);
					    		while (matcher.find()) {
					    			if(matcher.group(2) != null) {		    	
					    				Log.i(LogName, ""+matcher.group(2));
					    				getAngebotDataTask angebotDataTask = new getAngebotDataTask();
					    				angebotDataTask.execute(matcher.group(2));  				
					    			}
					    		} 
			    		  } else {

				    	  	Intent newsIntent = new Intent(CouponWebActivity.this, ExternWebActivity.class);
				    	  		newsIntent.putExtra("url", url);
							startActivity(newsIntent);					    		  
			    		  }				    		  

			    	  }	
				      return(true);
			    }
				
				@Override
				public void onPageFinished(WebView webView, String url) {
					// hide progress dialog
					if( progressBar.isShowing() ) {
						progressBar.dismiss();
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.e(LogName, "Error: " + description);
				    
				} 
			});
			
			// load page
			webView.loadUrl(strUri);
			
	    
	    }
	    public boolean isOnline() {
	        ConnectivityManager connMgr = (ConnectivityManager)
	        getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        // A network that is still connecting also counts as online.
	        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	    }
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (event.getAction() == KeyEvent.ACTION_DOWN){
	            switch (keyCode){
	                // Back always closes the activity instead of stepping back through WebView
	                // history.
	                case KeyEvent.KEYCODE_BACK:
	                    this.finish();
	                    return true;
	            }
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	    public void alertNetwork() {
	        // The dialog cannot be cancelled, so the user must either retry, which may show the
	        // dialog again, or leave the activity.
	        new AlertDialog.Builder(this)
	            .setTitle(getString(R.string.dialog_title_connection))
	            .setMessage(getString(R.string.dialog_content_connection))
	            .setCancelable(false)
	            .setPositiveButton(getString(R.string.dialog_button_positive),
	            new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	                    checkNetwork();
	                }
	            })
	            .setNegativeButton(getString(R.string.dialog_button_negative),
	            new DialogInterface.OnClickListener() {
	                public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	                    finish();
	                }
	            })
	            .show();
	    }
	    /**
	     * Looks up one offer by the old offer id and opens its detail screen.
	     */
	    private class getAngebotDataTask extends AsyncTask<String, Void, String> {
	    	// one dialog per task, so each lookup closes its own
	    	private ProgressDialog progressDialog;
	    	@Override
			protected String doInBackground(String... strings) {
	    		
				String strResultsUrlRaw = getString(R.string.api_results_url);
				
				// The limit is substituted into the URL template by String.format and also sent as
				// a query parameter. For example, with id 42 the suffix becomes
				// "?limit=150&searchmore[angebot_old_id]=42&fields[]=strasse&fields[]=fb_like".
				int iLimit = 150;
				String strResultsUrl = String.format(strResultsUrlRaw, iLimit);
				strResultsUrl += "?limit="+iLimit;
				strResultsUrl += "&searchmore[angebot_old_id]="+strings[0];
				strResultsUrl += "&fields[]=strasse&fields[]=fb_like";
		        
				Log.i(LogName, ""+strResultsUrl);
				
				ApiDataParser parser = new ApiDataParser( strResultsUrl, getBaseContext());

				String strJson =  parser.getData();
				
				Log.i(LogName, ""+strJson);
				
				return strJson;
			}
			@Override
			protected void onPreExecute() {
				// Each task keeps its own dialog, so when several lookups run at once each one
				// dismisses only its own.
				progressDialog = ProgressDialog.show(  CouponWebActivity.this,
						null,
						getString(R.string.progress_dialog_loading));
						progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		
			@Override
			protected void onPostExecute(String strJson) {
				
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}	
	    			Intent angebotDetailIntent = null;
	    			try {
	    				//angebote
	    				JSONArray jsonResults = new JSONArray(strJson);
	    				
	    				// Only the first result is used. An empty array or any missing key throws
	    				// a JSONException, which is caught, so nothing is opened.
	    				JSONObject jsonEntry = jsonResults.getJSONObject(0);
	    				angebotDetailIntent = new Intent(CouponWebActivity.this, AngebotDetailActivity.class);
	    					    				
	    				// The detail URL gets its own "?v=…&app=…" query built from string
	    				// resources.
	    				angebotDetailIntent.putExtra("url", jsonEntry.getString("url")+"?v="+getString(R.string.int_vID)+"&app="+getString(R.string.internal_app_name));
	    				angebotDetailIntent.putExtra("angebotId", jsonEntry.getString("id"));
	    				angebotDetailIntent.putExtra("angebotTitle", jsonEntry.getString("title") );
	    				angebotDetailIntent.putExtra("angebotLatitude", jsonEntry.getString("latitude") );
	    				angebotDetailIntent.putExtra("angebotLongitude", jsonEntry.getString("longitude") );
	    				angebotDetailIntent.putExtra("angebotOrt", jsonEntry.getString("ort") );
	    				angebotDetailIntent.putExtra("angebotAddress", jsonEntry.getString("strasse") );
	    				angebotDetailIntent.putExtra("angebotSharing", jsonEntry.getString("fb_like") );
	    				angebotDetailIntent.putExtra("jsonurl", jsonEntry.getString("jsonurl"));	    				
		    			
	    				startActivity(angebotDetailIntent);
		    			
	    			} catch (JSONException e) {
	    				
	    				e.printStackTrace();
	    			}	    			
		
			}

	    }
}
