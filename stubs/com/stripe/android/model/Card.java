/*
 * Stand-in for com.stripe.android.model.Card (the Stripe Android SDK; not served for this build).
 * A small replacement written from the app's calls (ActionPopUp.chargeCard: the constructor and
 * the three checks); not the original.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear < 100 ? 2000 + expYear : expYear;
        this.cvc = cvc == null ? "" : cvc.trim();
    }

    /** The month is 1-12 and not before the current month. */
    public boolean validateExpiryDate() {
        if (expMonth < 1 || expMonth > 12)
            return false;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return expYear > year || (expYear == year && expMonth >= now.get(Calendar.MONTH) + 1);
    }

    /** 12 to 19 digits passing the Luhn check. */
    public boolean validateNumber() {
        if (!number.matches("[0-9]{12,19}"))
            return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** 3 or 4 digits. */
    public boolean validateCVC() {
        return cvc.matches("[0-9]{3,4}");
    }
}
