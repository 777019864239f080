/*
 * Checks where a TextPanel draws text laid out on a column grid by painting it into an image and
 * finding which pixel columns turn dark. Each test builds panels through darkColumns, whose script
 * prints the lines. It then compares the first or last dark column with the 200-pixel width, the
 * column fractions or the widths measured from printed text.
 */
package icecube.fat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import org.junit.Test;

public class TextPanelTest {

    /** The dark columns of the panel after the script printed into it: {first, last}. */
    static int[] darkColumns(Consumer<TextPanel> script) throws Exception {
        // The script is run from refreshText, so its printing reaches the panel whenever the panel
        // calls that method.
        TextPanel panel = new TextPanel() {
            protected void refreshText() {
                script.accept(this);
            }
        };
        panel.setFont(new Font("Dialog", Font.PLAIN, 12));
        panel.setSize(200, 60);
        BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
        // Painting goes through Gui.run so that it happens on the event thread. A new TYPE_INT_RGB
        // image starts black, so the scan can only find the text if paint fills a light background
        // first.
        Gui.run(() -> panel.paint(image.getGraphics()));
        int first = -1, last = -1;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 60; y++) {
                // Only the blue byte is tested: a pixel whose blue is below 128 counts as dark, so
                // black text qualifies and a white background does not. Both ends stay -1 when no
                // pixel is dark.
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    if (first < 0) first = x;
                    last = x;
                }
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void gridColumnsAlignTheirTexts() throws Exception {
        int[] left = darkColumns(p -> {
            p.setColumnWidthsByFraction(new float[] {0.5f, 0.5f});
            p.printToNextColumn("", 0);
            p.printToNextColumn("MM", 0);
            p.processLine();
        });
        // Two half-width columns are 100 pixels each, so left-aligned "MM" after an empty first
        // column must start within 3 pixels of x = 100.
        assertTrue(left[0] >= 100 && left[0] < 103);
        int[] right = darkColumns(p -> {
            p.setColumnWidthsByFraction(new float[] {0.5f, 0.5f});
            p.printToNextColumn("MM", 2);
            p.processLine();
        });
        // Alignment 2 puts "MM" against the right edge of column 0, so it ends a few pixels before
        // x = 100.
        assertTrue(right[1] < 100 && right[1] > 96);
        int[] centred = darkColumns(p -> {
            p.setColumnWidthsByFraction(new float[] {0.5f, 0.5f});
            p.stopGrid();
            p.printToNextColumn("ignored", 0);
            p.print("MM", 1);
            p.processLine();
        });
        // After stopGrid the next-column call must draw nothing, and alignment 1 centres "MM" on
        // the full width, so first + last + 1 comes to 200 within 2.
        assertEquals(200, centred[0] + centred[1] + 1, 2);
    }

    @Test
    public void columnWidthsFromTextPlaceTheGridAndRangesSpanColumns() throws Exception {
        int[] sized = darkColumns(p -> {
            p.setColumnWidthsByFraction(new float[] {0.1f, 0.1f, 0.1f});
            p.printToNextColumn("MMMM", 0);
            p.printToNextColumn("M", 0);
            p.printToNextColumn("MM", 0);
            p.setColumnWidthsFromText(10, 2);   // the grid ends at the right edge
            // deleteLine drops the measuring line, so only the lines printed after it are painted.
            p.deleteLine();
            p.setGridRange(1, 2);
            p.printToNextColumn("M", 2);        // column 1
            p.printToNextColumn("M", 2);        // column 2
            p.printToNextColumn("M", 2);        // past the range: not shown
            p.processLine();
        });
        // The range ends with column 2, whose right edge is the panel's edge, so the right-aligned
        // "M" ends just inside x = 200.
        assertTrue(sized[1] < 200 && sized[1] > 196);
        int m = darkColumns(p -> { p.print("MM", 0); p.processLine(); })[1] + 1;   // width of "MM"
        // Column 1 is "M" + 10 wide and ends where column 2, "MM" + 10 wide, begins.
        int column1End = 200 - (m + 10);
        // Worked example: if "MM" were 20 pixels wide, column 2 would be 30 wide and column 1
        // would end at 170.
        int[] range = darkColumns(p -> {
            p.setColumnWidthsByFraction(new float[] {0.1f, 0.1f, 0.1f});
            p.printToNextColumn("MMMM", 0);
            p.printToNextColumn("M", 0);
            p.printToNextColumn("MM", 0);
            p.setColumnWidthsFromText(10, 2);
            p.deleteLine();
            p.printToRange("M", 0, 1, 2);
            p.processLine();
        });
        // The right edge of "M" must lie within 4 pixels before column 1 ends, so the range that
        // reaches to column 1 places it right-aligned there.
        assertTrue(range[1] < column1End && range[1] > column1End - 4);
    }
}
