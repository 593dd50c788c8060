package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;


import com.Renrivo.android.slitte.MainScreenKt;
import com.Renrivo.android.slitte.SlitteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    @Test
    public void theUsersAnswerReachesTheCallerAndAGrantedPermissionIsNotAskedAgain() {
        SlitteActivity activity = MainScreenKt.mainScreen().setup().get();
        List<Boolean> answers = new ArrayList<>();
        PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.LOCATION, answers::add);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(false), answers);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.CAMERA_SCANNER, answers::add);
        assertEquals(List.of(false, true), answers);
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
