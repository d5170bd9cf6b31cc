/*
 * Checks the location permission gate: a screen resumed without Util.PERMISSIONS starts
 * PermissionActivity, and the gate requests those permissions. The gate stays open while they are
 * denied and finishes once they are granted. TermsActivity serves as the screen that opens the
 * gate. The ShadowApplication decides what every permission check sees, so the test flips it
 * before each callback. The final pause and resume show that the gate is not started again once
 * the permissions are held.
 */
package com.jaltato.thinkwarecloud.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.jaltato.thinkwarecloud.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The permission gate every screen opens on resume until the location permissions are granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void gateAsksAndClosesOnceGrantedThenStaysShut() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The permissions are denied before setup so that the check on the first resume finds them
        // missing.
        app.denyPermissions(Util.PERMISSIONS);
        ActivityController<TermsActivity> screen = Robolectric.buildActivity(TermsActivity.class).setup();
        Intent gateIntent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), gateIntent.getComponent().getClassName());

        ActivityController<PermissionActivity> gate = Robolectric.buildActivity(PermissionActivity.class, gateIntent).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(gate.get()).getLastRequestedPermission();
        assertArrayEquals(Util.PERMISSIONS, request.requestedPermissions);
        // Calls the result callback directly, as the system would after the user refuses; the gate
        // must not finish on denied results.
        gate.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse("denied: the gate stays", gate.get().isFinishing());

        // The permissions are granted in the application shadow first, so any check the gate makes
        // agrees with the GRANTED results passed next.
        app.grantPermissions(Util.PERMISSIONS);
        gate.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(gate.get().isFinishing());

        // Clears the screen's queue of started activities, so the null check below sees only what
        // the resumed screen starts.
        shadowOf(screen.get()).clearNextStartedActivities();
        // Pausing and resuming reruns the resume-time check; with the permissions granted it must
        // start nothing.
        screen.pause().resume();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
