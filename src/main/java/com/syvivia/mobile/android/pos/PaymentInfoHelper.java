/*
 * Static helpers that classify cards and handle cardholder text for PaymentInfo.
 * getCardPaymentBrand picks a path by payment method. For card-based methods it runs the account
 * number through an ordered list of brand regexes, after turning masking stars into zeros, and
 * getCardPaymentBrandString turns that brand into a display name. The track helpers pull the PAN
 * and the name out of masked track 1 and track 2 strings. The name helpers split a cardholder name
 * written either as "LAST/FIRST MIDDLE" or as "FIRST MIDDLE LAST". Only the constant patterns are
 * shared, so the methods can be called in any order.
 */
package com.syvivia.mobile.android.pos;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentInfoHelper {
    /**
     * Display names are looked up by CardPaymentBrand ordinal in getCardPaymentBrandString, so the
     * position of each entry is what ties it to a brand.
     */
    private static String[] PAYMENT_BRAND = { "Other", "Visa", "MasterCard", "Amex", "Discover",
            "QWICKCODE", "QWICKT" };
    private static String CARD_VISA = "^4\\d{15}$";
    private static String CARD_MASTERCARD = "^5[1-5]\\d{14}$";
    /**
     * Fifteen digits in 4-6-5 groups. The captured separator (space, dash or nothing) must repeat
     * between the second and third group, so "3700 000000 00000" matches but "3700 000000-00000"
     * does not.
     */
    private static String CARD_AMEX = "^3[47]\\d\\d([\\ \\-]?)\\d{6}\\1\\d{5}$";
    private static String CARD_DISCOVER = "^6(?:011\\d\\d|5\\d{4}|4[4-9]\\d{3}|22(?:1(?:2[6-9]|[3-9]\\d)|[2-8]\\d\\d|9(?:[01]\\d|2[0-5])))\\d{10}$";
    /**
     * This pattern has no anchors, so with find() a run like "1234-5678" anywhere in the input
     * matches.
     */
    private static String CARD_QWICK_CODE = "\\d{4}-\\d{4}";
    /**
     * Matches input that starts with four zeros or starts with 6364; each anchor applies only to
     * its own alternative.
     */
    private static String CARD_QWICK_T = "^0[0]{3}|^6364";

    /**
     * An AID matches when it contains any of the listed digit runs anywhere, because of the
     * leading and trailing wildcards.
     */
    private static String AID_VISA = "^.*((31010)|(32010)|(33010)).*$";
    private static String AID_MASTERCARD = "^.*((41010)|(43060)).*$";
    private static String AID_DISCOVER = "^.*1523010.*$";
    private static String AID_AMEX = "^.*2501.*$";

    /**
     * Stars in a masked PAN become zeros so the digit-only patterns still match:
     * "4111********1111" is tested as "4111000000001111" and matches the Visa pattern. find() is
     * used, so patterns without anchors match any substring. input must be non-null.
     */
    private static boolean isCardPaymentBrandPANPattern(String patternStr, String input) {
        boolean result = false;
        String new_input = input;
        if (new_input.contains("*")) {
            new_input = new_input.replace("*", "0");
        }
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(new_input);
        if (matcher.find()) {
            result = true;
        }
        return result;
    }

    /**
     * Uses the same star-to-zero replacement and find() search as the PAN variant, applied to an
     * AID string.
     */
    private static boolean isCardPaymentBrandAIDPattern(String patternStr, String input) {
        boolean result = false;
        String new_input = input;
        if (new_input.contains("*")) {
            new_input = new_input.replace("*", "0");
        }
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(new_input);
        if (matcher.find()) {
            result = true;
        }
        return result;
    }

    /**
     * Brands are tested in a fixed order and the first match wins, with UNKNOWN when none fits. A
     * 16-digit PAN starting 6011 fails the Visa and MasterCard patterns and is reported as
     * DISCOVER. A value starting 6364 without a four-dash-four group fails every earlier pattern
     * and falls through to QWICK_T.
     */
    private static CardPaymentBrand getCardPaymentBrandFromPAN(String PAN) {
        CardPaymentBrand result = CardPaymentBrand.UNKNOWN;
        if (isCardPaymentBrandPANPattern(CARD_VISA, PAN)) { // Visa = 16 Card
            // Digits//
            result = CardPaymentBrand.VISA;
        } else if (isCardPaymentBrandPANPattern(CARD_MASTERCARD, PAN)) { // Mastercard =16
            // Card Digits//
            result = CardPaymentBrand.MASTERCARD;
        } else if (isCardPaymentBrandPANPattern(CARD_AMEX, PAN)) { // AMEX = 15 Card
            // Digits//
            result = CardPaymentBrand.AMEX;
        } else if (isCardPaymentBrandPANPattern(CARD_DISCOVER, PAN)) {
            result = CardPaymentBrand.DISCOVER;
        } else if (isCardPaymentBrandPANPattern(CARD_QWICK_CODE, PAN)) {
            result = CardPaymentBrand.QWICK_CODE;
        } else if (isCardPaymentBrandPANPattern(CARD_QWICK_T, PAN)) {
            result = CardPaymentBrand.QWICK_T;
        }
        return result;
    }

    /**
     * Uses the same first-match order, but over only four brands, so the QWICK brands are never
     * returned from an AID. An AID containing none of the listed runs gives UNKNOWN.
     */
    public static CardPaymentBrand getCardPaymentBrandFromAID(String AID) {
        CardPaymentBrand result = CardPaymentBrand.UNKNOWN;
        if (isCardPaymentBrandAIDPattern(AID_VISA, AID)) {
            result = CardPaymentBrand.VISA;
        } else if (isCardPaymentBrandAIDPattern(AID_MASTERCARD, AID)) {
            result = CardPaymentBrand.MASTERCARD;
        } else if (isCardPaymentBrandAIDPattern(AID_AMEX, AID)) {
            result = CardPaymentBrand.AMEX;
        } else if (isCardPaymentBrandAIDPattern(AID_DISCOVER, AID)) {
            result = CardPaymentBrand.DISCOVER;
        }
        return result;
    }

    /**
     * Returns upper-case text only for the four card brands; any other brand, including UNKNOWN,
     * gives an empty string.
     */
    public static String getAIDCardBrandString(CardPaymentBrand cardPaymentBrand) {
        String result = "";
        switch (cardPaymentBrand) {
        case VISA:
            result = "VISA";
            break;
        case MASTERCARD:
            result = "MASTERCARD";
            break;
        case AMEX:
            result = "AMEX";
            break;
        case DISCOVER:
            result = "DISCOVER";
            break;
        default:
            result = "";
        }
        return result;
    }

    /**
     * Gives a short user-facing label for each method, e.g. CHIP becomes "Dip" and CONTACTLESS
     * becomes "Tap". getPaymentMethod accepts these labels back.
     */
    public static String getPaymentMethodString(PaymentMethod paymentMethod) {
        String result = "";
        switch (paymentMethod) {
        case MSR:
            result = "Swipe";
            break;
        case CHIP:
            result = "Dip";
            break;
        case CONTACTLESS:
            result = "Tap";
            break;
        case MANUAL:
            result = "Manual";
            break;
        case CASH:
            result = "Cash";
            break;
        case BARCODE:
            result = "Barcode";
            break;
        case QWICK_CODES:
            result = "QwickCodes";
            break;
        case INVOICE:
            result = "Invoice";
            break;
        default:
            result = "";
        }
        return result;
    }

    /**
     * Works as the case-insensitive inverse of getPaymentMethodString and also accepts "MSR",
     * "Chip" and "Contactless"; e.g. "tap" gives CONTACTLESS. Unrecognised text falls back to MSR
     * rather than failing, and a null argument throws.
     */
    public static PaymentMethod getPaymentMethod(String paymentMethod) {
        PaymentMethod result = PaymentMethod.MSR;
        if (paymentMethod.equalsIgnoreCase("MSR") || paymentMethod.equalsIgnoreCase("Swipe")) {
            result = PaymentMethod.MSR;
        } else if (paymentMethod.equalsIgnoreCase("Chip") || paymentMethod.equalsIgnoreCase("Dip")) {
            result = PaymentMethod.CHIP;
        } else if (paymentMethod.equalsIgnoreCase("Contactless")
                || paymentMethod.equalsIgnoreCase("Tap")) {
            result = PaymentMethod.CONTACTLESS;
        } else if (paymentMethod.equalsIgnoreCase("Manual")) {
            result = PaymentMethod.MANUAL;
        } else if (paymentMethod.equalsIgnoreCase("Cash")) {
            result = PaymentMethod.CASH;
        } else if (paymentMethod.equalsIgnoreCase("Barcode")) {
            result = PaymentMethod.BARCODE;
        } else if (paymentMethod.equalsIgnoreCase("QwickCodes")) {
            result = PaymentMethod.QWICK_CODES;
        } else if (paymentMethod.equalsIgnoreCase("Invoice")) {
            result = PaymentMethod.INVOICE;
        }
        return result;
    }

    /**
     * Get the CardPaymentBrand for the PaymentInfo object
     */
    public static CardPaymentBrand getCardPaymentBrand(PaymentInfo paymentInfo) {
        // Swipe, dip, tap, manual and barcode are classified from the account number. QWICK_CODES
        // is fixed to QWICK_CODE without looking at the number, and CASH, INVOICE or any other
        // method yields UNKNOWN.
        CardPaymentBrand result = CardPaymentBrand.UNKNOWN;
        switch (paymentInfo.PaymentMethod) {
        case MSR:
            result = getCardPaymentBrandFromPAN(paymentInfo.AccountNumber);
            break;
        case CHIP:
            result = getCardPaymentBrandFromPAN(paymentInfo.AccountNumber);
            break;
        case CONTACTLESS:
            result = getCardPaymentBrandFromPAN(paymentInfo.AccountNumber);
            break;
        case MANUAL:
            result = getCardPaymentBrandFromPAN(paymentInfo.AccountNumber);
            break;
        case BARCODE:
            result = getCardPaymentBrandFromPAN(paymentInfo.AccountNumber);
            break;
        case QWICK_CODES:
            result = CardPaymentBrand.QWICK_CODE;
            break;
        default:
            result = CardPaymentBrand.UNKNOWN;
        }
        return result;
    }

    public static String getCardPaymentBrandString(PaymentInfo paymentInfo) {
        // Starts from the UNKNOWN entry. If the brand's ordinal falls outside PAYMENT_BRAND, the
        // exception is swallowed and this default is returned.
        String result = PAYMENT_BRAND[CardPaymentBrand.UNKNOWN.ordinal()];
        CardPaymentBrand cardPaymentBrand = getCardPaymentBrand(paymentInfo);
        try {
            result = PAYMENT_BRAND[cardPaymentBrand.ordinal()];
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Takes the text from two characters past the first '%' up to the first '^', which skips the
     * start sentinel and the format code; "%B4111********1111^DOE/JOHN^" gives "4111********1111".
     * Missing markers, a '^' too early for the substring, or null input all leave the empty
     * string.
     */
    public static String getPANFromMaskedTrack1(String maskedTrack1) {
        String result = "";
        try {
            if (maskedTrack1.length() > 0) {
                int indexFirst = maskedTrack1.indexOf("%");
                int indexSecond = maskedTrack1.indexOf("^");
                if ((indexFirst != -1) && (indexSecond != -1)) {
                    result = maskedTrack1.substring(indexFirst + 2, indexSecond);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Takes the text between the first ';' and the first '='; ";4111********1111=..." gives
     * "4111********1111". Missing markers, '=' before ';', or null input leave "".
     */
    public static String getPANFromMaskedTrack2(String maskedTrack2) {
        String result = "";
        try {
            if (maskedTrack2.length() > 0) {
                int indexFirst = maskedTrack2.indexOf(";");
                int indexSecond = maskedTrack2.indexOf("=");
                if ((indexFirst != -1) && (indexSecond != -1)) {
                    result = maskedTrack2.substring(indexFirst + 1, indexSecond);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Prefers the track 2 PAN; track 1 is parsed only when track 2 yields nothing or only
     * whitespace.
     */
    public static String getMaskedPAN(String maskedTrack1, String maskedTrack2) {
        String result = "";
        String track2 = getPANFromMaskedTrack2(maskedTrack2);
        if (track2.trim().length() == 0) {
            result = getPANFromMaskedTrack1(maskedTrack1);
        } else {
            result = track2;
        }
        return result;
    }

    /**
     * Takes the text between the first and second '^' without trimming; "%B...^DOE/JOHN ^..."
     * gives "DOE/JOHN ". Fewer than two '^' or null input give "".
     */
    public static String getNameFromMaskedTrack1(String maskedTrack1) {
        String result = "";
        try {
            if (maskedTrack1.length() > 0) {
                int indexFirst = maskedTrack1.indexOf("^");
                int indexSecond = -1;
                if (indexFirst != -1) {
                    indexSecond = maskedTrack1.indexOf("^", indexFirst + 1);
                }
                if ((indexFirst != -1) && (indexSecond != -1)) {
                    result = maskedTrack1.substring(indexFirst + 1, indexSecond);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * After trimming, reorders "LAST/FIRST" into "FIRST LAST": "DOE/JOHN A" gives "JOHN A DOE" and
     * "DOE/" gives "DOE". A name without '/' is returned trimmed but otherwise unchanged, and null
     * or blank input gives "".
     */
    public static String formatNameAsFirstLast(String name) {
        String result = "";
        String new_name = name;
        if (name == null)
            return "";

        new_name = new_name.trim();
        if (new_name.isEmpty()) {
            /* return empty string on zero length string */
            return result;
        } else {
            int indexFirst = new_name.indexOf('/');
            if (indexFirst == -1) {
                result = new_name;
            } else {
                if ((indexFirst + 1) >= new_name.length()) {
                    result = new_name.substring(0, indexFirst);
                } else {
                    result = new_name.substring((indexFirst + 1), new_name.length())
                            + " "
                            + new_name.substring(0, indexFirst);
                }
            }
        }
        return result;
    }

    /**
     * Get Last Name from a cardholder name
     */
    public static String getLastName(String name) {
        String result = "";
        String new_name = name;
        if (name == null)
            return "";

        new_name = new_name.trim();
        if (new_name.isEmpty()) {
            /* return empty string on zero length string */
            return result;
        } else {
            // With a slash, the last name is everything before it ("DOE/JOHN" gives "DOE", "/JOHN"
            // gives ""). Without one it is the word after the last space ("JOHN A DOE" gives
            // "DOE"), and a single word gives "" because no space is found.
            int indexFirst = new_name.indexOf('/');
            if (indexFirst == -1) {
                // Check Format Firstname Lastname
                indexFirst = new_name.lastIndexOf(' ');
                if (indexFirst != -1) {
                    indexFirst++;
                    if (indexFirst < new_name.length()) {
                        result = new_name.substring(indexFirst, new_name.length());
                    }
                }
            } else {
                result = new_name.substring(0, indexFirst);
            }
        }
        return result;
    }

    /**
     * Get First Name from a cardholder name
     */
    public static String getFirstName(String name) {
        String result = "";
        String new_name = name;
        if (name == null)
            return "";

        new_name = new_name.trim();
        if (new_name.isEmpty()) {
            /* return empty string on zero length string */
            return result;
        } else {
            // With a slash, the result is the first word after it ("DOE/JOHN A" gives "JOHN",
            // "DOE/" gives ""). Without one it is the first word ("JOHN A DOE" gives "JOHN"), or
            // the whole name if it has no space.
            int indexFirst = new_name.indexOf('/');
            if (indexFirst == -1) {
                indexFirst = new_name.indexOf(' ');
                if (indexFirst != -1) {
                    result = new_name.substring(0, indexFirst);
                } else {
                    result = new_name;
                }
            } else {
                indexFirst = indexFirst + 1;
                if (indexFirst < new_name.length()) {
                    result = new_name.substring(indexFirst, new_name.length());
                    indexFirst = result.indexOf(' ');
                    if (indexFirst != -1) {
                        result = result.substring(0, indexFirst);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get First and Middle Name from a cardholder name
     */
    public static String getFirstMiddleName(String name) {
        String result = "";
        String new_name = name;
        if (name == null)
            return "";

        new_name = new_name.trim();
        if (new_name.isEmpty()) {
            /* return empty string on zero length string */
            return result;
        } else {
            // With a slash, the result is everything after it ("DOE/JOHN A" gives "JOHN A").
            // Without one it is everything before the last space ("JOHN A DOE" gives "JOHN A").
            // Unlike getLastName, a single word such as "JOHN" is returned whole here.
            int indexFirst = new_name.indexOf('/');
            if (indexFirst == -1) {
                // check for last space character
                indexFirst = new_name.lastIndexOf(' ');
                if (indexFirst != -1) {
                    result = new_name.substring(0, indexFirst);
                } else {
                    // Just return First Name
                    result = new_name;
                }
            } else {
                indexFirst = indexFirst + 1;
                if (indexFirst < new_name.length()) {
                    result = new_name.substring(indexFirst, new_name.length());
                }
            }
        }
        return result;
    }

    /**
     * Get Middle Name from a cardholder name
     */
    public static String getMiddleName(String name) {
        String result = "";
        String new_name = name;
        if (name == null)
            return "";

        new_name = new_name.trim();
        if (new_name.isEmpty()) {
            /* return empty string on zero length string */
            return result;
        } else {
            // Without a slash, the middle name lies between the first and last space, so "JOHN A B
            // DOE" gives "A B". "JOHN DOE" gives "" because both searches find the same space.
            // With a slash, it is everything after the first space that follows the slash:
            // "DOE/JOHN A B" gives "A B".
            int indexFirst = new_name.indexOf('/');
            if (indexFirst == -1) {
                indexFirst = new_name.indexOf(' ');
                if (indexFirst != -1) {
                    int indexSecond = new_name.lastIndexOf(' ');
                    if (indexSecond != -1) {
                        if (indexFirst != indexSecond) {
                            indexFirst++;
                            if (indexFirst < indexSecond) {
                                result = new_name.substring(indexFirst, indexSecond);
                            }
                        }
                    }
                }
            } else {
                indexFirst = indexFirst + 1;
                if (indexFirst < new_name.length()) {
                    String TempString = new_name.substring(indexFirst, new_name.length());
                    indexFirst = TempString.indexOf(' ');
                    if (indexFirst != -1) {
                        indexFirst++;
                        if (indexFirst < TempString.length()) {
                            result = TempString.substring(indexFirst, TempString.length());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Return cardholder name as last name / first name, followed by the middle
     * name if there is one
     */
    public static String getCardHolderName(String firstName, String middleName, String lastName) {
        String result = "";

        // middleName must be non-null. ("JOHN", "A", "DOE") gives "DOE/JOHN A". Only outer
        // whitespace is trimmed, so an empty last name still leaves a leading "/", as in "/JOHN".
        if (!middleName.isEmpty()) {
            result = lastName + "/" + firstName + " " + middleName;
        } else {
            result = lastName + "/" + firstName;
        }

        return result.trim();
    }

    /**
     * Returns the last count characters, or the whole string when it is not longer than count:
     * ("1234567890", 4) gives "7890", ("12", 4) gives "12", and null gives "". A count of zero
     * gives "" because the start index reaches the length.
     */
    public static String getTrailingString(String left, int count) {
        String result = "";
        int startIndex = 0;
        if (left != null) {
            int leftLen = left.length();
            if (leftLen > count) {
                startIndex = left.length() - count;
            }
            if (startIndex < left.length()) {
                result = left.substring(startIndex);
            }
        }
        return result;
    }

    public static String formatAsCardHolderName(String firstName, String middleName, String lastName) {
        String result = "";
        return result;
    }
}
