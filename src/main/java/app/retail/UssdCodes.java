/*
 * Looks up stored USSD code rows through TahweelDatabase and matches them against the prefix and
 * suffix patterns of UssdProfile. Each row is a Statement whose date and time strings hold dial
 * codes. findCodeForProfile is the central lookup: the cash builder, the per-carrier wholesale
 * lists and the callback helper all go through it, and it reloads every row on each call. A row
 * counts as wholesale when its date string contains "*c*", otherwise as retail. detectProfile and
 * detectCompany classify a raw code string against the enum alone, without touching the database.
 */
package app.retail;

import android.content.Context;

import app.model.PdfExporter;

import com.brasalio.fadi.tahweelpro.Statement;
import com.brasalio.fadi.tahweelpro.Subscriber;
import com.brasalio.fadi.tahweelpro.TahweelDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members; ResultCallback is the one nested type, used by findCodeAndNotify.
 */
abstract public class UssdCodes {
    public static  String baseKey = PdfExporter.reverse2(Subscriber.getKey());
    /**
     * Invoked on the caller's thread, and only when a matching row exists.
     */
    public static interface ResultCallback {
        void onCodeFound(Statement code) ;
    }


    // Builds the cash codes of a Syriatel cash profile from its matching unit code and stores them.
    public static Statement createCashRequest(UssdProfile profile,Context ctx)
    {
        TahweelDatabase database = TahweelDatabase.getInstance(ctx);
        // The cash row must already be stored, since its date, time and name are overwritten
        // below; without it nothing is built.
        Statement codeFound = findCodeForProfile(profile, ctx);
        String date = "";String time="";
        if(codeFound == null)
            return null;
        // MTN cash profiles, and every profile other than the two Syriatel cash ones, end with
        // null.
        if(profile == UssdProfile.MTN_RETAIL_CASH)
            return null;
        else if(profile == UssdProfile.SYRIATEL_RETAIL_CASH)
        {

            Statement unit = findCodeForProfile(  UssdProfile.SYRIATEL_RETAIL_UNIT, ctx);
            if(unit == null)
                return null;
            // Example: unit date "*150*1*1234*1*m*p*p#" leaves "1234"; unit time
            // "*150*2*5678*1234*1#" loses the prefix, then "*1#", then "*1234", leaving "5678".
            date = unit.getDate().replace("*150*1*","").replace("*1*m*p*p#","");
            time = unit.getTime().replace("*150*2*","").replace("*1#","").replace("*"+date,"");
            // A '$' in the first extracted part or a '&' in the second stops the build with null.
            if(date.contains("$") || time.contains("&"))return null;
            time = String.format("*150*12*%s*%s*3#",time,date);
            date = String.format("*150*10*%s*1*m*p*p#",date);
            // With the example values the date becomes "*150*10*1234*1*m*p*p#", which fits the
            // SYRIATEL_RETAIL_CASH prefix and suffix, so findCodeForProfile finds this row again
            // later.
            codeFound.setDate(date);
            codeFound.setTime(time);
            codeFound.setName(unit.getName());
            // Only a positive update count returns the row; otherwise control falls through to the
            // final null.
            long result = database.updateProfile(codeFound);
            if(result > 0)
                return codeFound;
        }
        else if(profile == UssdProfile.MTN_WHOLESALE_CASH)
            return null;
        else if(profile == UssdProfile.SYRIATEL_WHOLESALE_CASH)
        {

            Statement unit = findCodeForProfile(  UssdProfile.SYRIATEL_WHOLESALE_UNIT, ctx);
            if(unit == null)
                return null;
            // Example: "*150*3*1234*5678*c*c*1*m#" becomes "1234*5678", split into date "1234" and
            // time "5678", giving "*150*13*1234*5678*c*c*3*m#" and "*150*12*1234*5678*3#".
            date = unit.getDate().replace("*150*3*","").replace("*c*c*1*m#","");
            // If the remainder has no '*', time stays empty and date keeps the whole remainder.
            time = date.split("\\*").length>1?date.split("\\*")[1]:"";
            date = date.split("\\*").length>0?date.split("\\*")[0]:"";
            if(time.contains("$") || date.contains("&"))return null;
            codeFound.setDate(String.format("*150*13*%s*%s*c*c*3*m#",date,time));
            codeFound.setTime(String.format("*150*12*%s*%s*3#",date,time));
            codeFound.setName(unit.getName());
            long result = database.updateProfile(codeFound);
            if(result > 0)
                return codeFound;
        }
        return null;
    }

