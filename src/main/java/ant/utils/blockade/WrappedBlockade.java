/*
 * Adds geometry queries to a Blockade using its apexes. The apexes become points and outline
 * segments once and are cached in fields. getShortestSegmetToEdge pairs each cached apex with its
 * nearest point on an edge and keeps the shortest pair. getShortestDistanceToPoint measures only
 * to the apexes, not to the outline between them.
 */
package ant.utils.blockade;

import ant.utils.geo.Converter;
import ant.utils.geo.GeoUtils;

import java.util.List;

import rescuecore2.misc.geometry.GeometryTools2D;
import rescuecore2.misc.geometry.Line2D;
import rescuecore2.misc.geometry.Point2D;
import rescuecore2.standard.entities.Blockade;
import rescuecore2.standard.entities.Edge;
import rescuecore2.worldmodel.EntityID;

public class WrappedBlockade extends Blockade {

	private List<Point2D> points;
	private List<Line2D> lines;

	public WrappedBlockade(EntityID id) {
		super(id);
	}

	public WrappedBlockade(Blockade b) {
		super(b);
	}

	/**
	 * Built from getApexes on the first call; later calls return that same list.
	 */
	public List<Point2D> getPoints() {
		if (points == null) {
			points = Converter.generatePoint2Ds(this.getApexes());
		}
		return points;
	}

	public List<Line2D> getLines() {
		if (lines == null) {
			lines = Converter.generateLine2Ds(this.getApexes());
		}
		return lines;
	}

	/**
	 * Returns the segment from the apex nearest the edge to its closest point on the edge. Apexes
	 * for which GeoUtils finds no point are skipped, and null is returned when every apex is
	 * skipped or there are none.
	 */
	public Line2D getShortestSegmetToEdge(Edge edge) {
		Line2D edgeLine = edge.getLine();
		Point2D closestPoint = null;
		Point2D closestPointOnEdge = null;
		double shortestDistance = Double.MAX_VALUE;
		boolean valid = false;
		for (Point2D point : this.getPoints()) {
			Point2D pointOnEdge = GeoUtils.getClosestPointOnSegment(edgeLine,
					point);
			if (pointOnEdge == null) {
				continue;
			}
			double distance = GeometryTools2D.getDistance(point, pointOnEdge);
			if (distance < Double.MAX_VALUE && distance < shortestDistance) {
				valid = true;
				shortestDistance = distance;
				closestPointOnEdge = pointOnEdge;
				closestPoint = point;
			}
		}
		// no apex has a closest point on the edge
		if (valid) {
			return new Line2D(closestPoint, closestPointOnEdge);
		}
		return null;
	}

	/**
	 * The result is the distance to the nearest apex only; with no apexes it stays
	 * Double.MAX_VALUE.
	 */
	public double getShortestDistanceToPoint(Point2D p) {
		double shortestDistance = Double.MAX_VALUE;
		for (Point2D point : this.getPoints()) {
			double distance = GeometryTools2D.getDistance(p, point);
			if (distance < shortestDistance) {
				shortestDistance = distance;
			}
		}
		return shortestDistance;
	}
}
