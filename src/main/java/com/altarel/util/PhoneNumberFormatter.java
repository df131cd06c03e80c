package com.altarel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>PhoneNumberFormatter</code> implements the e164 standard formatting
 * for international phone number
 */
public class PhoneNumberFormatter {

    private final static String LOG_TAG = "RP-Application";
    /**
     * Guards only the verbose traces; the warnings in getBaseNumber are logged whatever this flag
     * says.
     */
    private static boolean logEnabled = true;

    /**
     * Keys are upper-case two-letter country codes, plus the "001" key; callers' codes are
     * upper-cased before lookup. A put with a key already present replaces the earlier value, so
     * each key holds exactly one calling code, while one calling code may serve many keys.
     */
    static private Map<String, Integer> countryCodes = new HashMap<String, Integer>(
            285);

    static {
        // North America Region (NANP)
        countryCodes.put("US", 1);
        // Several keys share one calling code here and below. Lookups only ever go from key to
        // code, never from code to key, so sharing does not matter to this class.
        countryCodes.put("AG", 1);
        countryCodes.put("AI", 1);
        countryCodes.put("AS", 1);
        countryCodes.put("BB", 1);
        countryCodes.put("BM", 1);
        countryCodes.put("BS", 1);
        countryCodes.put("CA", 1);
        countryCodes.put("DM", 1);
        countryCodes.put("DO", 1);
        countryCodes.put("GD", 1);
        countryCodes.put("GU", 1);
        countryCodes.put("JM", 1);
        countryCodes.put("KN", 1);
        countryCodes.put("KY", 1);
        countryCodes.put("LC", 1);
        countryCodes.put("MP", 1);
        countryCodes.put("MS", 1);
        countryCodes.put("PR", 1);
        countryCodes.put("SX", 1);
        countryCodes.put("TC", 1);
        countryCodes.put("TT", 1);
        countryCodes.put("VC", 1);
        countryCodes.put("VG", 1);
        countryCodes.put("VI", 1);
        countryCodes.put("RU", 7);
        countryCodes.put("KZ", 7);
        countryCodes.put("EG", 20);
        countryCodes.put("ZA", 27);
        countryCodes.put("GR", 30);
        countryCodes.put("NL", 31);
        countryCodes.put("BE", 32);
        countryCodes.put("FR", 33);
        countryCodes.put("ES", 34);
        countryCodes.put("HU", 36);
        countryCodes.put("IT", 39);
        countryCodes.put("VA", 39);
        countryCodes.put("RO", 40);
        countryCodes.put("CH", 41);
        countryCodes.put("AT", 43);
        countryCodes.put("GB", 44);
        countryCodes.put("GG", 44);
        countryCodes.put("IM", 44);
        countryCodes.put("JE", 44);
        countryCodes.put("DK", 45);
        countryCodes.put("SE", 46);
        countryCodes.put("NO", 47);
        countryCodes.put("SJ", 47);
        countryCodes.put("PL", 48);
        countryCodes.put("DE", 49);
        // Latin America Region and the Caribbean
        countryCodes.put("PE", 51);
        countryCodes.put("MX", 52);
        countryCodes.put("CU", 53);
        countryCodes.put("AR", 54);
        countryCodes.put("BR", 55);
        countryCodes.put("CL", 56);
        countryCodes.put("CO", 57);
        countryCodes.put("VE", 58);
        // Asia Pacific Region
        countryCodes.put("MY", 60);
        countryCodes.put("AU", 61);
        countryCodes.put("CC", 61);
        countryCodes.put("CX", 61);
        countryCodes.put("ID", 62);
        countryCodes.put("PH", 63);
        countryCodes.put("NZ", 64);
        countryCodes.put("SG", 65);
        countryCodes.put("TH", 66);
        countryCodes.put("JP", 81);
        countryCodes.put("KR", 82);
        countryCodes.put("VN", 84);
        countryCodes.put("CN", 86);
        countryCodes.put("TR", 90);
        countryCodes.put("IN", 91);
        countryCodes.put("PK", 92);
        countryCodes.put("AF", 93);
        countryCodes.put("LK", 94);
        countryCodes.put("MM", 95);
        countryCodes.put("IR", 98);
        // Africa Region
        countryCodes.put("SS", 211);
        countryCodes.put("MA", 212);
        countryCodes.put("EH", 212);
        countryCodes.put("DZ", 213);
        countryCodes.put("TN", 216);
        countryCodes.put("LY", 218);
        countryCodes.put("GM", 220);
        countryCodes.put("SN", 221);
        countryCodes.put("MR", 222);
        countryCodes.put("ML", 223);
        countryCodes.put("GN", 224);
        countryCodes.put("CI", 225);
        countryCodes.put("BF", 226);
        countryCodes.put("NE", 227);
        countryCodes.put("TG", 228);
        countryCodes.put("BJ", 229);
        countryCodes.put("MU", 230);
        countryCodes.put("LR", 231);
        countryCodes.put("SL", 232);
        countryCodes.put("GH", 233);
        countryCodes.put("NG", 234);
        countryCodes.put("TD", 235);
        countryCodes.put("CF", 236);
        countryCodes.put("CM", 237);
        countryCodes.put("CV", 238);
        countryCodes.put("ST", 239);
        countryCodes.put("GQ", 240);
        countryCodes.put("GA", 241);
        countryCodes.put("CG", 242);
        countryCodes.put("CD", 243);
        countryCodes.put("AO", 244);
        countryCodes.put("GW", 245);
        countryCodes.put("IO", 246);
        countryCodes.put("AC", 247);
        countryCodes.put("SC", 248);
        countryCodes.put("SD", 249);
        countryCodes.put("RW", 250);
        countryCodes.put("ET", 251);
        countryCodes.put("SO", 252);
        countryCodes.put("DJ", 253);
        countryCodes.put("KE", 254);
        countryCodes.put("TZ", 255);
        countryCodes.put("UG", 256);
        countryCodes.put("BI", 257);
        countryCodes.put("MZ", 258);
        countryCodes.put("ZM", 260);
        countryCodes.put("MG", 261);
        countryCodes.put("RE", 262);
        countryCodes.put("YT", 262);
        countryCodes.put("ZW", 263);
        countryCodes.put("NA", 264);
        countryCodes.put("MW", 265);
        countryCodes.put("LS", 266);
        countryCodes.put("BW", 267);
        countryCodes.put("SZ", 268);
        countryCodes.put("KM", 269);
        countryCodes.put("SH", 290);
        countryCodes.put("TA", 290);
        countryCodes.put("ER", 291);
        countryCodes.put("AW", 297);
        countryCodes.put("FO", 298);
        countryCodes.put("GL", 299);
        countryCodes.put("GI", 350);
        countryCodes.put("PT", 351);
        countryCodes.put("LU", 352);
        countryCodes.put("IE", 353);
        countryCodes.put("IS", 354);
        countryCodes.put("AL", 355);
        countryCodes.put("MT", 356);
        countryCodes.put("CY", 357);
        countryCodes.put("FI", 358);
        countryCodes.put("AX", 358);
        countryCodes.put("BG", 359);
        countryCodes.put("LT", 370);
        countryCodes.put("LV", 371);
        countryCodes.put("EE", 372);
        countryCodes.put("MD", 373);
        countryCodes.put("AM", 374);
        countryCodes.put("BY", 375);
        countryCodes.put("AD", 376);
        countryCodes.put("MC", 377);
        countryCodes.put("SM", 378);
        countryCodes.put("UA", 380);
        countryCodes.put("RS", 381);
        countryCodes.put("ME", 382);
        countryCodes.put("HR", 385);
        countryCodes.put("SI", 386);
        countryCodes.put("BA", 387);
        countryCodes.put("MK", 389);
        countryCodes.put("CZ", 420);
        countryCodes.put("SK", 421);
        countryCodes.put("LI", 423);
        // Latin America Region and the Caribbean
        countryCodes.put("FK", 500);
        countryCodes.put("BZ", 501);
        countryCodes.put("GT", 502);
        countryCodes.put("SV", 503);
        countryCodes.put("HN", 504);
        countryCodes.put("NI", 505);
        countryCodes.put("CR", 506);
        countryCodes.put("PA", 507);
        countryCodes.put("PM", 508);
        countryCodes.put("HT", 509);
        countryCodes.put("GP", 590);
        countryCodes.put("BL", 590);
        countryCodes.put("MF", 590);
        countryCodes.put("BO", 591);
        countryCodes.put("GY", 592);
        countryCodes.put("EC", 593);
        countryCodes.put("GF", 594);
        countryCodes.put("PY", 595);
        countryCodes.put("MQ", 596);
        countryCodes.put("SR", 597);
        countryCodes.put("UY", 598);
        countryCodes.put("CW", 599);
        countryCodes.put("BQ", 599);
        // Asia Pacific Region
        countryCodes.put("TL", 670);
        countryCodes.put("NF", 672);
        countryCodes.put("BN", 673);
        countryCodes.put("NR", 674);
        countryCodes.put("PG", 675);
        countryCodes.put("TO", 676);
        countryCodes.put("SB", 677);
        countryCodes.put("VU", 678);
        countryCodes.put("FJ", 679);
        countryCodes.put("PW", 680);
        countryCodes.put("WF", 681);
        countryCodes.put("CK", 682);
        countryCodes.put("NU", 683);
        countryCodes.put("WS", 685);
        countryCodes.put("KI", 686);
        countryCodes.put("NC", 687);
        countryCodes.put("TV", 688);
        countryCodes.put("PF", 689);
        countryCodes.put("TK", 690);
        countryCodes.put("FM", 691);
        countryCodes.put("MH", 692);
        countryCodes.put("001", 800); // International Freephone Service (ITU
                                      // standard)
        countryCodes.put("001", 808);
        countryCodes.put("KP", 850);
        countryCodes.put("HK", 852);
        countryCodes.put("MO", 853);
        countryCodes.put("KH", 855);
        countryCodes.put("LA", 856);
        countryCodes.put("001", 870);
        countryCodes.put("001", 878);
        countryCodes.put("BD", 880);
        countryCodes.put("001", 881);
        countryCodes.put("001", 882);
        countryCodes.put("001", 883);
        countryCodes.put("TW", 886);
        countryCodes.put("001", 888);
        countryCodes.put("MV", 960);
        countryCodes.put("LB", 961);
        countryCodes.put("JO", 962);
        countryCodes.put("SY", 963);
        countryCodes.put("IQ", 964);
        countryCodes.put("KW", 965);
        countryCodes.put("SA", 966);
        countryCodes.put("YE", 967);
        countryCodes.put("OM", 968);
        countryCodes.put("PS", 970);
        countryCodes.put("AE", 971);
        countryCodes.put("IL", 972);
        countryCodes.put("BH", 973);
        countryCodes.put("QA", 974);
        countryCodes.put("BT", 975);
        countryCodes.put("MN", 976);
        countryCodes.put("NP", 977);
        countryCodes.put("001", 979);
        countryCodes.put("TJ", 992);
        countryCodes.put("TM", 993);
        countryCodes.put("AZ", 994);
        countryCodes.put("GE", 995);
        countryCodes.put("KG", 996);
        countryCodes.put("UZ", 998);
    }

