package com.dallavan.superapplocker.security.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

/** 
 * Helpers for drawing circular arcs built from cubic Bezier segments.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class ArcUtil {

	private ArcUtil() {
	}

	/**
	 * Draws an arc with :start_angle in degrees and :sweep_angle in degrees.
	 *
	 * @param canvas Canvas
	 * @param center Center of the circle that the arc is part of
	 * @param radius Radius of the circle that the arc is part of
	 * @param start_angle Where the arc starts, in degrees
	 * @param sweep_angle How much to bend the arc, in degrees
	 * @param paint Paint
	 */
	public static void drawArc(Canvas canvas, PointF center, float radius, float start_angle, float sweep_angle, Paint paint) {
	    drawArcSegmented(canvas, center, radius, start_angle, sweep_angle, paint, 8, false);
	}

	public static void drawArcSegmented(Canvas canvas, PointF center, float radius, float start_angle, float sweep_angle, Paint paint, int segments, boolean fixed) {
			if (sweep_angle == 0f) {
			    final PointF p = pointOnCircleDegrees(center, radius, start_angle);
			    canvas.drawPoint(p.x, p.y, paint);
			} else {
			    final Path arc_path = arcPathDegrees(center, radius, start_angle, sweep_angle, segments, fixed, null);
			    canvas.drawPath(arc_path, paint);		
			}	
	}

	private static final double TWO_PI = Math.toRadians(360);

	// Maps any angle into [0, 2π); for example -0.5 becomes 2π - 0.5. The equality check folds a
	// result that rounds to exactly 2π back to 0.
	public static double normalizeAngle(double angle) {
		angle = angle % TWO_PI;
		if (angle < 0) {
			angle += TWO_PI;
		}
		if (angle == TWO_PI) {
			return 0;
		} else {
			return angle;
		}
	}
		
	
	// Angle is in radians, measured from +x toward +y. With y growing downward on screen, positive
	// angles turn clockwise.
	public static PointF pointOnCircle(PointF center, float radius, double angle) {
	    return new PointF(
	        (float)(center.x + (radius * Math.cos(angle))),
	        (float)(center.y + (radius * Math.sin(angle)))
	    );
	}
	
	public static PointF pointOnCircleDegrees(PointF center, float radius, float angle) {
		return pointOnCircle(center, radius, Math.toRadians(angle));
	}
	
	
	public static void addArcSegment(Path path, PointF center, PointF a, PointF b, boolean move) {
		// approximates the arc from a to b around center with a single cubic curve
		if (move) {
		    path.moveTo(a.x, a.y);
	    }
	    // Equal endpoints would make the denominator of k zero. Only the optional moveTo is
	    // applied.
	    if (a.equals(b)) {
	    	return;
	    }

	    final double a1 = a.x - center.x;
	    final double b1 = a.y - center.y;
	    final double a2 = b.x - center.x;
	    final double b2 = b.y - center.y;
	    final double q1 = a1*a1+b1*b1;
	    final double q2 = a1*a2+q1+b1*b2;
	    // Control-arm factor for one cubic. Quarter circle, a=(r,0), b=(0,r): q1=q2=r²,
	    // sqrt(2r⁴)-r² ≈ 0.414r², times 4/3 ≈ 0.552r², divided by r² gives k ≈ 0.552.
	    final double k = (Math.sqrt(q1*2.0*q2) - q2)*(4./3.) / (a1*b2-b1*a2);
	    final float ctr_1x = (float)(center.x + a1 - k * b1);
	    final float ctr_1y = (float)(center.y + b1 + k * a1);
	    final float ctr_2x = (float)(center.x + a2 + k * b2);
	    final float ctr_2y = (float)(center.y + b2 - k * a2);
	    
	    path.cubicTo(ctr_1x, ctr_1y, ctr_2x, ctr_2y, b.x, b.y);
	}
	
	public static Path arcPath(PointF center, float radius, double startAngle, double sweepAngle, int resolution, boolean fixed, Path path) {
		path = (path != null ? path : new Path());
	    if (sweepAngle == 0) {
	        return path;
	    }
	    // A sweep no longer than one step, or a resolution below 1, becomes a single cubic
	    // segment.
	    if (resolution < 1 || Math.abs(sweepAngle) <= (TWO_PI / resolution)) {
	        final PointF a = pointOnCircle(center, radius, startAngle);
	        final PointF b = pointOnCircle(center, radius, startAngle+sweepAngle);
	        addArcSegment(path, center, a, b, true);
	    } else {
	        final double angle_step = TWO_PI / resolution;
		    double angle = normalizeAngle(startAngle);
	        PointF a = pointOnCircle(center, radius, angle);
	  		path.moveTo(a.x, a.y);
	        if (fixed) {
	        	// step along multiples of angle_step until the end angle is reached
	        	final boolean forward = sweepAngle > 0;
	        	final double end = angle + sweepAngle;
		        while(true) {
		            // Segment joints snap to multiples of angle_step, so the same circle gets the
		            // same joints whatever the start angle. The last segment is cut short at the
		            // end angle.
		            double next = (forward ? Math.ceil(angle / angle_step) : Math.floor(angle / angle_step)) * angle_step;
		            if (angle == next) {
		                next += (forward ? 1.0 : -1.0) * angle_step;
		            }
		            angle = next;
		            final boolean last = forward ? end <= angle : end >= angle;
		            final PointF b = pointOnCircle(center, radius, last ? end : angle);
			        addArcSegment(path, center, a, b, false);
		            if (last) {
		                break;
		            }
		            a = b;
		        }
	        } else {
	        	// The sweep is split into equal steps. With resolution 8 (45° steps), 270° gives 6
	        	// steps of 45° and 100° gives 3 steps of about 33.3°.
	        	int num_segments = Math.abs((int) Math.ceil(sweepAngle / angle_step));
	        	final double step = sweepAngle / num_segments;
		        for (int i = 0; i < num_segments; i += 1) {
		            angle += step;
		            final PointF b = pointOnCircle(center, radius, angle);
			        addArcSegment(path, center, a, b, false);
		            a = b;
		        }
	        }
	    }
	    return path;
	}

	public static Path arcPathDegrees(PointF center, float radius, float startAngle, float sweepAngle, int resolution, boolean fixed, Path path) {
		return arcPath(center, radius, Math.toRadians(startAngle), Math.toRadians(sweepAngle), resolution, fixed, path);
	}

}
