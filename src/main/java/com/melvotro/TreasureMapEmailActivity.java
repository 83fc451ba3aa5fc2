/*
 * Lets the user review and edit card options stored through CardManager. onCreate reads the stored
 * JSON and wires the listeners, then firstCall pre-fills the two checkboxes and the email field
 * from it. Submit writes the three values back into the same JSON object, saves it with
 * CardManager's "set" call and moves on to DigiCardEditFinishActivity.
 */
package com.melvotro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

import com.melvotro.persistence.CardManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureMapEmailActivity extends BaseActivity {

	private static final String CARDDATA = "CARDDATA";
	private String cardData;
	/**
	 * Starts empty; firstCall replaces it with the parsed stored data, so a submit keeps any other
	 * keys that data held.
	 */
	private JSONObject jsonCarddata;

	private CheckBox plasticCard;
	private CheckBox emailOptin;
	private EditText email;

	private Button submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load the locally stored card data
		cardData = CardManager.getInstance().localData(this, "get",
				"");
		jsonCarddata = new JSONObject();

		setContentView(R.layout.activity_treasuremap_email);

		plasticCard = (CheckBox) findViewById(R.id.hardware);
		emailOptin = (CheckBox) findViewById(R.id.spam);
		email = (EditText) findViewById(R.id.mail);
		submit = (Button) findViewById(R.id.submit);

		// Any focus change, gained or lost, resets the hint color. Checking or unchecking either
		// box resets that box's text color, including when firstCall checks it in code.
		email.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				email.setHintTextColor(getResources().getColor(
						R.color.text_soft));
			}
		});

		plasticCard.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				plasticCard.setTextColor(Color.BLACK);
			}
		});

		emailOptin.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				emailOptin.setTextColor(Color.BLACK);
			}
		});

		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					jsonCarddata.put(getString(R.string.jkey_plasticcard),
							plasticCard.isChecked());
					jsonCarddata.put(getString(R.string.jkey_emailoptin),
							emailOptin.isChecked());
					jsonCarddata
							.put(getString(R.string.jkey_email), email.getText()
									.toString());
					CardManager.getInstance().localData(TreasureMapEmailActivity.this,
							"set", jsonCarddata.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Navigation happens even when writing the JSON failed.
				Intent intent = new Intent(TreasureMapEmailActivity.this,
						DigiCardEditFinishActivity.class);
				startActivity(intent);
			}

		});

		// Runs after the listeners are attached, so boxes checked here also get black text.
		firstCall();
	}

	private void firstCall() {

		// Each getter throws on a missing key or a wrong type, and the single catch stops the rest
		// of the prefill, e.g. a missing plastic card key leaves the email field empty.
		try {
			jsonCarddata = new JSONObject(cardData);
			if (jsonCarddata.getBoolean(getString(R.string.jkey_plasticcard))) {
				plasticCard.setChecked(true);
			}
			if (jsonCarddata.getBoolean(getString(R.string.jkey_emailoptin))) {
				emailOptin.setChecked(true);
			}
			if (!(jsonCarddata.getString(getString(R.string.jkey_email)) == null)) {
				email.setText(jsonCarddata.getString(getString(R.string.jkey_email)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
