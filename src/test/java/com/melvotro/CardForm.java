package com.melvotro;

import android.app.Activity;
import android.widget.EditText;

/** Fills the personal data form of card registration step 2 and its treasure-map variant. */
final class CardForm {

    private CardForm() {
    }

    static void fill(Activity activity, String first, String last, String street, String no, String zip, String city) {
        int[] ids = {R.id.firstnameStep2, R.id.lastnameStep2, R.id.streetStep2, R.id.streetNoStep2, R.id.zipcodeStep2, R.id.cityStep2};
        String[] values = {first, last, street, no, zip, city};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
    }
}
