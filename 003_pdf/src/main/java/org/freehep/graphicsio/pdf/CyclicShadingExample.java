/*
 * Writes a one-page PDF in which a clipped rectangle is filled with a single axial shading whose
 * colours repeat as a cyclic GradientPaint does. The page, its resources and its content stream
 * are referred to by name before their own objects are written. The content stream paints the
 * shading Sh1. The resources dictionary defines Sh1 from a stitching function that PDFDelayUtils
 * builds from the paint and the bounds.
 */
package org.freehep.graphicsio.pdf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a one-page PDF that paints a cyclic GradientPaint over a rectangle as an axial shading,
 * with the stitching function of PDFDelayUtils. Usage: CyclicShadingExample output.pdf
 */
public class CyclicShadingExample {

    /** WriteContext for the DeviceRGB colour space. */
    static final class RGBContext extends PDFDelayUtils.WriteContext {
        RGBContext(PDFWriter pdf) {
            super(pdf);
        }

        double[] getRange() {
            return PDFDelayUtils.DEFAULT_RANGE;
        }

        /**
         * Scales each 0–255 channel to 0–1, so red gives {1, 0, 0}. The same shared3 array is
         * filled and returned on every call, so a caller must use or copy it before the next call.
         */
        double[] asArray(Color c) {
            shared3[0] = c.getRed() / 255.0;
            shared3[1] = c.getGreen() / 255.0;
            shared3[2] = c.getBlue() / 255.0;
            return shared3;
        }

        String getColorSpace() {
            return "DeviceRGB";
        }
    }

    /** Writes a page that shows the cyclic paint over bounds, with a margin of bounds.x, bounds.y. */
    static void write(OutputStream out, GradientPaint paint, Rectangle bounds) throws IOException {
        PDFWriter pdf = new PDFWriter(out);
        RGBContext ctx = new RGBContext(pdf);

        PDFDocInfo info = pdf.openDocInfo("DocInfo");
        info.setTitle("Cyclic GradientPaint as an axial shading");
        pdf.close(info);
        PDFCatalog catalog = pdf.openCatalog("Catalog", "Pages");
        pdf.close(catalog);
        PDFPageTree pages = pdf.openPageTree("Pages", null);
        pages.addPage("Page");
        pdf.close(pages);
        PDFPage page = pdf.openPage("Page", "Pages");
        // The media box adds the bounds' offset as a margin on both sides: bounds (40, 40, 320,
        // 220) give a 400 by 300 page.
        page.setMediaBox(0, 0, 2 * bounds.x + bounds.width, 2 * bounds.y + bounds.height);
        page.setResources("Resources");
        page.setContents("Contents");
        pdf.close(page);

        PDFStream contents = pdf.openStream("Contents");
        contents.save();
        // The bounds become the clip, and the path is ended without being painted, so sh fills
        // only that rectangle. Save and restore keep the clip to this block.
        contents.rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
        contents.clip();
        contents.endPath();
        contents.shade(pdf.name("Sh1"));
        contents.restore();
        pdf.close(contents);

        // The Entry carries an identity transform, and the reference returned here is handed to
        // writeCyclicShading as the shading's function.
        PDFRef function = ctx.addFunction(
            new PDFDelayUtils.Entry("Gradient", paint, bounds, new AffineTransform()), true);
        PDFDictionary resources = pdf.openDictionary("Resources");
        PDFDictionary shadings = resources.openDictionary("Shading");
        // FunctionData.newInstance fixes the axis, the number of mirrored segments and the
        // direction of the first one for these bounds.
        PDFDelayUtils.writeCyclicShading("Sh1", ctx,
            PDFDelayUtils.FunctionData.newInstance(paint, bounds), function, shadings);
        resources.close(shadings);
        pdf.close(resources);
        // Closing with the catalog and doc info names finishes the file. It comes last, after
        // every object those refer to has been written.
        pdf.close("Catalog", "DocInfo");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: CyclicShadingExample output.pdf");
            System.exit(1);
        }
        // Red at (100, 100) and blue at (140, 130) with cyclic set, so the colours mirror back and
        // forth along that direction.
        GradientPaint paint = new GradientPaint(100, 100, Color.red, 140, 130, Color.blue, true);
        // try-with-resources closes the file even when writing throws.
        try (OutputStream out = new FileOutputStream(args[0])) {
            write(out, paint, new Rectangle(40, 40, 320, 220));
        }
    }
}
