/*
 * Shows a web page for a new digital card and personalizes it with the stored card number, holder
 * name and children count once the page has loaded. onCreate parses the card JSON from CardManager
 * into fields, sets up the WebView and loads the page; the WebViewClient then injects a
 * personalize JavaScript call whose arguments pass through escapeJs. The back key either returns
 * to MainActivity or behaves normally, depending on the forceBack intent extra.
 */
package com.melvotro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvotro.persistence.CardManager;

import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class DigiCardWebActivity extends BaseActivity{

	/**
	 * Read from the forceBack intent extra; when true, Back returns to MainActivity instead of the
	 * default handling.
	 */
	private boolean forceBack;

	private JSONObject jsonCarddata;
	private String customerNumber;
	private String cardFirstName;
	private String cardLastName;
	private String cardChildren;

	private WebView mWebView;
	    
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_webview_digicard);
	  String strUri = getString(R.string.cardNewCard);

	  CardManager storage = CardManager.getInstance();
	  String data = storage.getCardData();

	  strUri += "?v=2";

	  forceBack = getIntent().getBooleanExtra("forceBack", false);

	  // If the data fails to parse or a key is missing, the remaining fields stay null and reach
	  // the page as the text "null".
	  try {
	   jsonCarddata = new JSONObject(data);

	   customerNumber = jsonCarddata.getString(getString(R.string.jkey_cardNumber));
	   cardFirstName = jsonCarddata.getString(getString(R.string.jkey_cardFirstName));
	   cardLastName = jsonCarddata.getString(getString(R.string.jkey_cardLastName));
	   cardChildren = jsonCarddata.getString(getString(R.string.jkey_cardChildren));
	  } catch (Exception e) {
	   e.printStackTrace();
	  }

	  mWebView = (WebView) findViewById(R.id.webView);
	  
	  WebSettings webSettings = mWebView.getSettings();
	  webSettings.setSavePassword(false);
	  webSettings.setSaveFormData(false);
	  webSettings.setJavaScriptEnabled(true);
	  webSettings.setSupportZoom(false);
	  mWebView.getSettings().setUseWideViewPort(true);
	  mWebView.getSettings().setJavaScriptEnabled(true);

	  // Exposes an object named interfaces to page scripts; both of its methods have empty bodies.
	  mWebView.addJavascriptInterface(new Object() {
	   @SuppressWarnings("unused")
	   public void someFunction(String message) {
	   }

	   @SuppressWarnings("unused")
	   public void showError(String errorMsg) {

	   }
	  }, "interfaces");

	  mWebView.loadUrl(strUri);

	  mWebView.setWebViewClient(new WebViewClient() {
		
		  @Override
	      public void onPageFinished(WebView view, String url) {
			  // Runs after each finished page load and yields e.g. personalize('123','Ann
			  // Lee','2'), with first and last name joined by a space into one argument.
			  String jsFunc = "javascript:personalize(";
			  
			  jsFunc += '\''+escapeJs(customerNumber)+'\'';
			  jsFunc += ",";
			  jsFunc += '\''+escapeJs(cardFirstName)+" "+escapeJs(cardLastName)+'\'';
			  jsFunc += ",";
			  jsFunc += '\''+escapeJs(cardChildren)+'\'';
			  jsFunc +=");";
			  
			  mWebView.loadUrl(jsFunc);
		  }
	 });
	 }

	 // escapes a value for use inside a single-quoted JavaScript string
	 private static String escapeJs(String value) {
	  // Backslashes are doubled before quotes are escaped; in the other order the backslash added
	  // for each quote would be doubled too, so O'Brien would not come out as O\'Brien.
	  return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	 }

	 @Override
	// override the backbutton in 2 different ways

	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	  boolean result;
	  // A repeat count of 0 reacts only to the first press, not to auto-repeats of a held key.
	  if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	   if (forceBack) {
	    Intent intent = new Intent(this, MainActivity.class);
	    // CLEAR_TOP drops activities above an existing MainActivity, and returning true consumes
	    // the event so the default Back handling is skipped.
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    result = true;
	   } else {
	    result = super.onKeyDown(keyCode, event);
	   }
	  } else {
	   result = super.onKeyDown(keyCode, event);
	  }
	  return result;
	 }
}
