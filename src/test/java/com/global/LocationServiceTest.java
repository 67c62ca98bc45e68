/*
 * Follows the customer location flow end to end. With the business's location_tracking setting on,
 * a customer signs up, and a second start asks for the location permissions. The granted result
 * starts LocationService, and a simulated GPS fix reaches the server as a setCustLocation event
 * tied to that customer. Turning the setting off and starting the app twice ends with the service
 * stopped. The Config qualifiers fix the screen size and density for the test.
 */
package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import com.biz.dataManagement.DataManager;
import com.google.gson.JsonObject;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testsupport.AppRun;
import testsupport.Backend;

/** The signed-up customer's position goes to the business while it tracks locations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocationServiceTest {

    /**
     * Fine and coarse location are requested and granted together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Rule
    public Backend backend = new Backend();

    /**
     * The application shadow records started and stopped services and holds the granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scans every server event and keeps the last setCustLocation one, or returns null if there is
     * none.
     */
    private JsonObject lastPositionSent() {
        JsonObject last = null;
        for (JsonObject e : backend.server.store().events())
            if (e.get("kind").getAsString().equals("setCustLocation")) last = e;
        return last;
    }

    @Test
    public void startsOnceThePermissionIsGrantedAndSendsPositionsUntilTrackingIsOff() {
        backend.server.store().setBusinessSetting("location_tracking", "1");
        Activity home = AppRun.start();
        // Before sign-up no service is started, even with tracking on.
        assertNull(shadowOf(app).getNextStartedService()); // no customer yet
        AppRun.signUp(home, backend.server, "Noa Cohen", "5550123");

        // This second start, with a customer now signed up, asks for the location permissions.
        Activity again = AppRun.start();
        assertTrue(Arrays.asList(shadowOf(again).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(LOCATION)));
        // The permissions are granted on the shadow before the result is delivered, so checks made
        // while handling the result find them granted.
        shadowOf(app).grantPermissions(LOCATION);
        // The result is delivered by hand with request code 1 and both permissions granted.
        again.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        // Robolectric does not run a started service by itself, so the service is built from the
        // captured intent and driven through create and startCommand with flags 0 and start id 1.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.0871);
        here.setLongitude(34.7792);
        here.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the shadow location
        // manager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The position is sent asynchronously, so the test polls for the event.
        Backend.waitFor(() -> lastPositionSent() != null);
        // The coordinates arrive as strings equal to the fix's values.
        assertEquals("32.0871", lastPositionSent().get("latiCust").getAsString());
        assertEquals("34.7792", lastPositionSent().get("longtCust").getAsString());
        // The event's cust_id is matched to a server customer record, whose first name is the one
        // used at sign-up.
        assertEquals("Noa Cohen", backend.server.store().customers().stream()
                .filter(c -> c.get("cust_id").getAsString().equals(lastPositionSent().get("cust_id").getAsString()))
                .findFirst().get().get("cust_first_name").getAsString());

        backend.server.store().setBusinessSetting("location_tracking", "0");
        AppRun.start(); // the server says the business changed: loadInitialData loads it again
        // The test waits until the session holds the new setting, before the next start.
        Backend.waitFor(() -> !DataManager.SessionHolder.isLocationTrackingEnabled());
        // Only this start, made after tracking is off in the session, leads to the service being
        // stopped.
        AppRun.start();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
