/*
 * Checks that a Coordinate survives an Android Parcel round trip. roundTrip sets both arrays,
 * writes them, rewinds and rebuilds through CREATOR, and the tests compare what comes back,
 * including the rule that null and empty arrays both return as null.
 */
package com.bw.help.appfun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.DeviceRunner;

@RunWith(DeviceRunner.class)
public class CoordinateTest {

    private static Coordinate roundTrip(int[] x, int[] y) {
        Coordinate c = new Coordinate();
        c.setCoordinateX(x);
        c.setCoordinateY(y);
        Parcel p = Parcel.obtain();
        try {
            c.writeToParcel(p, 0);
            // The read must start where the write began; without rewinding, createFromParcel would
            // read from the end of the written data.
            p.setDataPosition(0);
            return Coordinate.CREATOR.createFromParcel(p);
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even when rebuilding
            // throws.
            p.recycle();
        }
    }

    @Test
    public void arraysWithItemsComeBackEqual() {
        Coordinate back = roundTrip(new int[] {16, 116, 216}, new int[] {133, 193});
        assertArrayEquals(new int[] {16, 116, 216}, back.getCoordinateX());
        assertArrayEquals(new int[] {133, 193}, back.getCoordinateY());
    }

    @Test
    public void nullAndEmptyArraysComeBackNull() {
        Coordinate back = roundTrip(null, new int[0]);
        assertNull(back.getCoordinateX());
        assertNull(back.getCoordinateY());
        // an empty x must not shift the y that follows it
        back = roundTrip(new int[0], new int[] {7});
        assertNull(back.getCoordinateX());
        assertArrayEquals(new int[] {7}, back.getCoordinateY());
    }
}