    public static List getRetailCodes(Context ctx) {
        // Classification rests only on the "*c*" marker in each row's date string.
        List<Statement> allCodes = TahweelDatabase.getInstance(ctx).getProfiles("");
        List<Statement> retailCodes = new ArrayList<>();

        for (Statement code : allCodes) {
            if (!code.getDate().contains("*c*")) {
                retailCodes.add(code);
            }
        }

        return retailCodes;
    }
    public static List getWholesaleCodes(Context ctx) {
        List<Statement> allCodes = TahweelDatabase.getInstance(ctx).getProfiles("");

        List<Statement> wholesaleCodes = new ArrayList<>();
        List<Statement> retailCodes = new ArrayList<>();

        for (Statement code : allCodes) {
            if (!code.getDate().contains("*c*")) {
                retailCodes.add(code);
            }
        }
        // removeAll drops every row equal to one in retailCodes, leaving those whose date contains
        // "*c*".
        wholesaleCodes.addAll(allCodes);
        wholesaleCodes.removeAll(retailCodes);

        return wholesaleCodes;
    }
    public static List getMtnWholesaleCodes(Context ctx) {
        // Each findCodeForProfile call reads all rows again, so this costs one full read per
        // profile; profiles without a match are skipped.
        List<UssdProfile> mtnWholesaleProfiles = UssdProfile.getWholesaleProfiles(UssdProfile.Carrier.MTN);

        List<Statement> wholesaleCodes = new ArrayList<>();
        for (UssdProfile profile : mtnWholesaleProfiles) {
            Statement found = findCodeForProfile(profile, ctx);
            if (found != null) {
                wholesaleCodes.add(found);
            }
        }

        return wholesaleCodes;
    }

    public static List getSyriatelWholesaleCodes(Context ctx) {
        List<UssdProfile> syrWholesaleProfiles = UssdProfile.getWholesaleProfiles(UssdProfile.Carrier.SYRIATEL);

        List<Statement> wholesaleCodes = new ArrayList<>();
        for (UssdProfile profile : syrWholesaleProfiles) {
            Statement found = findCodeForProfile(profile, ctx);
            if (found != null) {
                wholesaleCodes.add(found);
            }
        }

        return wholesaleCodes;
    }
    public static List getExtraCodes(Context ctx) {
        // The argument is passed as a WHERE clause to getProfiles, so rows whose id is in the
        // listed set are left out.
        return TahweelDatabase.getInstance(ctx).getProfiles(" where id NOT IN (1,2,3,4,5,6,7,9,100001,100002,100003,100004)");
    }

    public static Statement findCodeForProfile(UssdProfile profile, Context ctx) {
        // The first matching row in getProfiles order wins. For the MTN cash profiles the
        // alternate prefix is "*151*", so a row with either cash prefix matches, and the "*c*"
        // test then separates retail from wholesale.
        List<Statement> allCodes = TahweelDatabase.getInstance(ctx).getProfiles("");

        for (Statement code : allCodes) {
            if (        (code.getDate().contains(profile.getUssdCodePrefix()) || code.getDate().contains(profile.getUssdCodePrefixOld()))
                    && code.getDate().contains(profile.getUssdCodeSuffix())) {

                // wholesale codes carry a "*c*" part
                boolean isWholesale = code.getDate().contains("*c*");

                // A row that fits the pattern but is of the other type is skipped, and the scan
                // goes on.
                if (profile.getType() == UssdProfile.ProfileType.RETAIL && !isWholesale) {
                    return code;
                } else if (profile.getType() == UssdProfile.ProfileType.WHOLESALE && isWholesale) {
                    return code;
                }
            }
        }
        return null;
    }

    public static void findCodeAndNotify(UssdProfile profile, Context ctx, ResultCallback callback) {
        Statement code = findCodeForProfile(profile, ctx);
        // When there is no match, the callback is never called and the caller gets no signal.
        if (code != null) {
            callback.onCodeFound(code);
        }
    }
    public static UssdProfile detectProfile(String code) {

        // Example: "*150*3*1234*5678*c*c*1*m#" takes the wholesale branch, fails the MTN patterns,
        // and matches SYRIATEL_WHOLESALE_UNIT. The alternate prefix is not checked here, and the
        // first match in declaration order is returned.
        if (code.contains("*c*") || code.contains("160")) {
            for (UssdProfile wprofile : UssdProfile.getWholesaleProfiles()) {
                if (code.contains(wprofile.getUssdCodePrefix()) && code.contains(wprofile.getUssdCodeSuffix())) {
                    return wprofile;
                }
            }
        }


        else {
            for (UssdProfile profile : UssdProfile.getRetailProfiles()) {
                if (code.contains(profile.getUssdCodePrefix()) && code.contains(profile.getUssdCodeSuffix())) {
                    return profile;
                }
            }
        }



        return null;
    }
    public static UssdProfile.Carrier detectCompany(String code) {

        // Scans every constant in declaration order, ignoring the retail and wholesale split and
        // the alternate prefix. Every constant name starts with SYRIATEL or MTN, so the first
        // pattern match decides the carrier.
        for (UssdProfile profile : UssdProfile.values()) {
            if(code.contains(profile.getUssdCodePrefix()) && code.contains(profile.getUssdCodeSuffix())) {
                if (profile.name().startsWith("SYRIATEL"))
                    return UssdProfile.Carrier.SYRIATEL;
                else if (profile.name().startsWith("MTN"))
                    return UssdProfile.Carrier.MTN;
            }
        }
        return null;
    }



}
