/*
 * Checks PreviewGeometry.fit, which turns a rectangle in page coordinates into viewport pixels,
 * clips it at the viewport edge, and gives null when it cannot place it.
 */
package com.calranor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PreviewGeometryTest {
    @Test public void scalesPageCoordinatesToViewportPixels() {
        // The scale is 1080 / 360 = 3, so 10, 20, 100, 50 becomes 30, 60, 300, 150.
        assertArrayEquals(new int[]{30, 60, 300, 150}, PreviewGeometry.fit(1080, 1920, 360, 640, 10, 20, 100, 50));
        // A page height of 620 instead of 640 still gives the same pixels.
        assertArrayEquals(new int[]{30, 60, 300, 150}, PreviewGeometry.fit(1080, 1920, 360, 620, 10, 20, 100, 50));
    }

    @Test public void clipsAtTheViewportEdge() {
        // The rectangle starts at 900, 1800 and would be 300 by 300, but only 1080 − 900 = 180 and
        // 1920 − 1800 = 120 pixels remain.
        assertArrayEquals(new int[]{900, 1800, 180, 120}, PreviewGeometry.fit(1080, 1920, 360, 640, 300, 600, 100, 100));
    }

    @Test public void refusesWhatCannotBePlaced() {
        // A page height of 400 is refused where 620 was accepted; the lines below refuse a zero
        // viewport width, a NaN page width, a negative x, a zero width, and rectangles starting at
        // the page's right or bottom edge.
        assertNull(PreviewGeometry.fit(1080, 1920, 360, 400, 10, 20, 100, 50));
        assertNull(PreviewGeometry.fit(0, 1920, 360, 640, 10, 20, 100, 50));
        assertNull(PreviewGeometry.fit(1080, 1920, Double.NaN, 640, 10, 20, 100, 50));
        assertNull(PreviewGeometry.fit(1080, 1920, 360, 640, -1, 20, 100, 50));
        assertNull(PreviewGeometry.fit(1080, 1920, 360, 640, 10, 20, 0, 50));
        assertNull(PreviewGeometry.fit(1080, 1920, 360, 640, 360, 20, 100, 50));
        assertNull(PreviewGeometry.fit(1080, 1920, 360, 640, 10, 640, 100, 50));
    }
}
