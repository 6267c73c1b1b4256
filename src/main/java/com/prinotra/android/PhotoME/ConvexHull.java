/*
 * Collects points in insertion order and exports them as an interleaved x, y float array. Point
 * orders itself by polar angle about the origin. isClockwise classifies the turn through three
 * points by the sign of a cross product.
 */
package com.prinotra.android.PhotoME;

import java.util.ArrayList;
import java.util.List;

public class ConvexHull
{
	final class Point implements Comparable<Point>
	{
		public float x;
		public float y;
		
		private Point pivot = null;
		
		private double angleTo(Point compPoint)
		{
			double angleTo = Double.NaN;
			float dx = compPoint.x - this.x;
			float dy = compPoint.y - this.y;
			
			angleTo = Math.atan2(dy, dx);

			// negative angles are mapped to 2pi plus the angle, inside [0, 2*pi)
			if (angleTo < 0)
			{
				angleTo = 2 * Math.PI + angleTo;
			}
			
			return angleTo;
		}
		
		public Point(float x, float y)
		{
			this.x = x;
			this.y = y;
		}
		
		@Override
		public final int compareTo(Point p)
		{
			// pivot is assigned only here, so points are always ordered by angle around (0, 0).
			// Points at the same angle compare equal whatever their distance.
			if(pivot==null)
			{
				pivot = new Point(0,0);
			}
			
			return Double.valueOf(pivot.angleTo(this)).compareTo(pivot.angleTo(p));
		}
		
		@Override
		public final boolean equals(Object ap) 
		{
			boolean bRet = false;
			
			if(ap instanceof Point) 
			{
				Point p = (Point) ap;
				// Exact float comparison: points must match bit for bit in value to be equal.
				bRet =  (p.x == this.x && p.y == this.y);
			}

		  	return bRet;
		}
	}
	
	private List<Point> points = new ArrayList<Point>();
	
	public final void clear()
	{
		points.clear();
	}
	
	public final void addPoint(float x, float y)
	{
		points.add(new Point(x, y));
	}
	
	public final int size()
	{
		return points.size();
	}
	
	public final float[] toFloatArray()
	{
		int pointCount = points.size();
		
		// Two floats per point: 3 points give 6 values, x0, y0, x1, y1, x2, y2.
		float[] floatArray = new float[pointCount*2];
		
		int index = 0;
		
		for(int i=0; i<pointCount; i++)
		{
			floatArray[index++] = points.get(i).x;
			floatArray[index++] = points.get(i).y;
		}
		
		return floatArray;
	}
	
	public static boolean isClockwise(Point p0, Point p1, Point p2)
	{
		boolean bRet = false;
		
		// This is the z component of (p1 - p0) x (p2 - p0). For p0 (0,0), p1 (1,0) and p2 (0,1) it
		// is 1, so the result is true. Collinear points give 0 and therefore false.
		double fltCheck = (p1.x - p0.x)*(p2.y - p0.y) - (p1.y - p0.y)*(p2.x - p0.x);
	
		if(fltCheck > 0)
		{
			bRet=true;
		}
		
		return bRet;
	}
}
