/*
 * Writes a WakeLockEvent to a Parcel and reads it back through CREATOR. The test checks that every
 * value given to the constructor comes back, including the null and the list, and that reading
 * uses up exactly the bytes that were written.
 */
package com.google.android.gms.common.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeLockEventTest {

    @Test
    public void survivesParcelRoundTrip() {
        WakeLockEvent event = new WakeLockEvent(1, 1000L, 7, "lock", 2, Arrays.asList("a.b", "c.d"),
                null, 2000L, 3, "secondary", "host", 0.5f, 3000L);
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds to the start so CREATOR reads what writeToParcel wrote.
        parcel.setDataPosition(0);

        WakeLockEvent read = (WakeLockEvent) WakeLockEvent.CREATOR.createFromParcel(parcel);

        // Equal size and position mean the reader consumed every written byte, no more and no
        // fewer.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        assertEquals(1, read.a);
        assertEquals(1000L, read.a());
        assertEquals(7, read.b());
        assertEquals("lock", read.c());
        assertEquals("secondary", read.d());
        assertEquals(2, read.e());
        assertEquals(Arrays.asList("a.b", "c.d"), read.f());
        assertNull(read.g());
        assertEquals(2000L, read.h());
        assertEquals(3, read.j());
        assertEquals("host", read.k());
        assertEquals(0.5f, read.m(), 0f);
        assertEquals(3000L, read.n());
        parcel.recycle();
    }
}