    /**
     * Converts a user local phone number into a e164 international phone
     * number based on the country code.
     * 
     * @param countryCode
     *            a two char local country code
     * @param phoneNumber
     *            the phone number to be converted to its international format
     * @return the phone number in its international format, or the same passed
     *         on input if no international country code found.
     */
    public static String toInternational(String countryCode, String phoneNumber) {

        // phoneNumber must not be null. Surrounding whitespace is dropped in every result, even
        // when no prefix is added, and a null country code returns this trimmed number as it is.
        String trimPhoneNumber = phoneNumber.trim();
        // If the number is already international, just use that.
        if (!trimPhoneNumber.startsWith("+") && countryCode != null) {

            // Upper-casing makes the lookup case-insensitive, so "gb" and "GB" both give 44.
            Integer countryCodeInt = countryCodes.get(countryCode
                    .toUpperCase());

            // Drops one leading zero before the calling code goes in front, e.g. "GB" with
            // "02071234567" gives "+442071234567". Only the first zero goes. It goes even when the
            // country is not found, so an unknown country returns the number without its leading
            // zero. The number must be non-empty here, since a blank input reaches charAt(0) and
            // throws StringIndexOutOfBoundsException.
            if (trimPhoneNumber.charAt(0) == '0') {
                trimPhoneNumber = trimPhoneNumber.substring(1);
            }

            // If we found the country code, we use it. The format is
            // +<country code><area code><local number> where area code can be
            // empty for some countries.
            trimPhoneNumber = countryCodeInt != null ? String.format(
                    "+%d%s", countryCodeInt, trimPhoneNumber)
                    : trimPhoneNumber;
        }

        return trimPhoneNumber;
    }

