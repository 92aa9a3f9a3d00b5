// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

/**
 * Describes the layout of a frame buffer: size, planes and their row strides and offsets.
 */
public class ImageDescription {
    /** Luma plane followed by an interleaved chroma plane (NV21). */
    public static final int LAYOUT_YUV = 1;
    /** Luma plane only. */
    public static final int LAYOUT_GRAY = 2;

    private int layout = LAYOUT_YUV;
    private int width;
    private int height;
    private int firstPlaneRowBytes;
    private int firstPlaneOffset;
    private int secondPlaneRowBytes;
    private int secondPlaneOffset;
    private int memorySize;

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public int getLayout() {
        return this.layout;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public void setFirstPlaneRowBytes(int rowBytes) {
        this.firstPlaneRowBytes = rowBytes;
    }

    public int getFirstPlaneRowBytes() {
        return this.firstPlaneRowBytes;
    }

    public void setFirstPlaneOffset(int offset) {
        this.firstPlaneOffset = offset;
    }

    public int getFirstPlaneOffset() {
        return this.firstPlaneOffset;
    }

    public void setSecondPlaneRowBytes(int rowBytes) {
        this.secondPlaneRowBytes = rowBytes;
    }

    public int getSecondPlaneRowBytes() {
        return this.secondPlaneRowBytes;
    }

    public void setSecondPlaneOffset(int offset) {
        this.secondPlaneOffset = offset;
    }

    public int getSecondPlaneOffset() {
        return this.secondPlaneOffset;
    }

    public void setMemorySize(int memorySize) {
        this.memorySize = memorySize;
    }

    public int getMemorySize() {
        return this.memorySize;
    }
}
