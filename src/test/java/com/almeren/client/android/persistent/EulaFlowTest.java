package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.almeren.client.android.ClientConfig;

import com.almeren.client.android.EulaManager;
import com.almeren.client.android.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EulaFlowTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Singletons.reset();
    }

    @Test
    public void acceptThenConfirmThenReject() {
        EulaManager eula = EulaManager.getInstance(context);
        eula.recordAccept(1000L, "v1");
        assertTrue(EulaManager.isPendingIn(context));
        // a second accept changes nothing
        eula.recordAccept(2000L, "v2");
        assertEquals("v1", eula.getOptInVersion());

        eula.confirm("v1");
        assertTrue(EulaManager.isConfirmedIn(context));
        assertFalse(EulaManager.isPendingIn(context));

        eula.reject();
        assertEquals(EulaManager.OptInStatus.NOT_ACCEPTED, eula.getStatus());
        assertNull(eula.getOptInVersion());
    }

    @Test
    public void registerOnlyStartsWithAcceptedEulaInsideTheGeometry() {
        assertEquals(AgentController.RegistrationResult.EULA_NOT_ACCEPTED, AgentController.registerUser(context));
        EulaManager.getInstance(context).recordAccept(1000L, null);
        assertEquals(AgentController.RegistrationResult.SDK_STARTED, AgentController.registerUser(context));

        ClientConfig.cacheGeometry(context, Collections.singletonList("{\"type\": \"Polygon\", \"coordinates\": "
                + "[[[0, 0], [1, 0], [1, 1], [0, 1], [0, 0]]]}"));
        Location outside = new Location(LocationManager.GPS_PROVIDER);
        outside.setLatitude(47.6);
        outside.setLongitude(-122.3);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, outside);
        assertEquals(AgentController.RegistrationResult.SDK_NOT_ALLOWED, AgentController.registerUser(context));
    }

    @Test
    public void receiverMigratesLegacyOptIn() {
        context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE).edit()
                .putBoolean("pa_enabled", true).putBoolean("pa_dialog", true).commit();
        new PlacedReceiver().onReceive(context, new Intent("com.almeren.client.android.persistent.ACTION_STOP"));

        assertTrue(EulaManager.isConfirmedIn(context));
        assertEquals("20170531", EulaManager.getInstance(context).getOptInVersion());
        assertNull(AppKeyStore.getTrackingEnabled(context));
        assertNull(AppKeyStore.getDialogShown(context));
    }

    @Test
    public void receiverMigratesLegacyDialogWithoutOptInToOptOut() {
        EulaManager.getInstance(context).confirm("v1");
        context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE).edit().putBoolean("pa_dialog", true).commit();
        new PlacedReceiver().onReceive(context, new Intent("com.almeren.client.android.persistent.ACTION_STOP"));

        assertEquals(EulaManager.OptInStatus.NOT_ACCEPTED, EulaManager.getInstance(context).getStatus());
        assertTrue(context.getSharedPreferences("pa_tr", Context.MODE_PRIVATE).getBoolean("pa_has_opted_out", false));
        assertNull(AppKeyStore.getDialogShown(context));
    }
}
