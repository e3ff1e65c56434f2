/*
 * Resolves which runtime permissions belong to a named feature type: a Base64-encoded JSON mapping
 * from build config lists permissions per type, and only those also declared in the app manifest
 * are returned. The manifest list and the decoded mapping are loaded on first use and kept in the
 * shared singleton, so later calls reuse them.
 */
package com.pelronor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.PermissonParams;
import com.pelronor.hybird.md.engine.util.MDBuildConfigUtil;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper {
    public volatile static PermissionHelper instance;
    public List<String> declaredPermissions;
    public List<PermissonParams.permissonItem> permissionItems;
    /**
     * Double-checked locking on the volatile field creates the single shared instance once, even
     * when threads race.
     */
    public static PermissionHelper getInstance(){
        if(instance == null){
            synchronized (PermissionHelper.class) {
                if(instance == null){
                    instance = new PermissionHelper();
                }
            }
        }

        return instance;
    }

    public final List<String> loadRequestedPermissions(){
        List<String> permissions;
        try {
            String[] requestedPermissions = MDApplication.getContext().getPackageManager().getPackageInfo(MDApplication.getContext().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            // A manifest with no requested permissions yields an empty list; a missing package
            // yields null.
            permissions = requestedPermissions!=null&&requestedPermissions.length>0?
                    Arrays.asList(requestedPermissions):new ArrayList<String>();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            permissions = null;
        }
        return permissions;
    }

    /**
     *  加密码传入的json格式如下
     *  {
     * "select": [
     *  {
     *      "type":"Camera",
     *      "permissions":"android.permission.CAMERA"
     *  },{
     *      "type":"LocationManager",
     *      "permissions":"android.permission.ACCESS_FINE_LOCATION,android.permission.ACCESS_COARSE_LOCATION"
     *  }
     *    ]
     *   }
     */
    public String[] getPermissionsForType(String permissionType,Context context ){

        if(declaredPermissions==null){
            declaredPermissions=loadRequestedPermissions();
        }
        List<String> permissionsList = new ArrayList<>();
        if(this.permissionItems==null){
            String permissionContent = (String) MDBuildConfigUtil.getBuildConfigValue(context, MDConstants.PERMISSCONTENT);
            // An empty config returns null, unlike an unmatched type, which returns an empty
            // array.
            if (MDTextUtil.isEmpty(permissionContent)) {
                return null;
            }
            // The build config value is Base64 text of the JSON described above; it is decoded
            // once and only its select list is kept.
            String jsonStr = new String(Base64.decode(permissionContent, Base64.DEFAULT));
            permissionItems=MDGsonUtil.getInstance().fromJson(jsonStr, PermissonParams.class).select;
        }
        for(PermissonParams.permissonItem permissonItem:permissionItems){
            if(permissionType.equals(permissonItem.type)){
                // Permissions are split on commas and compared exactly with manifest entries;
                // several items with the same type all add their matches.
                List<String> permissions=Arrays.asList(permissonItem.permissions.split(","));
                for(String item:permissions){
                    // Example: for LocationManager with only ACCESS_FINE_LOCATION declared in the
                    // manifest, the result is just that one permission.
                    if(declaredPermissions.contains(item)){
                        permissionsList.add(item);
                    }
                }
            }
        }
        return  permissionsList.toArray(new String[permissionsList.size()]);
    }

}
