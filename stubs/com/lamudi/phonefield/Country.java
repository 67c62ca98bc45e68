/*
 * Stand-in for com.lamudi.phonefield.Country, a library no registry serves.
 * A small replacement written from the app's calls (BizBaseActivity reads the dial code of the
 * country picked in PhoneEditText's spinner); it is not the original library.
 */
package com.lamudi.phonefield;

public class Country {

    /** The countries the phone field offers: ISO code, name, dial code, national number length. */
    static final Country[] ALL = {
            new Country("us", "United States", 1, 10, 10),
            new Country("gb", "United Kingdom", 44, 9, 10),
            new Country("il", "Israel", 972, 8, 9),
            new Country("de", "Germany", 49, 6, 11),
            new Country("fr", "France", 33, 9, 9),
            new Country("in", "India", 91, 10, 10),
            new Country("au", "Australia", 61, 9, 9)
    };

    private final String iso;
    private final String name;
    private final int dialCode;
    private final int minLength;
    private final int maxLength;

    Country(String iso, String name, int dialCode, int minLength, int maxLength) {
        this.iso = iso;
        this.name = name;
        this.dialCode = dialCode;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    /** The international dial code, e.g. 972 for Israel. */
    public int getDialCode() {
        return dialCode;
    }

    String getIso() {
        return iso;
    }

    String getName() {
        return name;
    }

    boolean isValidNationalNumber(String digits) {
        return digits.length() >= minLength && digits.length() <= maxLength;
    }

    static Country byIso(String iso) {
        if (iso == null)
            return null;
        for (Country c : ALL) {
            if (c.iso.equalsIgnoreCase(iso.trim()))
                return c;
        }
        return null;
    }

    /** The country whose dial code starts the given digits, trying the longest code first. */
    static Country byNumberPrefix(String digits) {
        Country found = null;
        for (Country c : ALL) {
            String code = String.valueOf(c.dialCode);
            if (digits.startsWith(code) && (found == null || code.length() > String.valueOf(found.dialCode).length()))
                found = c;
        }
        return found;
    }

    /** What the spinner shows, e.g. "IL +972". */
    @Override
    public String toString() {
        return iso.toUpperCase() + " +" + dialCode;
    }
}
