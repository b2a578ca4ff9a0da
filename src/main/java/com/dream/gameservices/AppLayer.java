/*
 * Checks the device's installed application package names against a list of target names and, on
 * any match, shows a long toast naming each match and then finishes the hosting activity.
 * InitialCheck must run before CheckInstallApps. It stores the context, loads the installed-apps
 * list and fills the target list, and CheckInstallApps reads all three of these static fields.
 */
package com.dream.gameservices;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AppLayer {

    private static Context context;
    private static List<ApplicationInfo> appsInfo;
    /**
     * Appended to on every InitialCheck call, so repeated initialisation adds duplicate entries,
     * and each duplicate produces its own toast for the same match.
     */
    private static List<String> targetsPackageNames = new ArrayList<String>() ;
    private static PackageManager pm;

    public static void InitialCheck(Context activity){
        context = activity;
        GetInstallAppsApp();
        FilTargetPackageName();

    }
    public static void GetInstallAppsApp(){
        pm = context.getPackageManager();
        appsInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);

    }
    public static void FilTargetPackageName(){
        targetsPackageNames.add("");

    }
    public static  void  CheckInstallApps(){
        boolean handled=false;
        for(int i =0 ; i <targetsPackageNames.size(); i++){
            for(int j = 0 ; j < appsInfo.size(); j++){
                if(targetsPackageNames.get(i).equals(appsInfo.get(j).packageName)){
                    Toast.makeText(context,targetsPackageNames.get(i),Toast.LENGTH_LONG).show();
                    handled=true;
                }
            }
        }
        // The cast requires the context passed to InitialCheck to be an Activity; an application
        // context makes this line throw ClassCastException once a match is found.
        if(handled)
            ((Activity)context).finish();
    }
}
