/*
 * Derives update package versions from file names. It scans the app's root assets or a given list
 * for the first name that contains "MCU" or "OS", and returns the text between the first
 * underscore and the extension. Each match also stores the full name in MCU_NAME or SYSTEM_NAME,
 * which the getters return, so those getters give null until a matching lookup or a setter has
 * run. Any parsing failure is caught and turns into an empty version string.
 */
package com.example.gaugeupdater.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.example.gaugeupdater.presenter.UpdateType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionHelper {

    /**
     * Matched as a case-sensitive substring, and the first name in list order wins, so any name
     * containing "OS" counts as the system package.
     */
    private static final String SYSTEM_NICK = "OS";
    private static final String MCU_NICK = "MCU";

    /**
     * Set as a side effect of a successful name match, even when the version cannot be cut out of
     * that name afterwards.
     */
    private String SYSTEM_NAME;
    private String MCU_NAME;


    private static final String TAG = "VersionUtil";
    /**
     * BIN and ALL return the empty string without searching.
     */
    public String getUpdatePackageVersion(Context context, UpdateType type){
        String verInfo = "";
        if(type == UpdateType.MCU)
            return findFileVersion(context,MCU_NICK,type);

        if(type == UpdateType.SYSTEM)
            return findFileVersion(context,SYSTEM_NICK,type);
        return verInfo;
    }

    public String getUpdatePackageVersion(List<String> fileList, UpdateType type){
        String verInfo = "";

        // The list is copied to an array so findFileVersion_plus can scan it in order.
        String[] result = fileList.toArray(new String[fileList.size()]);
        if(type == UpdateType.MCU)
            return findFileVersion_plus(result,MCU_NICK,type);

        if(type == UpdateType.SYSTEM)
            return findFileVersion_plus(result,SYSTEM_NICK,type);
        return verInfo;
    }


    /**
     * Takes the first asset whose name contains the nick, as a case-sensitive substring. The
     * version runs between the first '_' and the extension, so "MCU_1.2.3.tar" gives "1.2.3" and
     * "OS_v1.9.0.BIN" gives "v1.9.0".
     */
    private String findFileVersion(Context context, String findFileName, UpdateType type){
        try {
            // list("") returns only the entries at the asset root.
            String[] lists =  context.getAssets().list("");
            if (lists == null)
                return "";

            for (String name : lists) {
                Log.i(TAG, "isFindFileName: " + name);
                //判断是否包含目标升级包
                if (name.contains(findFileName)) {
                    Log.i(TAG, "name: " + name);
                    if (type == UpdateType.MCU) {
                        MCU_NAME = name;
                    } else {
                        SYSTEM_NAME = name;
                    }
                    //如果包含则取出其中的版本号
                    int mStartVersion = name.indexOf("_");
                    int mEndVersion = name.lastIndexOf(".");

                    // A name without a dot gives an end index of -1, so substring throws and the
                    // catch returns "".
                    String version = name.substring(mStartVersion+1, mEndVersion);
                    Log.i(TAG,"version = "+version);

                    return version;
                }
            }
        }catch (Exception e){
            Log.i(TAG," findFileVersion Exception: "+e.getMessage());
        }
        return "";
    }

    /**
     * Unlike the asset lookup, the version here always ends at the first ".tar", for both types.
     * "MCU_2.0.tar" gives "2.0".
     */
    private String findFileVersion(String[] lists, String findFileName, UpdateType type

                                  ){
        if(lists == null)
            return "";
        try {
            for (String name : lists) {
                Log.i(TAG, "isFindFileName: " + name);
                //判断是否包含目标升级包
                if (name.contains(findFileName)) {
                    Log.i(TAG, "name: " + name);
                    if (type == UpdateType.MCU) {
                        MCU_NAME = name;
                    } else {
                        SYSTEM_NAME = name;
                    }
                    //如果包含则取出其中的版本号
                    int mStartVersion = name.indexOf("_");
                    // A name without ".tar" gives -1, so substring throws and the catch returns
                    // "".
                    int mEndVersion = name.indexOf(".tar");

                    String version = name.substring(mStartVersion+1, mEndVersion);
                    Log.i(TAG,"version = "+version);

                    return version;
                }
            }
        }catch (Exception e){
            Log.i(TAG," findFileVersion Exception: "+e.getMessage());
        }
        return "";
    }

    /**
     * The MCU version ends at ".tar" or ".TAR" and the system version at ".bin" or ".BIN".
     * "MCU_1.0.TAR" has no "tar", takes ".TAR" at index 7 and the underscore at 3, and gives
     * "1.0".
     */
    private String findFileVersion_plus(String[] lists, String findFileName, UpdateType type){
        if(lists == null)
            return "";
        try {
            for (String name : lists) {
                Log.i(TAG, "isFindFileName: " + name);
                //判断是否包含目标升级包
                if (name.contains(findFileName)) {
                    Log.i(TAG, "name: " + name);
                    // If neither extension form is found this stays 0, so substring throws for any
                    // name with an underscore, and the catch returns "".
                    int mEndVersion = 0;
                    if (type == UpdateType.MCU) {
                        if(name.contains("tar")){
                            mEndVersion = name.indexOf(".tar");
                        }
                        else if(name.contains("TAR")){
                            mEndVersion = name.indexOf(".TAR");
                        }
                        MCU_NAME = name;
                    } else {
                        if(name.contains("bin")){
                            mEndVersion = name.indexOf(".bin");
                        }
                        else if(name.contains("BIN")){
                            mEndVersion = name.indexOf(".BIN");
                        }
                        SYSTEM_NAME = name;
                    }
                    //如果包含则取出其中的版本号
                    int mStartVersion = name.indexOf("_");

                    String version = name.substring(mStartVersion+1, mEndVersion);
                    Log.i(TAG,"version = "+version);

                    return version;
                }
            }
        }catch (Exception e){
            Log.i(TAG," findFileVersion Exception: "+e.getMessage());
        }
        return "";
    }

    /**
     * Collects each non-empty run of text inside parentheses, without the parentheses themselves;
     * the lookarounds exclude them and the lazy match stops at the first ')'. "a(1.0)b(2.1)" gives
     * ["1.0", "2.1"].
     */
    private List<String> getVersionList(String orgData) {
        List<String> ls = new ArrayList<>();
        Pattern p = Pattern.compile("(?<=\\()(.+?)(?=\\))");
        Matcher m = p.matcher(orgData);
        while (m.find()) {
            ls.add(m.group());
        }
        return ls;
    }

    //取第9个字符之后的部分作为版本号
    public String getIVIVersion(String packageVersion){
        String ivi_version = "";
        // Null, empty and strings of 9 characters or fewer give "". "ABCDEFGHI123" gives "123".
        if(!TextUtils.isEmpty(packageVersion)){
            if(packageVersion.length() > 9)
                ivi_version = packageVersion.substring(9);
        }
        return ivi_version;
    }

    /**
     * Null until a matching MCU lookup or setMCU_NAME has run.
     */
    public String getMcuName() {
        return MCU_NAME;
    }

    /**
     * Null until a matching system lookup or setSYSTEM_NAME has run.
     */
    public String getSystemName() {
        return SYSTEM_NAME;
    }

    public void setMCU_NAME(String MCU_NAME) {
        this.MCU_NAME = MCU_NAME;
    }

    public void setSYSTEM_NAME(String SYSTEM_NAME) {
        this.SYSTEM_NAME = SYSTEM_NAME;
    }

}
