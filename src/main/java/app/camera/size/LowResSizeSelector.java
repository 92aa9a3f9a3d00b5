/*
 * Picks the camera size whose ratio best matches the target, keeping it within 1280x720 once the
 * long side is put first. It uses the same rule as the default selector (a clearly closer ratio,
 * or a similar ratio with more area) and the same per-model exclusions. When nothing qualifies,
 * index 0 is returned.
 */
package app.camera.size;

import android.os.Build;

import java.util.List;

public class LowResSizeSelector extends SizeSelector {
    @Override
    public int pickIndex(List<Size2> sizes, final int x, final int y) {
        float targetRatio;
        if (x > y) {
            targetRatio = (float) x / (float) y;
        } else {
            targetRatio = (float) y / (float) x;
        }
        int index = -1;
        float curRatioDiff = 1.0f;
        int maxArea = 0;

        for (int i = 0; i < sizes.size(); ++i) {
            int curWidth = Math.max(sizes.get(i).width, sizes.get(i).height);
            int curHeight = Math.min(sizes.get(i).width, sizes.get(i).height);

            // This return comes before the size limit and ratio checks, so on that model 640x480
            // wins as soon as the loop reaches it.
            if (Build.MODEL.equals("S1000") && curWidth == 640 && curHeight == 480) { // S1000 always takes 640x480.
                return i;
            }

            float curRatio = (float) curWidth / (float) curHeight;
            float ratioDiff = Math.abs(targetRatio - curRatio);
            int area = sizes.get(i).width * sizes.get(i).height;

            // Only sizes up to 1280x720 are considered.
            if (curWidth > 1280 || curHeight > 720) {
                continue;
            }

            // A candidate replaces the current one when its difference is more than 0.3 smaller,
            // or at most 0.1 larger with more area. For example, difference 0.05 with area 921600
            // beats difference 0 with area 307200.
            if (ratioDiff + 0.3 < curRatioDiff
                    || (ratioDiff < curRatioDiff + 0.1 && area > maxArea)) {
                // clearly closer ratio, or a similar ratio with a larger area
            } else {
                // ratio not close enough
                continue;
            }

            if (Build.MODEL.equals("XT890") && curWidth == 1024) {
                continue;
            }
            if (Build.MODEL.equals("HTC Desire") && curWidth == 1280) {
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
