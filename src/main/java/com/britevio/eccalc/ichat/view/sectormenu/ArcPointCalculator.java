package com.britevio.eccalc.ichat.view.sectormenu;

/**
 * Maps a menu item index (starting at 1) to a point on an arc from fromDegree to toDegree. The
 * points are spread evenly, with the first and last points on the ends of the arc.
 */
public class ArcPointCalculator {
    private double startRadians;
    private double stepRadians;
    private boolean zeroSweep;

    public ArcPointCalculator(float fromDegree, float toDegree, int count) {
        // This compares the raw degrees, before the modulo, so a sweep from 0 to 360 still counts
        // as non-zero.
        zeroSweep = toDegree - fromDegree == 0;
        // Java's % keeps the sign, so -30 stays -30 and 370 becomes 10.
        startRadians = Math.toRadians(fromDegree % 360);
        double stopRadians = Math.toRadians(toDegree % 360);

        // With count 0 or 1, stepRadians stays 0 and every index maps to the start angle.
        if (count > 1) {
            // Example: 0 to 90 degrees with count 3 gives a step of 45 degrees, so the points are
            // at 0, 45 and 90.
            stepRadians = (stopRadians - startRadians) / (count - 1);
            fixFullCircleStep(stopRadians, count);
        }
    }

    public int getX(int radius, int index) {
        double radians = angleAt(index);
        if (stepRadians == 0) {
            return (int) (radius * Math.cos(radians)) * index;
        }
        return (int) (radius * Math.cos(radians));
    }

    public int getY(int radius, int index) {
        double radians = angleAt(index);
        if (stepRadians == 0) {
            return (int) (radius * Math.sin(radians)) * index;
        }
        return (int) (radius * Math.sin(radians));
    }

    /**
     * When the start and stop angles end up equal after the modulo although the sweep is not zero,
     * the points are spread evenly over a full circle.
     *
     * @param stopRadians
     * @param count
     */
    private void fixFullCircleStep(double stopRadians, int count) {
        // Example: 0 to 360 with count 4. Both ends become 0 after the modulo, so the step becomes
        // 90 degrees, giving 0, 90, 180 and 270 with no overlapping point.
        if (zeroSweep == false && startRadians == stopRadians) {
            double sweep = 2 * Math.PI / count;
            if (stepRadians < 0) {
                stepRadians = -sweep;
            } else {
                stepRadians = sweep;
            }
        }
    }

    /**
     * Angle of the point at the given index (in radians, index starting at 1)
     * @param index
     * @return
     */
    private double angleAt(int index) {
        return startRadians + stepRadians * (index - 1);
    }
}