    /**
     * Returns true if the phone number is in international format, otherwise
     * false is returned. An international phone number start with a '+' sign.
     * 
     * @param phoneNumber
     *            the phone number to be checked
     * @return true if the phone number is in international format, otherwise
     *         false.
     */
    public static boolean isInternational(String phoneNumber) {

        // Throws on null; spaces before the '+' are ignored.
        return phoneNumber.trim().startsWith("+");
    }

    /**
     * Prepends the area or city code from the userPhoneNumber to the local
     * phoneNumber.
     * 
     * Example: the international phone number of the user is +19199999999 and
     * the phoneNumber is the local number "7777777", then this function will
     * return 9197777777, using 919 from userPhoneNumber as the area code. (The
     * country code is not appended, just the area code.)
     * 
     * @param userPhoneNumber
     *            the international format of the user's phone number, for the
     *            same user that phoneNumber points to.
     * @param countryCode
     *            a two char local country code
     * @param phoneNumber
     *            the local format of the phone number
     * @return the phone number with the area code prepended, or the phone
     *         number unchanged if no area code could be taken.
     * 
     */
    public static String appendAreaCode(String userPhoneNumber,
            String countryCode, String phoneNumber) {
        // Null when the user's number is international but the country is null, does not prefix
        // it, or leaves nothing after it. The length then counts as 0 and no prefix is added. A
        // user number without '+' is used whole, trimmed.
        String userLocalNumber = getBaseNumber(countryCode, userPhoneNumber);
        int userLocalNumberLength = userLocalNumber != null ? userLocalNumber
                .length() : 0;
        // phoneNumber is not trimmed, so its spaces count toward its length and shorten the prefix
        // taken below.
        int phoneNumberLength = phoneNumber.length();

        if (logEnabled) {
            TagLogger.verbose(LOG_TAG, "appendAreaCode: userBasePhoneNumber= "
                    + userLocalNumber + " for " + userPhoneNumber
                    + " and country" + countryCode);
        }

        // A prefix is taken only when the user's base number is strictly longer than phoneNumber;
        // an equal or longer number comes back unchanged. The second test keeps a one-character
        // base from ever being used.
        if ((userLocalNumberLength > phoneNumberLength)
                && (userLocalNumberLength > 1)) {
            if (logEnabled) {
                TagLogger.verbose(LOG_TAG, "userBasePhoneNumberLength "
                        + userLocalNumberLength);
            }
            // The prefix length is the length difference, taken from the start of the user's base
            // number. In the example above, 10 - 7 = 3 gives "919". The prefix is purely
            // positional, so it is only an area code when both numbers follow the same length
            // scheme.
            int numCharsAreaCode = userLocalNumberLength - phoneNumberLength;
            StringBuilder areaCodeStringBuilder = new StringBuilder();
            for (int i = 0; i < numCharsAreaCode; i++) {
                areaCodeStringBuilder.append(userLocalNumber.charAt(i));
            }
            phoneNumber = (areaCodeStringBuilder.append(phoneNumber))
                    .toString();
        }
        return phoneNumber;
    }

