// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

import android.graphics.PointF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Decodes the luma plane of the frames its context is given with ZXing, for the symbologies its
 * settings enable, and reports the codes to its session. A frame is read as it lies and, when
 * nothing is found, turned by 90 degrees, so codes across or along the sensor are both read.
 */
public class BarcodeScanner {
    public static final int ROTATION_UNKNOWN = -1;
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;
    public static final int ROTATION_REVERSED_LANDSCAPE = 4;
    public static final int ROTATION_REVERSED_PORTRAIT = 5;

    private final RecognitionSession session = new RecognitionSession();
    private ScannerSettings settings;

    private BarcodeScanner(ScannerSettings settings) {
        this.settings = settings.copy();
    }

    public static BarcodeScanner create(RecognitionContext context, ScannerSettings settings) {
        BarcodeScanner scanner = new BarcodeScanner(settings);
        context.addScanner(scanner);
        return scanner;
    }

    public RecognitionSession getSession() {
        return this.session;
    }

    /**
     * Takes a copy, so later changes to the given settings wait for the next call.
     */
    public synchronized void applySettings(ScannerSettings settings) {
        this.settings = settings.copy();
    }

    synchronized void process(ImageDescription description, byte[] data) {
        ScannerSettings settings = this.settings;
        List<Barcode> found = new ArrayList<Barcode>();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int symbology : settings.getEnabledSymbologies()) {
            BarcodeFormat format = Barcode.toFormat(symbology);
            if (format != null) {
                formats.add(format);
            }
        }

        if (settings.isRecognitionEnabled() && !formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

            int width = description.getWidth();
            int height = description.getHeight();
            int rowBytes = description.getFirstPlaneRowBytes() > 0 ? description.getFirstPlaneRowBytes() : width;
            int offset = description.getFirstPlaneOffset();
            if (width <= 0 || height <= 0 || data == null || data.length < offset + rowBytes * (height - 1) + width) {
                throw new RecognitionException(RecognitionException.ERROR_INVALID_FRAME,
                        "The frame data does not hold a " + width + "x" + height + " image.");
            }

            byte[] luma = new byte[width * height];
            for (int y = 0; y < height; y++) {
                System.arraycopy(data, offset + y * rowBytes, luma, y * width, width);
            }

            List<Result> results = decode(luma, width, height, hints);
            if (!results.isEmpty()) {
                for (Result result : results) {
                    found.add(toBarcode(result, false, height));
                }
            } else {
                // Turned clockwise: (x, y) goes to (height - 1 - y, x).
                byte[] turned = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        turned[x * height + (height - 1 - y)] = luma[y * width + x];
                    }
                }
                for (Result result : decode(turned, height, width, hints)) {
                    found.add(toBarcode(result, true, height));
                }
            }
        }

        this.session.update(found, settings.getMaxNumberOfCodesPerFrame());
    }

    private static List<Result> decode(byte[] luma, int width, int height, Map<DecodeHintType, Object> hints) {
        List<Result> results = new ArrayList<Result>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                results.add(result);
            }
        } catch (NotFoundException e) {
            // No code in this frame.
        }
        return results;
    }

    /**
     * Builds the code with its outline in frame pixels; the fourth corner of a two-dimensional
     * code completes the parallelogram of the other three. One-dimensional codes give two points on
     * their scan line; the outline is drawn around that line with a quarter of its length as
     * height.
     */
    private static Barcode toBarcode(Result result, boolean turned, int frameHeight) {
        ResultPoint[] points = result.getResultPoints();
        PointF[] corners = new PointF[4];
        if (points != null && points.length >= 3) {
            // Two-dimensional codes: the first three points are bottom left, top left, top right.
            PointF bottomLeft = new PointF(points[0].getX(), points[0].getY());
            PointF topLeft = new PointF(points[1].getX(), points[1].getY());
            PointF topRight = new PointF(points[2].getX(), points[2].getY());
            PointF bottomRight = new PointF(topRight.x + bottomLeft.x - topLeft.x, topRight.y + bottomLeft.y - topLeft.y);
            corners = new PointF[]{topLeft, topRight, bottomRight, bottomLeft};
        } else if (points != null && points.length == 2) {
            float x0 = points[0].getX(), y0 = points[0].getY();
            float x1 = points[1].getX(), y1 = points[1].getY();
            // Normal of the scan line, an eighth of its length on each side.
            float nx = -(y1 - y0) / 8f;
            float ny = (x1 - x0) / 8f;
            corners = new PointF[]{new PointF(x0 - nx, y0 - ny), new PointF(x1 - nx, y1 - ny),
                    new PointF(x1 + nx, y1 + ny), new PointF(x0 + nx, y0 + ny)};
        } else {
            for (int i = 0; i < 4; i++) {
                corners[i] = new PointF();
            }
        }

        if (turned) {
            // Back from the turned frame: (x', y') came from (y', height - 1 - x').
            for (PointF corner : corners) {
                corner.set(corner.y, frameHeight - 1 - corner.x);
            }
        }

        Object identifier = result.getResultMetadata() == null ? null
                : result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        boolean gs1 = "]C1".equals(identifier) || "]Q3".equals(identifier) || "]d2".equals(identifier);

        return new Barcode(Barcode.fromFormat(result.getBarcodeFormat()), result.getText(), gs1, true,
                new Quadrilateral(corners[0], corners[1], corners[2], corners[3]));
    }
}
