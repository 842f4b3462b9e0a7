/*
 * Checks under Robolectric that StubAuthenticator.addAccount returns null, and that the generated
 * R string ids resolve to the expected authority and endpoint values in the app's resources.
 */
package com.amazon.kso.blackbird.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.amazon.kso.blackbird.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StubAuthenticatorTest {

    /** The sync accounts' authenticator offers no flows, and R's ids reach the shipped resources. */
    @Test
    public void authenticatorOffersNothingAndResourcesResolve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubAuthenticator authenticator = new StubAuthenticator(context);
        // Only the account type is given and every other argument is null, which this call accepts
        // without throwing.
        assertNull(authenticator.addAccount(null, "t", null, null, null));
        assertEquals("com.amazon.kso.blackbird", context.getString(R.string.authority));
        assertEquals("blackbird", context.getString(R.string.blackbirdArcusEndpoint));
    }
}
