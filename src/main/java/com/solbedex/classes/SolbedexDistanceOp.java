package com.solbedex.classes;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.distance.DistanceOp;

/**
 * Distance helpers between a fence and a location point. For an area the nearest point lies on
 * its border, so a point inside a polygon is measured to the border rather than getting 0.
 */
public class SolbedexDistanceOp {

	/**
	 * The nearest point of the fence (index 0) and of the point (index 1).
	 */
	public static Coordinate[] nearestPoints(Geometry fence, Geometry point) {
		// For example, a point 10 m inside a square's edge is paired with that edge point, giving
		// 10 m rather than 0. Lines and points are measured as they are.
		Geometry target = fence.getDimension() == 2 ? fence.getBoundary() : fence;
		return DistanceOp.nearestPoints(target, point);
	}

	public static boolean isInside(Geometry fence, Geometry point) {
		// JTS contains is false for a point lying exactly on the fence's border.
		return fence.contains(point);
	}
}
