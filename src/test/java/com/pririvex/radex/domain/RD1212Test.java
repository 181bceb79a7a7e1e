package com.pririvex.radex.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pririvex.radex.RadexApplication;
import com.pririvex.radex.domain.rd1212.protocol.marshaling.DoseRateCodec;
import com.pririvex.radex.stubs.Dosimeter;
import com.pririvex.radex.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RD1212Test {
    private Dosimeter dosimeter;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The dose rate is in hundredths of uSv/h; 1500 is the reading expected later.
        dosimeter = new Dosimeter("D0:12:12:00:00:01", "RD1212", "RD1212", new byte[8], 1500);
    }

    @After
    public void tearDown() {
        dosimeter.close();
    }

    @Test
    public void splitReplyIsReadWholeAndInvalidRecordIsSkipped() throws Exception {
        RadexApplication app = (RadexApplication) RuntimeEnvironment.getApplication();
        MeasurementService rd1212 = app.measurementServiceFactory().serviceFor(dosimeter.address());
        AtomicBoolean connected = new AtomicBoolean();
        rd1212.start(new MeasurementService.Listener() {
            @Override public void onConnected(MeasurementService service) {
                connected.set(true);
            }

            @Override public void onError(MeasurementService service, Throwable error) {
                throw new AssertionError(error);
            }
        });
        Host.idleUntil(dosimeter::connected, 5000);
        // Runs what the main looper has queued over five seconds, so onConnected has run before
        // the flag is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(connected.get());

        // The sync service reads from its own thread.
        ExecutorService sync = Executors.newSingleThreadExecutor();
        // Each reply is now cut at half its length into two notifications, so 1500 comes back only
        // if the service joins them.
        dosimeter.splitReplies(true);
        // A reply that never completes ends in a TimeoutException after 15 seconds instead of
        // hanging the test.
        assertEquals(1500, sync.submit(rd1212::currentMeasurement).get(15, TimeUnit.SECONDS).value);

        // Records now go out flagged invalid with a rate of 0, which must surface as
        // MeasurementNotAvailableException, not as a value.
        dosimeter.doseRate(Dosimeter.NO_READING);
        try {
            sync.submit(rd1212::currentMeasurement).get(15, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof MeasurementService.MeasurementNotAvailableException);
        }
        rd1212.stop();
        sync.shutdown();
    }

    @Test
    public void doseRateScales() throws IOException {
        assertEquals(250, read(0xFA, 0x00));
        // Two different byte pairs decode to the same 1200, so the second byte holds more than the
        // top of the number.
        assertEquals(1200, read(0x78, 0x80));
        assertEquals(1200, read(0x0C, 0xF0));
        // Whichever encoding writeValue picks must read back unchanged.
        for (int value : new int[]{250, 1200, 12300}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DoseRateCodec.writeValue(value, out);
            byte[] bytes = out.toByteArray();
            assertEquals(value, read(bytes[0] & 0xFF, bytes[1] & 0xFF));
        }
    }

    /**
     * Decodes two bytes in stream order, the first argument first.
     */
    private static int read(int low, int high) throws IOException {
        return DoseRateCodec.readValue(new ByteArrayInputStream(new byte[]{(byte) low, (byte) high}));
    }
}
