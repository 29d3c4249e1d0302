/*
 * Converts a phone number as a user typed it into an E.164-style string: a "+" followed by digits,
 * built from a static table that maps two-letter country codes to calling codes. toE164 first
 * strips everything except digits and a leading plus. A number that already starts with a plus is
 * returned at that point. Otherwise the device's country, found once by getCountryIso and then
 * cached, selects the calling code to put in front. Codes written like "+1-684" carry an area part
 * after the dash, which is added only when the digits don't already start with it; countries that
 * list several such codes need the digits to begin with one of them, and any case that can't be
 * resolved yields null.
 */
package tv.tok.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhoneNumbers {

    /**
     * Keyed by upper-case two-letter country code; each value holds one or more calling codes,
     * either plain like "+44" or split by a dash into a country prefix and an area part like
     * "+1-684". Several keys can share a code, e.g. AU, CX and CC all map to "+61".
     */
    private static final Map<String, String[]> callingCodes = new HashMap<>();
    /**
     * Cached upper-case country used for numbers typed without a plus; set on the first
     * getCountryIso call and kept for the life of the process, so a later change of SIM or locale
     * is not picked up.
     */
    private static String countryIso;

    /**
     * Countries whose national numbers keep their leading zero after the country code.
     */
    private static final List<String> ZERO_KEPT = Arrays.asList("+39", "+378", "+379", "+225");

    static {
        // Each call replaces any earlier entry for the same key, so a country with several codes
        // must list them all in one call, as DO and PR do.
        putCallingCodes("AF", "+93");
        putCallingCodes("AL", "+355");
        putCallingCodes("DZ", "+213");
        putCallingCodes("AS", "+1-684");
        putCallingCodes("AD", "+376");
        putCallingCodes("AO", "+244");
        putCallingCodes("AI", "+1-264");
        putCallingCodes("AQ", "+672");
        putCallingCodes("AG", "+1-268");
        putCallingCodes("AR", "+54");
        putCallingCodes("AM", "+374");
        putCallingCodes("AW", "+297");
        putCallingCodes("AU", "+61");
        putCallingCodes("AT", "+43");
        putCallingCodes("AZ", "+994");
        putCallingCodes("BS", "+1-242");
        putCallingCodes("BH", "+973");
        putCallingCodes("BD", "+880");
        putCallingCodes("BB", "+1-246");
        putCallingCodes("BY", "+375");
        putCallingCodes("BE", "+32");
        putCallingCodes("BZ", "+501");
        putCallingCodes("BJ", "+229");
        putCallingCodes("BM", "+1-441");
        putCallingCodes("BT", "+975");
        putCallingCodes("BO", "+591");
        putCallingCodes("BA", "+387");
        putCallingCodes("BW", "+267");
        putCallingCodes("BR", "+55");
        putCallingCodes("IO", "+246");
        putCallingCodes("VG", "+1-284");
        putCallingCodes("BN", "+673");
        putCallingCodes("BG", "+359");
        putCallingCodes("BF", "+226");
        putCallingCodes("BI", "+257");
        putCallingCodes("KH", "+855");
        putCallingCodes("CM", "+237");
        putCallingCodes("CA", "+1");
        putCallingCodes("CV", "+238");
        putCallingCodes("KY", "+1-345");
        putCallingCodes("CF", "+236");
        putCallingCodes("TD", "+235");
        putCallingCodes("CL", "+56");
        putCallingCodes("CN", "+86");
        putCallingCodes("CX", "+61");
        putCallingCodes("CC", "+61");
        putCallingCodes("CO", "+57");
        putCallingCodes("KM", "+269");
        putCallingCodes("CK", "+682");
        putCallingCodes("CR", "+506");
        putCallingCodes("HR", "+385");
        putCallingCodes("CU", "+53");
        putCallingCodes("CW", "+599");
        putCallingCodes("CY", "+357");
        putCallingCodes("CZ", "+420");
        putCallingCodes("CD", "+243");
        putCallingCodes("DK", "+45");
        putCallingCodes("DJ", "+253");
        putCallingCodes("DM", "+1-767");
        // Three dashed codes send DO numbers down the multi-code path of toE164, which accepts a
        // number only if its digits begin with 809, 829 or 849.
        putCallingCodes("DO", "+1-809", "+1-829", "+1-849");
        putCallingCodes("TL", "+670");
        putCallingCodes("EC", "+593");
        putCallingCodes("EG", "+20");
        putCallingCodes("SV", "+503");
        putCallingCodes("GQ", "+240");
        putCallingCodes("ER", "+291");
        putCallingCodes("EE", "+372");
        putCallingCodes("ET", "+251");
        putCallingCodes("FK", "+500");
        putCallingCodes("FO", "+298");
        putCallingCodes("FJ", "+679");
        putCallingCodes("FI", "+358");
        putCallingCodes("FR", "+33");
        putCallingCodes("PF", "+689");
        putCallingCodes("GA", "+241");
        putCallingCodes("GM", "+220");
        putCallingCodes("GE", "+995");
        putCallingCodes("DE", "+49");
        putCallingCodes("GH", "+233");
        putCallingCodes("GI", "+350");
        putCallingCodes("GR", "+30");
        putCallingCodes("GL", "+299");
        putCallingCodes("GD", "+1-473");
        putCallingCodes("GU", "+1-671");
        putCallingCodes("GT", "+502");
        // Dashed form: toE164 splits it at the dash into the prefix "+44" and the area part
        // "1481".
        putCallingCodes("GG", "+44-1481");
        putCallingCodes("GN", "+224");
        putCallingCodes("GW", "+245");
        putCallingCodes("GY", "+592");
        putCallingCodes("HT", "+509");
        putCallingCodes("HN", "+504");
        putCallingCodes("HK", "+852");
        putCallingCodes("HU", "+36");
        putCallingCodes("IS", "+354");
        putCallingCodes("IN", "+91");
        putCallingCodes("ID", "+62");
        putCallingCodes("IR", "+98");
        putCallingCodes("IQ", "+964");
        putCallingCodes("IE", "+353");
        putCallingCodes("IM", "+44-1624");
        putCallingCodes("IL", "+972");
        putCallingCodes("IT", "+39");
        putCallingCodes("CI", "+225");
        putCallingCodes("JM", "+1-876");
        putCallingCodes("JP", "+81");
        putCallingCodes("JE", "+44-1534");
        putCallingCodes("JO", "+962");
        putCallingCodes("KZ", "+7");
        putCallingCodes("KE", "+254");
        putCallingCodes("KI", "+686");
        putCallingCodes("XK", "+383");
        putCallingCodes("KW", "+965");
        putCallingCodes("KG", "+996");
        putCallingCodes("LA", "+856");
        putCallingCodes("LV", "+371");
        putCallingCodes("LB", "+961");
        putCallingCodes("LS", "+266");
        putCallingCodes("LR", "+231");
        putCallingCodes("LY", "+218");
        putCallingCodes("LI", "+423");
        putCallingCodes("LT", "+370");
        putCallingCodes("LU", "+352");
        putCallingCodes("MO", "+853");
        putCallingCodes("MK", "+389");
        putCallingCodes("MG", "+261");
        putCallingCodes("MW", "+265");
        putCallingCodes("MY", "+60");
        putCallingCodes("MV", "+960");
        putCallingCodes("ML", "+223");
        putCallingCodes("MT", "+356");
        putCallingCodes("MH", "+692");
        putCallingCodes("MR", "+222");
        putCallingCodes("MU", "+230");
        putCallingCodes("YT", "+262");
        putCallingCodes("MX", "+52");
        putCallingCodes("FM", "+691");
        putCallingCodes("MD", "+373");
        putCallingCodes("MC", "+377");
        putCallingCodes("MN", "+976");
        putCallingCodes("ME", "+382");
        putCallingCodes("MS", "+1-664");
        putCallingCodes("MA", "+212");
        putCallingCodes("MZ", "+258");
        putCallingCodes("MM", "+95");
        putCallingCodes("NA", "+264");
        putCallingCodes("NR", "+674");
        putCallingCodes("NP", "+977");
        putCallingCodes("NL", "+31");
        putCallingCodes("AN", "+599");
        putCallingCodes("NC", "+687");
        putCallingCodes("NZ", "+64");
        putCallingCodes("NI", "+505");
        putCallingCodes("NE", "+227");
        putCallingCodes("NG", "+234");
        putCallingCodes("NU", "+683");
        putCallingCodes("KP", "+850");
        putCallingCodes("MP", "+1-670");
        putCallingCodes("NO", "+47");
        putCallingCodes("OM", "+968");
        putCallingCodes("PK", "+92");
        putCallingCodes("PW", "+680");
        putCallingCodes("PS", "+970");
        putCallingCodes("PA", "+507");
        putCallingCodes("PG", "+675");
        putCallingCodes("PY", "+595");
        putCallingCodes("PE", "+51");
        putCallingCodes("PH", "+63");
        putCallingCodes("PN", "+64");
        putCallingCodes("PL", "+48");
        putCallingCodes("PT", "+351");
        putCallingCodes("PR", "+1-787", "+1-939");
        putCallingCodes("QA", "+974");
        putCallingCodes("CG", "+242");
        putCallingCodes("RE", "+262");
        putCallingCodes("RO", "+40");
        putCallingCodes("RU", "+7");
        putCallingCodes("RW", "+250");
        putCallingCodes("BL", "+590");
        putCallingCodes("SH", "+290");
        putCallingCodes("KN", "+1-869");
        putCallingCodes("LC", "+1-758");
        putCallingCodes("MF", "+590");
        putCallingCodes("PM", "+508");
        putCallingCodes("VC", "+1-784");
        putCallingCodes("WS", "+685");
        putCallingCodes("SM", "+378");
        putCallingCodes("ST", "+239");
        putCallingCodes("SA", "+966");
        putCallingCodes("SN", "+221");
        putCallingCodes("RS", "+381");
        putCallingCodes("SC", "+248");
        putCallingCodes("SL", "+232");
        putCallingCodes("SG", "+65");
        putCallingCodes("SX", "+1-721");
        putCallingCodes("SK", "+421");
        putCallingCodes("SI", "+386");
        putCallingCodes("SB", "+677");
        putCallingCodes("SO", "+252");
        putCallingCodes("ZA", "+27");
        putCallingCodes("KR", "+82");
        putCallingCodes("SS", "+211");
        putCallingCodes("ES", "+34");
        putCallingCodes("LK", "+94");
        putCallingCodes("SD", "+249");
        putCallingCodes("SR", "+597");
        putCallingCodes("SJ", "+47");
        putCallingCodes("SZ", "+268");
        putCallingCodes("SE", "+46");
        putCallingCodes("CH", "+41");
        putCallingCodes("SY", "+963");
        putCallingCodes("TW", "+886");
        putCallingCodes("TJ", "+992");
        putCallingCodes("TZ", "+255");
        putCallingCodes("TH", "+66");
        putCallingCodes("TG", "+228");
        putCallingCodes("TK", "+690");
        putCallingCodes("TO", "+676");
        putCallingCodes("TT", "+1-868");
        putCallingCodes("TN", "+216");
        putCallingCodes("TR", "+90");
        putCallingCodes("TM", "+993");
        putCallingCodes("TC", "+1-649");
        putCallingCodes("TV", "+688");
        putCallingCodes("VI", "+1-340");
        putCallingCodes("UG", "+256");
        putCallingCodes("UA", "+380");
        putCallingCodes("AE", "+971");
        putCallingCodes("GB", "+44");
        putCallingCodes("US", "+1");
        putCallingCodes("UY", "+598");
        putCallingCodes("UZ", "+998");
        putCallingCodes("VU", "+678");
        putCallingCodes("VA", "+379");
        putCallingCodes("VE", "+58");
        putCallingCodes("VN", "+84");
        putCallingCodes("WF", "+681");
        putCallingCodes("EH", "+212");
        putCallingCodes("YE", "+967");
        putCallingCodes("ZM", "+260");
        putCallingCodes("ZW", "+263");
    }

    /**
     * Returns null for input with no digits, for a country missing from the table, and for
     * multi-code countries when no area part matches. Example: "+39 06-1234" becomes "+39061234"
     * without using the table, and "(684) 123-4567" with country AS becomes "+16841234567".
     */
    public static String toE164(Context context, @NonNull String number) {
        StringBuilder res = new StringBuilder();
        final char[] values = number.toCharArray();
        final String digits = "0123456789";
        for (int i = 0; i < values.length; i++) {
            char c = values[i];
            // && binds tighter than ||, so a plus is kept only when it is the very first
            // character; a plus anywhere else, and every space, dash, bracket or letter, is
            // dropped.
            if (i == 0 && values[0] == '+' || digits.indexOf(c) != -1) {
                res.append(c);
            }
        }

        // Nothing usable was typed, e.g. "" or "abc".
        if (res.length() == 0) {
            return null;
        }

        // Already international: the digits after the plus are taken as country code plus number,
        // and the table is not consulted.
        if (res.charAt(0) == '+') {
            return res.toString();
        }

        // The lookup depends on the device's country, not on the number; an empty locale country
        // finds no entry and leads to null.
        String[] codes = callingCodes.get(getCountryIso(context));
        if (codes == null || codes.length == 0) {
            return null;
        }

        // Most countries have exactly one code and come here.
        if (codes.length == 1) {
            String code = codes[0];
            // A dash marks a code with an area part, such as "+1-684"; without one the code is a
            // plain country code.
            int i = code.indexOf('-');
            // Plain country code: a national trunk zero is dropped, so "020 7946 0000" under "+44"
            // becomes "+442079460000", except where the zero belongs to the number: "061234" under
            // "+39" becomes "+39061234".
            if (i == -1) {
                if (res.charAt(0) == '0' && !ZERO_KEPT.contains(code)) {
                    res.deleteCharAt(0);
                }
                return code + res.toString();
            }
            // For "+1-684" the prefix is "+1" and the suffix is "684".
            String prefix = code.substring(0, i);
            String suffix = code.substring(i + 1);
            // Digits that already start with the area part get only the prefix, so "6841234567"
            // gives "+16841234567"; "1234567" gets prefix and suffix and also gives
            // "+16841234567". No trunk zero is removed on this path.
            if (res.indexOf(suffix) == 0) {
                return prefix + res.toString();
            }

            return prefix + suffix + res.toString();
        }

        // Countries with several codes, such as PR with "+1-787" and "+1-939", use the first code
        // whose area part starts the digits, so "9391234567" gives "+19391234567". Unlike the
        // single-code path, no area part is ever prepended here, since nothing tells which one
        // applies.
        for (String code : codes) {
            int i = code.indexOf('-');
            // Plain codes are skipped on this path; every multi-code entry in the table uses the
            // dashed form.
            if (i == -1) {
                continue;
            }

            String prefix = code.substring(0, i);
            String suffix = code.substring(i + 1);
            if (res.indexOf(suffix) == 0) {
                return prefix + res.toString();
            }
        }
        // Reached by a local number without a known area part, e.g. "5551234" under PR.
        return null;
    }

    /**
     * Reads the SIM's country first and falls back to the default locale's country, upper-casing
     * either one to match the table keys. The context is used only on the first call, and only
     * through its application context.
     */
    private static String getCountryIso(Context context) {
        // Null means the country has not been looked up yet; once set, even to an empty locale
        // country, it is never read again.
        if (countryIso == null) {
            TelephonyManager tm = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String countryIso = tm.getSimCountryIso();
            if (!StringUtils.isEmpty(countryIso)) {
                PhoneNumbers.countryIso = countryIso.toUpperCase();
            } else {
                PhoneNumbers.countryIso = Locale.getDefault().getCountry().toUpperCase();
            }
        }
        return countryIso;
    }

    /**
     * Stores the varargs array itself as the map value, one array per country.
     */
    private static void putCallingCodes(String iso, String... codes) {
        callingCodes.put(iso, codes);
    }
}
