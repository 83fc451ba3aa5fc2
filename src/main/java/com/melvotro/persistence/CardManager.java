/*
 * Keeps the card's JSON text in memory and mirrors it to a private file named CARDDATA in the
 * app's files directory. getInstance creates the shared instance on first use and fills the cache
 * from that file. localData reads or writes the file and refreshes the cache. doesCardExist parses
 * the cache to look for the card number and both names.
 */
package com.melvotro.persistence;

import android.content.Context;

import com.melvotro.CardApp;
import com.melvotro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles loading and saving data with the card file into local
 * folder
 * 
 */
public class CardManager {

	private static final String CARDDATA = "CARDDATA";

	public static CardManager singleton;

	private String cardData = null;

	/**
	 * The first call reads the file through localData; if no file exists yet, cardData becomes an
	 * empty string.
	 */
	public static CardManager getInstance() {
		if (singleton == null) {
			singleton = new CardManager();
			singleton.setCardData(singleton.localData(CardApp.getInstance(),
					"get", ""));
		}
		return singleton;
	}

	/*
	 * Set card data and load local data from file
	 */
	public synchronized String localData(Context context, String command,
			String data) {
		String jsonString = "";
		File localdatafile = new File(context.getFilesDir(), CARDDATA);

		try {
			if (command.equals("get") && localdatafile.exists()) {
				jsonString = readLocaldataFile(localdatafile);
			}

			if (command.equals("set")) {
				writeLocaldataFile(localdatafile, data);
				jsonString = readLocaldataFile(localdatafile);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		cardData = jsonString;
		return jsonString;
	}

	/**
	 * Read Data of given local filename.
	 * 
	 * @param filename
	 * @return the file content
	 */
	private static String readLocaldataFile(File filename) throws IOException {
		RandomAccessFile f = new RandomAccessFile(filename, "r");
		// The whole file goes into one array sized by its length and is decoded with the platform
		// default charset, the same charset getBytes uses when writing.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	/**
	 * Write Data of given local filename.
	 * 
	 * @param filename
	 * @param data
	 */
	private static void writeLocaldataFile(File filename, String data)
			throws IOException {
		// FileOutputStream truncates the file, so each write replaces the previous contents.
		FileOutputStream fos = new FileOutputStream(filename);
		fos.write(data.getBytes());
		fos.close();
	}

	public Boolean doesCardExist() {
		Boolean cardExists = false;
		try {
			// getString throws JSONException for a missing key, which is caught below, so the
			// result is true only when all three keys exist; an empty cache fails parsing and
			// gives false.
			JSONObject jsonCarddata = new JSONObject(getCardData());
			if (jsonCarddata.getString(CardApp.getInstance().getString(
					R.string.jkey_cardNumber)) != null
					&& jsonCarddata.getString(CardApp.getInstance().getString(
							R.string.jkey_cardFirstName)) != null
					&& jsonCarddata.getString(CardApp.getInstance().getString(
							R.string.jkey_cardLastName)) != null) {
				cardExists = true;
			}
		} catch (JSONException e) {

		}

		return cardExists;
	}

	public String getCardData() {
		return cardData;
	}

	public void setCardData(String cardData) {
		this.cardData = cardData;
	}

}
