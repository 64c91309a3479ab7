/*
 * Enumerates the USSD dial-code patterns for each carrier and each retail or wholesale type. Every
 * constant stores a display label, a prefix and suffix matched by substring, an API name and an
 * alternate prefix. Static helpers filter the constants by type and carrier or resolve one by
 * name, and UssdCodes uses them to classify stored and raw codes. isHasCode and isHasMobile read
 * letters in the pattern to report which placeholders a code carries.
 */
package app.retail;

import java.util.ArrayList;
import java.util.List;

public enum UssdProfile {

    /**
     * Arguments are carrier, type, display label, prefix, suffix, API name and alternate prefix.
     * Every wholesale suffix contains 'c' and no retail one does.
     */
    MTN_RETAIL_BILL(Carrier.MTN, ProfileType.RETAIL, "MTN فاتورة مفرق", "*154*", "*p*m#", "mtn_retail_bill","none"),
    MTN_RETAIL_CASH(Carrier.MTN, ProfileType.RETAIL, "MTN كاش مفرق", "*151*1*", "*p*m#", "mtn_retail_cash","*151*"),
    MTN_RETAIL_UNIT(Carrier.MTN, ProfileType.RETAIL, "MTN وحدات مفرق", "*150*", "*p*m#", "mtn_retail_unit","none"),
    MTN_WHOLESALE_BILL(Carrier.MTN, ProfileType.WHOLESALE, "MTN فاتورة جملة", "*154*", "*c*p*m#", "mtn_wholesale_bill","none"),
    MTN_WHOLESALE_CASH(Carrier.MTN, ProfileType.WHOLESALE, "MTN كاش جملة", "*151*2*", "*c*p*m#", "mtn_wholesale_cash","*151*"),
    MTN_WHOLESALE_UNIT(Carrier.MTN, ProfileType.WHOLESALE, "MTN وحدات جملة", "*150*", "*c*p*m#", "mtn_wholesale_unit","none"),

    SYRIATEL_RETAIL_BILL(Carrier.SYRIATEL, ProfileType.RETAIL, "سيرياتل فاتورة مفرق", "*150*1*", "*5*m*p*p#", "syriatel_retail_bill","none"),
    SYRIATEL_RETAIL_CASH(Carrier.SYRIATEL, ProfileType.RETAIL, "سيرياتل كاش مفرق", "*150*10*", "*1*m*p*p#", "syriatel_retail_cash","none"),
    SYRIATEL_RETAIL_UNIT(Carrier.SYRIATEL, ProfileType.RETAIL, "سيرياتل وحدات مفرق", "*150*1*", "*1*m*p*p#", "syriatel_retail_unit","none"),
    SYRIATEL_WHOLESALE_CASH(Carrier.SYRIATEL, ProfileType.WHOLESALE, "سيرياتل كاش جملة", "*150*13*", "*c*c*3*m#", "syriatel_wholesale_cash","none"),
    SYRIATEL_WHOLESALE_UNIT(Carrier.SYRIATEL, ProfileType.WHOLESALE, "سيرياتل وحدات جملة", "*150*3*", "*c*c*1*m#", "syriatel_wholesale_unit","none");

    private final Carrier company;
    private final ProfileType type;
    private final String displayValue;
    private final String ussdCodePrefix;
    private final String ussdCodeSuffix;
    private final String apiName;
    /**
     * Holds "none" for most constants and "*151*" for both MTN cash constants;
     * UssdCodes.findCodeForProfile accepts it in place of the main prefix.
     */
    private final String ussdCodePrefixOld;

    UssdProfile(Carrier company, ProfileType type, String displayValue, String ussdCodePrefix, String ussdCodeSuffix, String apiName,String prefixOld) {
        this.company = company;
        this.type = type;
        this.displayValue = displayValue;
        this.ussdCodePrefix = ussdCodePrefix;
        this.ussdCodeSuffix = ussdCodeSuffix;
        this.apiName = apiName;
        this.ussdCodePrefixOld = prefixOld;
    }

    // Sum of the character codes of the given text.
    public static int accs(String acc) {
        // Empty text gives 0; "ab" gives 97 + 98 = 195. Each char adds a value from 0 to 65535.
        int sum = 0;

        for (char i:acc.toCharArray()){

            sum+=i;
        }
        return sum;
    }
    public String getApiName() {
        return apiName;
    }

    public Carrier getCompany() {
        return company;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public ProfileType getType() {
        return type;
    }

    public String getUssdCodePrefix() {
        return ussdCodePrefix;
    }
    public String getUssdCodePrefixOld() {
        return ussdCodePrefixOld;
    }

    public String getUssdCodeSuffix() {
        return ussdCodeSuffix;
    }
    public boolean isHasCode() {

        // True for exactly the five wholesale constants, since only their suffixes contain 'c' and
        // no prefix has a letter.
        return ussdCodePrefix.contains("c") || ussdCodeSuffix.contains("c");

    }
    public boolean isHasMobile() {

        // False only for the two Syriatel wholesale constants, whose suffixes lack 'p'.
        return ussdCodePrefix.contains("p") || ussdCodeSuffix.contains("p");

    }


    public static UssdProfile getProfileByName(String name) {
        for (UssdProfile profile : values()) {
            // Matching ignores case, so each apiName, being the constant name in lower case,
            // resolves too. A null or unknown name returns null.
            if (profile.name().equalsIgnoreCase(name)) {
                return profile;
            }
        }
        return null;
    }

    public static List<UssdProfile> getRetailProfiles() {
        List<UssdProfile> retailProfiles = new ArrayList<>();
        // Keeps declaration order and yields six constants, three per carrier.
        for (UssdProfile profile : values()) {
            if (profile.getType() == ProfileType.RETAIL) {
                retailProfiles.add(profile);
            }
        }
        return retailProfiles;
    }

    public static List<UssdProfile> getWholesaleProfiles() {
        List<UssdProfile> wholesaleProfiles = new ArrayList<>();
        for (UssdProfile profile : values()) {
            if (profile.getType() == ProfileType.WHOLESALE) {
                wholesaleProfiles.add(profile);
            }
        }
        return wholesaleProfiles;
    }
    public static List<UssdProfile> getWholesaleProfiles(UssdProfile.Carrier carrier) {
        List<UssdProfile> wholesaleProfiles = new ArrayList<>();
        for (UssdProfile profile : UssdProfile.values()) {
            // MTN gives three constants and SYRIATEL two; OTHER has none and yields an empty list.
            if (profile.getType() == UssdProfile.ProfileType.WHOLESALE && profile.getCompany() == carrier) {
                wholesaleProfiles.add(profile);
            }
        }
        return wholesaleProfiles;
    }
    /**
     * OTHER is assigned to no profile constant here.
     */
    public enum Carrier {
        SYRIATEL("سيرياتل"),
        MTN("MTN"),
        OTHER("OTHER");

        private final String displayValue;

        Carrier(String displayValue) {
            this.displayValue = displayValue;
        }

        public String getDisplayValue() {
            return displayValue;
        }
    }

    public enum ProfileType {
        RETAIL, WHOLESALE
    }
}