    /**
     * Extracts the phone number without the country code. This is usually
     * areaCode+phoneNumber. A number not starting with "+" is returned
     * trimmed but otherwise unchanged.
     * 
     * @param phoneNumber
     *            the international format of the number for which we want the
     *            base number.
     * @return the phone number base, or null if the country code is missing,
     *         does not prefix the number, or no base number was found.
     */
    private static String getBaseNumber(String countryCode, String phoneNumber) {
        // phoneNumber must not be null. A number without '+' is returned in this trimmed form.
        phoneNumber = phoneNumber.trim();
        if (isInternational(phoneNumber)) {
            // Without a country there is no prefix to check, so an international number yields
            // null.
            if (countryCode == null) {
                phoneNumber = null;
            } else {
                Integer countryCodeInt = countryCodes.get(countryCode
                        .toUpperCase());

                if (logEnabled) {
                    TagLogger.verbose(LOG_TAG,
                            "getBaseAndAreaCodeNumber: phoneNumber= "
                                    + phoneNumber + " countryCode "
                                    + countryCodeInt);
                }
                // For a country not in the table, the trimmed number is returned as is, with its
                // '+'.
                if (countryCodeInt != null) {
                    // For example, 44 gives "+44". The '+' is part of the string matched against
                    // the number.
                    String countryCodeString = String.format("+%d",
                            countryCodeInt);
                    StringBuilder sb = new StringBuilder();
                    if (countryCodeString != null) {
                        // Characters within the prefix length must equal it, and everything after
                        // is copied. For example, "+442071234567" against "+44" yields
                        // "2071234567".
                        for (int i = 0; i < phoneNumber.length(); i++) {
                            if (i < countryCodeString.length()) {
                                if (phoneNumber.charAt(i) != countryCodeString
                                        .charAt(i)) {
                                    TagLogger
                                            .warn(LOG_TAG,
                                                    "getBaseAndAreaCodeNumber: countryCodeString= "
                                                            + countryCodeString
                                                            + " is not contained in "
                                                            + phoneNumber);
                                    // A mismatch can only occur before copying starts, so sb is
                                    // still empty and the result becomes null.
                                    break;
                                }

                            } else {
                                sb.append(phoneNumber.charAt(i));
                            }
                        }
                        // An empty base covers a mismatch, a number equal to the prefix such as
                        // "+44", and one shorter than it such as "+4".
                        if (sb.length() > 0) {
                            phoneNumber = sb.toString();
                        } else {
                            TagLogger
                                    .warn(LOG_TAG,
                                            "getBaseAndAreaCodeNumber: phoneNumber base is null");
                            phoneNumber = null;
                        }
                    }
                }
            }
        }
        return phoneNumber;
    }
}
