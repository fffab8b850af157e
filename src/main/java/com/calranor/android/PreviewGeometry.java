/*
 * Converts a rectangle measured in displayed coordinates into integer viewport pixels, clipped at
 * the viewport's right and bottom edges. It returns null instead of throwing for input it cannot
 * map consistently.
 */
package com.calranor.android;

final class PreviewGeometry {
    private PreviewGeometry() {}

    // Maps a rectangle given in displayed coordinates to viewport pixels as {x, y, width, height}, or null.
    static int[] fit(
            int viewportWidth,
            int viewportHeight,
            double displayedWidth,
            double displayedHeight,
            double localX,
            double localY,
            double localWidth,
            double localHeight
    ) {
        // NaN or infinite values, non-positive sizes and negative origins all give null.
        if (!Double.isFinite(displayedWidth)
                || !Double.isFinite(displayedHeight)
                || !Double.isFinite(localX)
                || !Double.isFinite(localY)
                || !Double.isFinite(localWidth)
                || !Double.isFinite(localHeight)
                || viewportWidth <= 0
                || viewportHeight <= 0
                || displayedWidth <= 0
                || displayedHeight <= 0
                || localX < 0
                || localY < 0
                || localWidth <= 0
                || localHeight <= 0) return null;
        double scaleX = viewportWidth / displayedWidth;
        double scaleY = viewportHeight / displayedHeight;
        // The two axis scales must agree within 0.15; for example, a 1080x1920 viewport showing
        // 540x960 gives 2.0 on both axes, while larger differences give null.
        if (Math.abs(scaleX - scaleY) > 0.15) return null;
        double scaledX = localX * scaleX;
        // Both coordinates use the horizontal scale.
        double scaledY = localY * scaleX;
        if (scaledX >= viewportWidth || scaledY >= viewportHeight) return null;
        int x = (int) Math.round(scaledX);
        int y = (int) Math.round(scaledY);
        // Sizes are clipped to the viewport edge; for example, viewport width 100, x 90 and a
        // scaled width of 30 give width 10.
        int width = (int) Math.round(Math.min(localWidth * scaleX, viewportWidth - x));
        int height = (int) Math.round(Math.min(localHeight * scaleX, viewportHeight - y));
        // Rounding can lift a value just below the edge onto it, so 99.6 becomes 100 in a 100-wide
        // viewport, and the bounds are checked again.
        if (x >= viewportWidth || y >= viewportHeight) return null;
        if (width <= 0 || height <= 0) return null;
        return new int[] {x, y, width, height};
    }
}
