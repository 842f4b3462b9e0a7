package com.amazon.kso.blackbird.service.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.kso.blackbird.cevicheEvent.CevicheAd;
import com.amazon.kso.blackbird.jsEventsTracking.ClientEventsWrapper;
import com.amazon.kso.blackbird.service.ads.AdRole;
import com.amazon.kso.blackbird.service.ads.BlackbirdAd;
import com.amazon.kso.blackbird.service.ads.TileAd;
import com.amazon.kso.blackbird.service.ads.adContexts.AdRequestContext;
import com.amazon.kso.blackbird.service.ads.adContexts.LauncherAdRequestContext;
import com.amazon.kso.blackbird.service.events.ads.ImpressionReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityReportEvent;
import com.amazon.kso.blackbird.service.events.ads.ViewabilityType;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRoundTripTest {
    // The configuration of json/BlackbirdJsonProcessor's mapper, which reads ad responses and
    // writes the queue database; use BlackbirdJsonProcessor itself once it is in the build.
    private static final ObjectMapper QUEUE_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

    private static Object throughParcel(Parcelable value, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Object copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * An ad read from ad JSON, its context and its event come back from the Parcel (through the
     * base classes' CREATORs) and from the queue's JSON as the same subclasses with the same values.
     */
    @Test
    public void adContextAndEventSurviveParcelAndQueueJson() throws Exception {
        long before = System.currentTimeMillis();
        BlackbirdAd ad = QUEUE_MAPPER.readValue("{\"type\":\"TileAd\",\"placementName\":\"Home\","
                + "\"adRole\":\"MAIN\",\"adId\":\"ad1\",\"tilePosition\":3,\"isDefaultAd\":true,"
                + "\"ttlMinutes\":5,\"impressionUrl\":\"http://127.0.0.1/imp\"}", BlackbirdAd.class);
        TileAd tileAd = (TileAd) ad;
        assertEquals(3, tileAd.getTilePosition());
        assertTrue(tileAd.isDefaultAd());
        assertSame(AdRole.MAIN, ad.getAdRole());
        // Without expTime the ad expires ttlMinutes after it was read.
        assertTrue(ad.getExpirationTime() >= before + 5 * 60000);

        ViewabilityReportEvent event = new ViewabilityReportEvent(ad, ViewabilityType.MRC, 0.5, 2000);
        event.setScreenState(BaseEvent.ScreenState.SCREEN_ON);
        event.setIsScreenMagnifierEnabled(false);
        AdRequestContext context = new LauncherAdRequestContext("amzn1.account.x", "ATVPDKIKX0DER", "US", true);

        for (Object[] pair : new Object[][] {{ad, BlackbirdAd.CREATOR}, {event, BaseEvent.CREATOR},
                {context, AdRequestContext.CREATOR}}) {
            Object copy = throughParcel((Parcelable) pair[0], (Parcelable.Creator<?>) pair[1]);
            assertSame(pair[0].getClass(), copy.getClass());
            assertEquals(pair[0], copy);
        }

        // A ceviche event carries a CevicheAd into the queue, which must read back as one too.
        ImpressionReportEvent cevicheEvent = new ImpressionReportEvent(new CevicheAd("Home", AdRole.MAIN,
                0, 0, "ad2", null, "cr2", "", "", "{\"a\":1}", ""));
        for (ClientEventsWrapper wrapper : new ClientEventsWrapper[] {
                new ClientEventsWrapper(event, context), new ClientEventsWrapper(cevicheEvent, context)}) {
            ClientEventsWrapper copy = QUEUE_MAPPER.readValue(QUEUE_MAPPER.writeValueAsBytes(wrapper),
                    ClientEventsWrapper.class);
            assertSame(wrapper.getReportEvent().getAd().getClass(), copy.getReportEvent().getAd().getClass());
            assertEquals(wrapper, copy);
        }
    }
}
