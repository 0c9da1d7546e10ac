/*
 * Holds the pan and zoom state for showing a remote image inside a view, with no Android
 * dependencies. configure() must run before the other methods; until it has valid sizes, width
 * stays 0 and scale, pan and the mapping calls do nothing or return 0. The image is fitted to the
 * view, scaled by zoom between 1 and 5, and clamped so it is centred when smaller than the view
 * and never shows a gap when larger. x() and y() map screen points to clamped 0–1 image
 * coordinates.
 */
package com.elritec.remote;

/** Pure pan/zoom geometry with deterministic bounds and anchor behavior. */
final class DesktopViewport {
    /**
     * left, top, width and height are the image's drawn rectangle in view pixels.
     */
    float viewWidth, viewHeight, imageWidth, imageHeight, left, top, width, height;
    float zoom = 1f;

    void configure(float w, float h, float iw, float ih) {
        // Saves which fraction of the image sits at the view centre, so a resize keeps the same
        // spot centred.
        float cx = width > 0 ? ((viewWidth / 2f) - left) / width : .5f,
                cy = height > 0 ? ((viewHeight / 2f) - top) / height : .5f;
        // If there was no valid earlier image, or the aspect ratio changed by more than 0.02, the
        // centre and zoom reset.
        if (imageWidth <= 0 || imageHeight <= 0 || iw <= 0 || ih <= 0
                || Math.abs(imageWidth / imageHeight - iw / ih) > .02f) {
            cx = cy = .5f; zoom = 1f;
        }
        viewWidth = w; viewHeight = h; imageWidth = iw; imageHeight = ih;
        if (w <= 0 || h <= 0 || iw <= 0 || ih <= 0) {
            width = height = 0; return;
        }
        measure(); left = w / 2f - cx * width; top = h / 2f - cy * height; clamp();
    }

    private void measure() {
        // For a 1000×500 view and a 1920×1080 image, fit is min(0.521, 0.463) = 0.463, so at zoom
        // 1 the image is 889×500.
        float fit = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        width = imageWidth * fit * zoom; height = imageHeight * fit * zoom;
    }

    private void clamp() {
        // With an 889-wide image in a 1000-wide view, left becomes 55.5; when wider than the view,
        // left stays between viewWidth − width and 0.
        left = width <= viewWidth ? (viewWidth - width) / 2f
                : Math.max(viewWidth - width, Math.min(0f, left));
        top = height <= viewHeight ? (viewHeight - height) / 2f
                : Math.max(viewHeight - height, Math.min(0f, top));
    }

    void scale(float factor, float focusX, float focusY) {
        if (width <= 0 || Float.isNaN(factor) || Float.isInfinite(factor) || factor <= 0) return;
        // u and v are the focus point's fraction of the image, so the same image point stays under
        // the fingers after the resize.
        float u = (focusX - left) / width, v = (focusY - top) / height;
        zoom = Math.max(1f, Math.min(5f, zoom * factor));
        measure(); left = focusX - u * width; top = focusY - v * height; clamp();
    }

    void pan(float dx, float dy) { if (width <= 0) return; left += dx; top += dy; clamp(); }

    void reset() {
        zoom = 1f;
        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) return;
        measure(); left = (viewWidth - width) / 2f; top = (viewHeight - height) / 2f;
    }

    /**
     * Zoom grows until the image fills the view width, but stays at 1 if it already does, and is
     * capped at 5.
     */
    void fillWidth() { reset(); if (width > 0) scale(Math.max(1f, viewWidth / width),
            viewWidth / 2f, viewHeight / 2f); }

    boolean contains(float x, float y) {
        return width > 0 && height > 0 && x >= left && x <= left + width && y >= top && y <= top + height;
    }
    float x(float screenX) { return width > 0 ? Math.max(0, Math.min(1, (screenX - left) / width)) : 0; }
    float y(float screenY) { return height > 0 ? Math.max(0, Math.min(1, (screenY - top) / height)) : 0; }
}
