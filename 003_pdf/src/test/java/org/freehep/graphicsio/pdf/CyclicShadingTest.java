/*
 * Checks that a cyclic horizontal GradientPaint over a 300 by 100 rectangle becomes an axial
 * shading made of mirrored segments. One test writes the whole PDF through CyclicShadingExample
 * and reads its numeric arrays back with array. The others call FunctionData.newInstance directly.
 * They check where the first segment starts, how many segments cover the bounds and whether the
 * first one runs from color1 to color2.
 */
package org.freehep.graphicsio.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CyclicShadingTest {

    static final Rectangle BOUNDS = new Rectangle(0, 0, 300, 100);

    /**
     * Finds the first "/key [ ... ]" in the text and parses its whitespace-separated numbers; the
     * test fails with the key as message if there is none.
     */
    static double[] array(String pdf, String key) {
        Matcher m = Pattern.compile("/" + key + " \\[([^\\]]*)\\]").matcher(pdf);
        assertTrue(key, m.find());
        String[] words = m.group(1).trim().split("\\s+");
        double[] values = new double[words.length];
        for (int i = 0; i < words.length; i++) values[i] = Double.parseDouble(words[i]);
        return values;
    }

    @Test
    public void examplePaintsTheMirroredCyclesOverTheBounds() throws Exception {
        // Color1 at x = 100 and color2 at x = 150, repeating every 50 points, mirrored.
        GradientPaint paint = new GradientPaint(100, 0, Color.red, 150, 0, Color.blue, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CyclicShadingExample.write(out, paint, BOUNDS);
        // ISO-8859-1 maps each byte to one char, so any byte in the streams still gives searchable
        // text.
        String pdf = out.toString("ISO-8859-1");

        assertTrue(pdf.contains("/Sh1 sh"));
        // ShadingType 2 is the PDF axial shading, and FunctionType 3 is the stitching function
        // that joins the segments.
        assertTrue(pdf.contains("/ShadingType 2"));
        assertTrue(pdf.contains("/ColorSpace /DeviceRGB"));
        assertTrue(pdf.contains("/FunctionType 3"));
        assertArrayEquals(new double[] {1, 0, 0}, array(pdf, "C0"), 1e-4);
        assertArrayEquals(new double[] {0, 0, 1}, array(pdf, "C1"), 1e-4);
        // Six segments of 50 points from x = 0 to 300, the first running from color1 to color2.
        assertArrayEquals(new double[] {0, 0, 300, 0}, array(pdf, "Coords"), 1e-3);
        // Six 50-point segments on a 300-point axis give stitching bounds at each sixth. x = 0
        // lies two mirrored periods of 100 before x = 100, so it is red and the first segment runs
        // forward.
        assertArrayEquals(new double[] {1 / 6., 2 / 6., 3 / 6., 4 / 6., 5 / 6.}, array(pdf, "Bounds"), 1e-4);
        // Each segment's domain is encoded as 0 1 or 1 0 in turn, which mirrors every second
        // segment.
        assertArrayEquals(new double[] {0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0}, array(pdf, "Encode"), 0);
        Matcher functions = Pattern.compile("/Functions \\[((\\d+ 0 R ?)+)\\]").matcher(pdf);
        assertTrue(functions.find());
        // Splitting on R leaves one piece per "n 0 R" reference, since Java drops trailing empty
        // pieces.
        assertEquals(6, functions.group(1).split("R").length);
    }

    /**
     * Checks the axis end points, that the axis lies along y = 0, the segment count and the
     * direction of the first segment.
     */
    static void assertSegments(PDFDelayUtils.FunctionData fd, double fromX, double toX, int count, boolean forward) {
        assertEquals(fromX, fd.ds_srcX, 1e-9);
        assertEquals(toX, fd.ds_tgtX, 1e-9);
        assertEquals(0, fd.ds_srcY, 1e-9);
        assertEquals(0, fd.ds_tgtY, 1e-9);
        assertEquals(count, fd.count);
        assertEquals(forward, fd.startInDirection);
    }

    /**
     * The mirrored period is 100 points, and the first segment starts at the last 50-point step at
     * or before x = 0. For red at 125 that step is -25. It lies 150 before red and so is a blue
     * point, which makes the first segment run backwards. The span from -25 to 325 holds 7
     * segments.
     */
    @Test
    public void segmentsStartWhereTheMirroredCycleMeetsTheBounds() {
        // The paint's start inside the bounds, a reversed first segment.
        assertSegments(PDFDelayUtils.FunctionData.newInstance(
            new GradientPaint(125, 0, Color.red, 175, 0, Color.blue, true), BOUNDS), -25, 325, 7, false);
        // The paint before the bounds: color2 at x = -20, so the first segment runs backwards.
        assertSegments(PDFDelayUtils.FunctionData.newInstance(
            new GradientPaint(-170, 0, Color.red, -120, 0, Color.blue, true), BOUNDS), -20, 330, 7, false);
        // The paint after the bounds: color1 at x = -30, a forward first segment.
        assertSegments(PDFDelayUtils.FunctionData.newInstance(
            new GradientPaint(470, 0, Color.red, 520, 0, Color.blue, true), BOUNDS), -30, 320, 7, true);
        // ds_bnds widens the bounds in x to the ends of the segments and keeps y from 0 to 100.
        PDFDelayUtils.FunctionData fd = PDFDelayUtils.FunctionData.newInstance(
            new GradientPaint(125, 0, Color.red, 175, 0, Color.blue, true), BOUNDS);
        assertArrayEquals(new int[] {-25, 0, 325, 100}, fd.ds_bnds);
    }

    @Test
    public void coincidentPointsGiveOneForwardSegmentWithoutBounds() {
        // Both points are equal, so the paint has no direction to repeat along. The result is one
        // forward segment and a null ds_bnds.
        PDFDelayUtils.FunctionData fd = PDFDelayUtils.FunctionData.newInstance(
            new GradientPaint(10, 10, Color.red, 10, 10, Color.blue, true), BOUNDS);
        assertEquals(1, fd.count);
        assertTrue(fd.startInDirection);
        assertEquals(null, fd.ds_bnds);
    }
}
