package com.prinotra.android.PhotoME;

/**
 * A closed polygon given as (x, y) pairs, used to hit-test photos drawn through a matrix.
 */
public class Polygon {
    private float[] points;
    private int count;

    public Polygon(float[] points, int count) {
        this.points = points;
        this.count = count;
    }

    /**
     * Even-odd rule: a ray from the point to the right crosses the edges an odd number of times
     * when the point is inside.
     */
    public boolean contains(float x, float y) {
        boolean inside = false;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            float xi = points[i * 2], yi = points[i * 2 + 1];
            float xj = points[j * 2], yj = points[j * 2 + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
                inside = !inside;
        }
        return inside;
    }
}
