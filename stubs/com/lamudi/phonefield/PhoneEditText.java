/*
 * Stand-in for com.lamudi.phonefield.PhoneEditText, a library no registry serves.
 * A small replacement written from the app's calls: BizBaseActivity takes child 0 as the country
 * Spinner (its items are Country) and child 1 as the number EditText, sets LinearLayout params
 * on both, and calls setDefaultCountry with the network's ISO code. It is not the original library.
 */
package com.lamudi.phonefield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Locale;

public class PhoneEditText extends LinearLayout {

    private final Spinner spinner;
    private final EditText editText;

    public PhoneEditText(Context context) {
        this(context, null);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        spinner = new Spinner(context);
        ArrayAdapter<Country> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, Country.ALL);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        setDefaultCountry(Locale.getDefault().getCountry());
    }

    /** Selects the country with this ISO 3166 code (any case); an unknown code changes nothing. */
    public void setDefaultCountry(String iso) {
        Country country = Country.byIso(iso);
        if (country != null)
            spinner.setSelection(indexOf(country));
    }

    /** The typed number in E.164 form ("+" dial code, national digits), or null if it is not valid. */
    public String getPhoneNumber() {
        String[] parsed = parse();
        return parsed == null ? null : "+" + parsed[0] + parsed[1];
    }

    public boolean isValid() {
        return parse() != null;
    }

    /**
     * Splits the typed text into dial code and national digits. A leading "+" (or "00") names the
     * country by its dial code and moves the spinner to it; otherwise the spinner's country is
     * used and a leading trunk "0" is dropped.
     */
    private String[] parse() {
        String text = editText.getText().toString().trim();
        boolean international = text.startsWith("+") || text.startsWith("00");
        String digits = text.replaceAll("[^0-9]", "");
        Country country;
        if (international) {
            if (text.startsWith("00"))
                digits = digits.substring(2);
            country = Country.byNumberPrefix(digits);
            if (country == null)
                return null;
            spinner.setSelection(indexOf(country));
            digits = digits.substring(String.valueOf(country.getDialCode()).length());
        } else {
            country = (Country) spinner.getSelectedItem();
            if (digits.startsWith("0"))
                digits = digits.substring(1);
        }
        if (!country.isValidNationalNumber(digits))
            return null;
        return new String[]{String.valueOf(country.getDialCode()), digits};
    }

    private static int indexOf(Country country) {
        for (int i = 0; i < Country.ALL.length; i++) {
            if (Country.ALL[i] == country)
                return i;
        }
        return 0;
    }
}
