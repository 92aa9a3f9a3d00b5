/*
 * Chooses the camera size whose aspect ratio best matches a target width and height, preferring
 * larger areas among similar ratios. Both the target and each size are taken as long side over
 * short side, and the loop keeps the best ratio difference and area seen so far. When nothing
 * qualifies, index 0 is returned.
 */
package app.camera.size;

import android.os.Build;

import java.util.List;

public class DefaultSizeSelector extends SizeSelector {
    @Override
    public int pickIndex(List<Size2> sizes, int x, int y) {
        // Dividing the long side by the short one makes the target ratio independent of
        // orientation, so 1080x1920 and 1920x1080 both give 1.777.
        float targetRatio;
        if (x > y) {
            targetRatio = (float) x / (float) y;
        } else {
            targetRatio = (float) y / (float) x;
        }
        int index = -1;
        // Because this starts at 1.0 and maxArea starts at 0, the first size with a ratio
        // difference under 1.1 is accepted.
        float curRatioDiff = 1.0f;
        int maxArea = 0;

        for (int i = 0; i < sizes.size(); ++i) {
            int curWidth = Math.max(sizes.get(i).width, sizes.get(i).height);
            int curHeight = Math.min(sizes.get(i).width, sizes.get(i).height);
            float curRatio = (float) curWidth / (float) curHeight;
            float ratioDiff = Math.abs(targetRatio - curRatio);
            int area = sizes.get(i).width * sizes.get(i).height;

            if (curWidth == 1920 && (ratioDiff < curRatioDiff)) {
                // a 1920-wide size with a closer ratio is taken without the area check
            } else if (ratioDiff + 0.3 < curRatioDiff
                    || (ratioDiff < curRatioDiff + 0.1 && area > maxArea)) {
                // clearly closer ratio, or a similar ratio with a larger area; wider than 1920 is skipped
                if (curWidth > 1920) {
                    continue;
                }
            } else {
                // ratio not close enough
                continue;
            }

            // On these Build.MODEL values, the listed widths or heights are skipped even after
            // they pass the ratio test.
            if (Build.MODEL.equals("XT890") && curWidth == 1024) {
                continue;
            }
            if (Build.MODEL.equals("HTC Desire") && curWidth == 1280) {
                continue;
            }
            if (Build.MODEL.equals("M100") && curHeight == 1088) {
                continue;
            }
            index = i;
            curRatioDiff = ratioDiff;
            maxArea = area;
        }
        if (index < 0) {
            index = 0;
        }
        return index;
    }
}
