package org.freehep.graphicsio.pdf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/* package */ class PDFDelayUtils {

    static final double[] DEFAULT_DOMAIN = new double[] {0.0, 1.0};
    static final double[] DEFAULT_RANGE = new double[] {0.0, 1.0, 0.0, 1.0, 0.0, 1.0};

    private PDFDelayUtils() {}
	
    /**
     * Writes an axial shading whose stitching function repeats the single function shadingRef
     * fd.count times, alternating direction. This yields a reflected cycle. fd.count must be at
     * least 1, or the arrays below fail.
     */
    static void writeCyclicShading(
    		String name,
    		final WriteContext ctx,
    		final FunctionData fd,
    		final PDFRef shadingRef,
    		final PDFDictionary resPat) throws IOException {
    	
    	PDFDictionary pattern = resPat.openDictionary(name);
    	pattern.entry("ShadingType", 2);
    	pattern.entry("ColorSpace", ctx.pdf.name(ctx.getColorSpace()));
    	pattern.entry("Coords", ctx.getCoords(fd));
    	pattern.entry("Domain", DEFAULT_DOMAIN);
    	
    	//write the function dictionary
    	final PDFDictionary function = pattern.openDictionary("Function");
    	function.entry("FunctionType", 3);
    	function.entry("Domain", DEFAULT_DOMAIN);
    	function.entry("Range", ctx.getRange());
    	
    	//compute function divisions (determined by number of segments)
    	final double interval = 1d / fd.count;
    	// A type 3 function with count segments needs count-1 inner bounds, spaced evenly over the
    	// unit domain. With count 4 these are 0.25, 0.5 and 0.75. If count is 1 the array is
    	// empty.
    	final double[] bd = new double[fd.count - 1];
    	for (int i = 0; i < bd.length; i++) {
    		bd[i] = (i + 1) * interval;
    	}
    	function.entry("Bounds", bd);
    	
    	//specify the encode array, including the per segment direction
    	final double[] enc = new double[2 * fd.count];
    	boolean dir = fd.startInDirection;
    	for (int i = 0; i < enc.length; i++) {
    		// Each segment has a pair of encode values: (0,1) when running forwards and (1,0) when
    		// reversed. The direction flips after each pair, so adjacent segments mirror one
    		// another. With count 3 and a forward start this gives 0,1,1,0,0,1.
    		enc[i] = (i % 2 == 0) ? (dir ? 0d : 1d) : (dir ? 1d : 0d);
    		if (i % 2 == 1) dir = !dir;
    	}
    	function.entry("Encode", enc);

    	//every segment uses the same linear function
    	final PDFRef[] fns = new PDFRef[fd.count];
    	// Every slot points at the same function object; the encode array alone reverses alternate
    	// segments.
    	for (int i = 0; i < fns.length; i++) {
    		fns[i] = shadingRef;
    	}
    	function.entry("Functions", fns);
    	pattern.close(function);
    	resPat.close(pattern);
    }

    /**
     * This is a rotation by the unit gradient direction about a device-space origin. The toGs
     * methods invert the toDs methods, provided cos and sin form a unit vector.
     */
    private static final class Transform {
		private final double cos;
		private final double sin;
		private final double ds_tx;
		private final double ds_ty;
		Transform(double cos, double sin, double tx, double ty) {
			this.cos = cos;
			this.sin = sin;
			this.ds_tx = tx;
			this.ds_ty = ty;
		}
		/**
		 * Applies the inverse rotation after the translation, so the gradient direction maps onto
		 * the positive gs x axis.
		 */
		double toGsX(double x, double y) {
			return cos * (x - ds_tx) + sin * (y - ds_ty);
		}
		double toGsY(double x, double y) {
			return -sin * (x - ds_tx) + cos * (y - ds_ty);
		}
		double toDsX(double x, double y) {
			return cos * x - sin * y + ds_tx;
		}
		double toDsY(double x, double y) {
			return sin * x + cos * y + ds_ty;
		}
	}

	static final class FunctionData {
    	/** the x coordinate of the starting point in device space */
    	final double ds_srcX;
    	/** the y coordinate of the starting point in device space */
    	final double ds_srcY;
    	/** the x coordinate of the end point in device space */
    	final double ds_tgtX;
    	/** the y coordinate of the end point in device space */
    	final double ds_tgtY;
    	/** the clip bounds of the axial shading in device space*/
    	final int[] ds_bnds;
    	/** number of segments in the function */
    	final int count;
    	/** whether the first segment is running in the positive direction */
    	final boolean startInDirection;
    	
    	/**
    	 * Used for the solid-colour fallback: one forward segment with no bounds.
    	 */
    	private FunctionData(double dsSx, double dsSy, double dsEx, double dsEy) {
			this(dsSx, dsSy, dsEx, dsEy, 1, true, null);
		}
    	
    	private FunctionData(
        		double dsSx, double dsSy, double dsEx, double dsEy,
        		int count,
        		boolean dir,
        		double[] dsBnds) {        		
        	
        	this.ds_srcX = dsSx;
        	this.ds_srcY = dsSy;
        	this.ds_tgtX = dsEx;
        	this.ds_tgtY = dsEy;
        	if (dsBnds == null) {
        		this.ds_bnds = null;
        	} else {
        		this.ds_bnds = new int[4];
        		// Min corners are floored and max corners are ceiled, so the integer box fully
        		// contains the fractional one.
        		ds_bnds[0] = (int) Math.floor(dsBnds[0]);
        		ds_bnds[1] = (int) Math.floor(dsBnds[1]);
        		ds_bnds[2] = (int) Math.ceil(dsBnds[2]);
        		ds_bnds[3] = (int) Math.ceil(dsBnds[3]);
        	}
        	this.count = count;
        	this.startInDirection = dir;
        }

    	/**
    	 * Generates an instance of {@link FunctionData} carrying the information that
    	 * is required for GradientPaint instances in order to render them as
    	 * PDF shading patterns.
    	 * 
    	 * @param gp the source gradient paint instance
    	 * @param dsBnds the bounds of the area to be rendered (in the current transform)
    	 * @return a new {@link FunctionData} instance
    	 */
    	static FunctionData newInstance(GradientPaint gp, Rectangle dsBnds) {
    		//obtain the end and start points of the gradient paint
        	final Point2D onP1 = gp.getPoint1();
        	final Point2D onP2 = gp.getPoint2();
        	final double onX = onP1.getX();
        	final double onY = onP1.getY();
        	final double onX2 = onP2.getX();
        	final double onY2 = onP2.getY();
        	
        	//calculate distance in device space of segment between points
        	final double sgLenSq = (onX2 - onX) * (onX2 - onX) + (onY2 - onY) * (onY2 - onY);
        	
        	//if the two points are coincident no coordinate transformation is possible, draw a solid color
        	if (sgLenSq == 0) {
        		// Coincident points give no direction. The result carries count 1 and null bounds,
        		// so callers must handle a missing clip.
        		return new FunctionData(onX, onY, onX2, onY2);
        	}
        	//length of segment in device space
        	final double sgLen = Math.sqrt(sgLenSq);
        	
        	final double ds_clpX = dsBnds.getX();
    		final double ds_clpY = dsBnds.getY();
    		final double ds_clpW = dsBnds.getWidth();
    		final double ds_clpH = dsBnds.getHeight();
    		
    		//obtain transform between device space and the gradient space
    		final Transform gradTx = new Transform(
    				//normalize the scale by the segment length
    				(onX2 - onX) / sgLen,
    				(onY2 - onY) / sgLen,
    				//use midpoint as translation
    				ds_clpX + ds_clpW * 0.5,
    				ds_clpY + ds_clpH * 0.5
    		);
    		
    		//transform clip corner coordinates into gs space to find bounds in gs space
    		//(i.e. local space of the segment)
    		final double[][] corners = new double[4][2];
    		corners[0][0] = gradTx.toGsX(ds_clpX, ds_clpY);
    		corners[0][1] = gradTx.toGsY(ds_clpX, ds_clpY);
    		corners[1][0] = gradTx.toGsX(ds_clpX + ds_clpW, ds_clpY);
    		corners[1][1] = gradTx.toGsY(ds_clpX + ds_clpW, ds_clpY);
    		corners[2][0] = gradTx.toGsX(ds_clpX + ds_clpW, ds_clpY + ds_clpH);
    		corners[2][1] = gradTx.toGsY(ds_clpX + ds_clpW, ds_clpY + ds_clpH);
    		corners[3][0] = gradTx.toGsX(ds_clpX, ds_clpY + ds_clpH);
    		corners[3][1] = gradTx.toGsY(ds_clpX, ds_clpY + ds_clpH);

        	final double[] bnds = new double[4];
    		calcBounds(corners, bnds);
        	
        	final double gnsXmin = bnds[0];
    		final double gnsYmin = bnds[1];
    		final double gnsXmax = bnds[2];
    		final double gnsYmax = bnds[3];
        	

    		//we want to map the converted line onto the x axis, so get length of direction vector here
    		final double ds_lineX1 = gradTx.toDsX(gnsXmin, gnsYmin);
    		final double ds_lineY1 = gradTx.toDsY(gnsXmin, gnsYmin);
    		final double ds_lineX2 = gradTx.toDsX(gnsXmax, gnsYmin);
    		final double ds_lineY2 = gradTx.toDsY(gnsXmax, gnsYmin);
    		final double dx = ds_lineX2 - ds_lineX1;
    		final double dy = ds_lineY2 - ds_lineY1;
    		final double lenSq = dx * dx + dy * dy;
        	//if the line is degenerate, resort to solid color
        	if (lenSq == 0) {
        		return new FunctionData(onX, onY, onX2, onY2);        		
        	}
        	
        	
        	//calculate the start of the line as an offset from the start of the gradient
        	final double offset = ((onX - ds_lineX1) * dx + (onY - ds_lineY1) * dy) / lenSq;
        	
        	//find the gs projection of the start point in the direction of gradient, then find 
        	//the distance to the min and max along the axis
        	final double prjX = ds_lineX1 + dx * offset;
        	final double prjY = ds_lineY1 + dy * offset;
        	final double gs_prjX = gradTx.toGsX(prjX, prjY);
        			
        	//now compute the start and end of the line in direction space
        	final double gs_srcX;
        	final double gs_tgtX;
        	
        	int count;
        	boolean dir;
        	if (gs_prjX < gnsXmin) {
        		//the projection lies before the minimum: step forward by whole multiples of sgLen
        		//to find the source point, then cover up to the maximum
        		double m = Math.floor((gnsXmin - gs_prjX) / sgLen);
        		gs_srcX = m * sgLen + gs_prjX;
        		// Ceil makes the segments reach at least to gnsXmax. The target can overshoot the
        		// clip, and the extra area is covered by the bounds computed afterwards.
        		count = (int) Math.ceil((gnsXmax - gs_srcX) / sgLen);
        		gs_tgtX = count * sgLen + gs_srcX;
        		//find out if the first direction is forwards or backwards
        		dir = ((int) m % 2 == 0);
        	} else if (gs_prjX > gnsXmax) {
        		double n = Math.floor((gs_prjX - gnsXmax) / sgLen);
        		gs_tgtX = gs_prjX - n * sgLen;
        		count = (int) Math.ceil((gs_tgtX - gnsXmin) / sgLen);
        		gs_srcX = gs_tgtX - count * sgLen;
        		// Backing off count segments from the target puts the source count segments
        		// earlier, so the first segment's parity is n plus count.
        		dir = (((int) n + count) % 2 == 0);
        	} else {
        		//the projection lies between the two points on the line, from origin
        		//move down and up to obtain min and max offsets. 
        		double m = Math.ceil((gs_prjX - gnsXmin) / sgLen);
        		gs_srcX = gs_prjX - m * sgLen;
        		double n = Math.ceil((gnsXmax - gs_prjX) / sgLen);
        		gs_tgtX = gs_prjX + n * sgLen;        		
        		//count is the distance from minimal to maximal offsets
        		count = (int) Math.round((gs_tgtX - gs_srcX) / sgLen);
        		// Stepping back m segments from the projection flips the orientation m times, so
        		// an even m starts forwards.
        		dir = (int) m % 2 == 0;
        	}
        	
        	//transform coordinates in gs space back to device space to get start and end coordinates
        	final double dsSx = gradTx.toDsX(gs_srcX, gnsYmin);
    		final double dsSy = gradTx.toDsY(gs_srcX, gnsYmin);
    		final double dsEx = gradTx.toDsX(gs_tgtX, gnsYmin);
    		final double dsEy = gradTx.toDsY(gs_tgtX, gnsYmin);
    		
    		//conversely, we can also use the same corners when reverse-transforming back to ds
    		corners[0][0] = dsSx;
    		corners[0][1] = dsSy;
    		corners[1][0] = dsEx;
    		corners[1][1] = dsEy;
    		corners[2][0] = gradTx.toDsX(gs_tgtX, gnsYmax);
    		corners[2][1] = gradTx.toDsY(gs_tgtX, gnsYmax);
    		corners[3][0] = gradTx.toDsX(gs_srcX, gnsYmax);
    		corners[3][1] = gradTx.toDsY(gs_srcX, gnsYmax);
    		// Reuses the scratch arrays: the gs rectangle swept by the segments is mapped back to
    		// device space, and its bounding box is stored in bnds.
    		calcBounds(corners, bnds);
    		
    		return new FunctionData(dsSx, dsSy, dsEx, dsEy, count, dir, bnds);
    	}
    	
    	/**
    	 * Writes xmin, ymin, xmax, ymax into bnds, seeded from the first corner. corners must hold
    	 * at least one point.
    	 */
    	private static void calcBounds(double[][] corners, double[] bnds) {
    		bnds[0] = bnds[2] = corners[0][0];
    		bnds[1] = bnds[3] = corners[0][1];
    		for (int i = 1; i < corners.length; i++) {
    			double x = corners[i][0];
    			if (bnds[2] < x) bnds[2] = x;
    			if (bnds[0] > x) bnds[0] = x;
    			double y = corners[i][1];
    			if (bnds[3] < y) bnds[3] = y;
    			if (bnds[1] > y) bnds[1] = y;
    		}
    	}
    }

    static abstract class WriteContext {

    	/**
    	 * Identifies a cached function by the RGB of both end colours, ignoring alpha, so
    	 * gradients sharing colour pairs share one function.
    	 */
    	private static final class ColorKey {

    		private final int r0, g0, b0;
    		private final int r1, g1, b1;
            private final int hashCode;

    		ColorKey(Color c0, Color c1) {
    			r0 = c0.getRed(); g0 = c0.getGreen(); b0 = c0.getBlue();
    			r1 = c1.getRed(); g1 = c1.getGreen(); b1 = c1.getBlue();
                // The fields are final, so the hash is computed once.
                hashCode = hashCodeImpl();
    		}

            public int hashCode() {
                return hashCode;
            }

            private int hashCodeImpl() {
                return ((((r0 * 31 + g0) * 31 + b0) * 31 + r1) * 31 + g1) * 31 + b1;
            }

    		public boolean equals(Object o) {
    			if (this == o) return true;
    			if (o == null || getClass() != o.getClass()) return false;
    			ColorKey other = (ColorKey) o;
    			if (b0 != other.b0) return false;
    			if (b1 != other.b1) return false;
    			if (g0 != other.g0) return false;
    			if (g1 != other.g1) return false;
    			if (r0 != other.r0) return false;
    			if (r1 != other.r1) return false;
    			return true;
    		}
    		
    	}

		final PDFWriter pdf;
		
		/**
		 * Maps ColorKey to PDFRef, so functions are written once per context.
		 */
		final Map functions;
		/**
		 * These are scratch buffers reused on every call. Callers must consume a returned array
		 * before the next call overwrites it.
		 */
		final double[] shared3;
		final double[] shared4;
        final double[] shared6;

		WriteContext(PDFWriter pdf) {
			this.pdf = pdf;
			functions = new HashMap();
			shared3 = new double[3];
			shared4 = new double[4];
            shared6 = new double[6];
		}
    	
		double[] getCoords(Entry entry) {
			final Point2D p0 = entry.paint.getPoint1();
	    	final Point2D p1 = entry.paint.getPoint2();
	    	shared4[0] = p0.getX();
	    	shared4[1] = p0.getY();
	    	shared4[2] = p1.getX();
	    	shared4[3] = p1.getY();
	    	return shared4;
		}
		
		double[] getCoords(FunctionData data) {
			shared4[0] = data.ds_srcX;
	    	shared4[1] = data.ds_srcY;
	    	shared4[2] = data.ds_tgtX;
	    	shared4[3] = data.ds_tgtY;
	    	return shared4;
		}
    	
    	
    	PDFRef addFunction(Entry entry, boolean dir) throws IOException {
    		// Reversed directions swap the colours under a different name suffix, so each
    		// orientation gets its own cached function.
    		if (dir) return addFunction(entry.paint.getColor1(), entry.paint.getColor2(), entry.name + "Function0");
    		else return addFunction(entry.paint.getColor2(), entry.paint.getColor1(), entry.name + "Function1");
    	}
    	
    	/**
    	 * Obtains a reference for an exponential function that performs a linear
    	 * color interpolation from <code>c0</code> to <code>c1</code>.
    	 * Functions are cached by their color pair and re-used.
    	 * @param c0 the source color
    	 * @param c1 the end color
    	 * @param name the name under which a new function is written
    	 * @return an instance of a function
    	 */
    	private PDFRef addFunction(Color c0, Color c1, String name) throws IOException {
    		final ColorKey key = new ColorKey(c0, c1);
    		PDFRef ref = (PDFRef) functions.get(key);
    		// On a cache hit the name argument is ignored and the earlier reference is returned.
    		if (ref == null) {
    			final PDFDictionary function = pdf.openDictionary(name);
    	    	function.entry("FunctionType", 2);
    	    	function.entry("Domain", DEFAULT_DOMAIN);
    	    	function.entry("Range", getRange());
    	    	function.entry("C0", asArray(c0));
    	    	function.entry("C1", asArray(c1));
    	    	// An exponent of 1 makes the interpolation between C0 and C1 linear.
    	    	function.entry("N", 1);
    	    	pdf.close(function);
    	    	ref = pdf.ref(name);
    	    	functions.put(key, ref);
    		}
    		return ref;
    	}

    	abstract double[] getRange();
    	abstract double[] asArray(Color c);
    	abstract String getColorSpace();

    }

    static final class Entry {
    	final GradientPaint paint;
    	final Rectangle bnds;
    	final AffineTransform transform;
    	final String name;
    	/**
    	 * Nothing in these classes reads or writes this field; its meaning is set elsewhere.
    	 */
    	byte state;
    	Entry(String name, GradientPaint paint, Rectangle bnds, AffineTransform transform) {
    		this.paint = paint;
    		this.bnds = bnds;
    		this.transform = transform;
    		this.name = name;
    	}
    }

}
