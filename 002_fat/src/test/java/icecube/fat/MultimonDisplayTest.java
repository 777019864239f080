/*
 * Drives the MultimonDisplay panel inside a shown frame. Each test writes a lux run under run1,
 * plus a single-line moni file from far outside the listed month. It picks the directory and dates
 * through the UI, presses List, and then checks the DOM table, the plot pages, the exports and the
 * optical sensitivity window. Swing work goes through the Gui helpers on the event thread, and
 * private fields are read by reflection through field().
 */
package icecube.fat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MultimonDisplayTest {

    JFrame frame;
    MultimonDisplay display;
    File dir;

    @Before
    public void open() throws Exception {
        dir = Files.createTempDirectory("moni").toFile();
        MoniFiles.luxRun(new File(dir, "run1"));
        // Outside the listed interval.
        MoniFiles.write(new File(dir, "0000000000cc.moni"), "1100000000 500 -20 101 1300\n");
        // The panel and frame are built on the event thread, and the panel is returned, so both
        // fields are set before any test step runs.
        display = Gui.onEdt(() -> {
            frame = new JFrame("MultimonDisplay");
            MultimonDisplay d = new MultimonDisplay(frame);
            frame.setContentPane(d);
            frame.setSize(875, 750);
            frame.setVisible(true);
            return d;
        });
    }

    @After
    public void close() throws Exception {
        // The lux window is a separate frame, so it is disposed as well, when one was opened.
        Gui.run(() -> {
            if (display.opticalSensitivityDisplay != null) display.opticalSensitivityDisplay.frame.dispose();
            frame.dispose();
        });
    }

    /**
     * Climbs the superclasses, because the plot fields checked below may be declared in a parent
     * class. The NoSuchFieldException is rethrown only after Object has been searched, and
     * setAccessible opens private fields.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) throw e;
            }
        }
    }

    void click(String button) throws Exception {
        // doClick runs the button's action listeners at once, on the event thread.
        Gui.run(() -> Gui.button(display, button).doClick());
    }

    void check(String box, boolean selected) throws Exception {
        Gui.run(() -> {
            for (Component c : all(display)) {
                // Every checkbox with that label anywhere in the panel is set.
                if (c instanceof JCheckBox && ((JCheckBox) c).getText().equals(box)) ((JCheckBox) c).setSelected(selected);
            }
        });
    }

    void set(String field, Object value) throws Exception {
        JFormattedTextField f = (JFormattedTextField) field(display, field);
        // setValue sets the formatted field's committed value directly, without any typing.
        Gui.run(() -> f.setValue(value));
    }

    /**
     * Depth-first list of c and all its descendants.
     */
    static List<Component> all(Component c) {
        List<Component> list = new ArrayList<Component>();
        list.add(c);
        if (c instanceof java.awt.Container) {
            for (Component child : ((java.awt.Container) c).getComponents()) list.addAll(all(child));
        }
        return list;
    }

    /** Chooses the data directory and lists the DOMs of December 2026. */
    void list() throws Exception {
        // Gui.choose clicks Change and answers the chooser with dir.
        Gui.choose(() -> Gui.button(display, "Change").doClick(), dir);
        // clear() leaves midnight. The second set() reuses the same Calendar and only replaces the
        // date.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.DECEMBER, 1);
        set("minDesiredDateField", c.getTime());
        c.set(2026, Calendar.DECEMBER, 31);
        set("maxDesiredDateField", c.getTime());
        click("List");
    }

    Set<Long> selectedMBIDs() {
        Set<Long> set = new HashSet<Long>();
        // Selected view rows are mapped through doms.getMBIDAt, so the set names DOMs rather than
        // positions.
        for (int row : display.domsTable.getSelectedRows()) set.add(display.doms.getMBIDAt(row));
        return set;
    }

    @Test
    public void listFindsTheDOMsOfTheIntervalAndSortingKeepsTheSelection() throws Exception {
        list();
        assertEquals(dir, display.moniDir);
        // Three DOMs are listed: the reference board, Beta and Alpha. The cc file lies outside the
        // interval and is left out.
        assertEquals(3, display.domsTable.getRowCount());
        assertEquals(Arrays.asList("00-01", "01-02", ""), Arrays.asList(
            display.domsTable.getValueAt(0, 0), display.domsTable.getValueAt(1, 0), display.domsTable.getValueAt(2, 0)));
        assertEquals("TP5P0002", display.domsTable.getValueAt(1, 2));
        assertEquals("123456789abc", display.domsTable.getValueAt(1, 3));
        // Selects Beta and the row below it, then clicks once on the header of column 1 to sort by
        // it.
        Gui.run(() -> display.domsTable.setRowSelectionInterval(1, 2));
        JTableHeader header = display.domsTable.getTableHeader();
        Gui.run(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), 0, header.getHeaderRect(1).x + 5, 5, 1, false)));
        // alpha comes before WisDOM, so the order is not a case-sensitive one, which would put
        // lower case last. The selection follows the DOMs: Beta and Alpha are now rows 0 and 1.
        assertEquals("alpha", display.domsTable.getValueAt(0, 1));
        assertEquals("WisDOM", display.domsTable.getValueAt(2, 1));
        assertEquals(new HashSet<Long>(Arrays.asList(MoniFiles.BETA, MoniFiles.ALPHA)), selectedMBIDs());
        assertArrayEquals(new int[] {0, 1}, display.domsTable.getSelectedRows());
    }

    List<Component> pages() throws Exception {
        return Arrays.asList(((JPanel) field(display, "allPagesPanel")).getComponents());
    }

    @Test
    public void displayPlotsTheCheckedTypesInPagesOfRowsAndColumns() throws Exception {
        list();
        Gui.run(() -> display.domsTable.setRowSelectionInterval(1, 1));
        check("Rate histogram", true);
        check("Pressures", true);
        check("Voltages", true);
        check("DOM ID", false);
        set("displayNRowsField", 3);
        set("displayNColsField", 2);
        set("fontSizeField", 10);
        click("Display");
        // Five plot types fit on one page of six cells, so the sixth cell is a filler and not a
        // plot.
        assertEquals(1, pages().size());
        Component[] cells = ((JPanel) pages().get(0)).getComponents();
        assertEquals(6, cells.length);
        assertFalse(cells[5] instanceof MultimonDisplayPlot);
        for (int i = 0; i < 5; i++) {
            MultimonDisplayPlot plot = (MultimonDisplayPlot) cells[i];
            // With DOM ID unchecked the title has no MBID.
            assertEquals("01-02 / Beta", field(plot, "plotTitle"));
            assertEquals(10, plot.getFont().getSize());
        }
        // Rate, histogram, temperature, pressure and voltage, in that order.
        assertEquals("Rate (kHz)", field(cells[0], "axisLabelVert"));
        assertEquals("N / 1000", field(cells[1], "axisLabelVert"));
        assertEquals("Temp (C)", field(cells[2], "axisLabelVert"));
        assertEquals("Pressure (kPa)", field(cells[3], "axisLabelVert"));
        assertEquals("Voltage (kV)", field(cells[4], "axisLabelVert"));
        // Dark, beacon and monochromator stretches are black, green and red.
        Set<Color> colors = new HashSet<Color>();
        double max = 0;
        for (Object p : ((MultimonDisplayPlot) cells[0]).paths) {
            colors.add(((PlotPanel.Path) p).color);
            max = Math.max(max, ((PlotPanel.Path) p).generalPath.getBounds2D().getMaxY());
        }
        assertEquals(new HashSet<Color>(Arrays.asList(Color.black, Color.green, Color.red)), colors);
        // The highest rate point is the beacon's 3800 Hz, plotted in kHz as 3.8.
        assertEquals(3.8, max, 1e-6);
    }

    @Test
    public void rateLimitsOfTensOfMillionsAreLabelledInFull() throws Exception {
        list();
        Gui.run(() -> display.domsTable.setRowSelectionInterval(1, 1));
        set("maxRateField", 4e7);
        click("Display");
        Component rate = ((JPanel) pages().get(0)).getComponent(0);
        // Paints once into an off-screen image before tickLabelsVert is read.
        Gui.run(() -> rate.paint(new BufferedImage(rate.getWidth(), rate.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
        // At 4e7 the labels are written out in full digits, not in exponent form.
        assertEquals(Arrays.asList("0", "10000000", "20000000", "30000000", "40000000"), field(rate, "tickLabelsVert"));
    }

    @Test
    public void exportNamesTheFileByMBIDWithoutANamesTable() throws Exception {
        // A table beside the class is read first; this one cannot be read.
        Gui.withTableBeside(MultimonDisplayTest.class, "nicknames.txt", "mbid\tnickname\n", () -> {
            AtomicReference<MultimonDisplay> d = new AtomicReference<MultimonDisplay>();
            // The unreadable table shows an error dialog while the display is built. waitFor then
            // lets the constructor finish before the new panel replaces the one from open().
            String message = Gui.message(() -> d.set(new MultimonDisplay(frame)));
            assertTrue(message, message.startsWith("Error while reading nicknames.txt file:"));
            Gui.waitFor(() -> d.get() != null);
            display = d.get();
            return null;
        });
        Gui.run(() -> { frame.setContentPane(display); frame.validate(); });
        list();
        Gui.run(() -> display.domsTable.setRowSelectionInterval(0, 0));
        click("Display");
        JFileChooser chooser = Gui.find(Gui.dialogOf(() -> Gui.button(display, "Export").doClick()), JFileChooser.class);
        // Without a names table, the suggested file name is the MBID in hex followed by .png.
        File png = new File(dir, DOMNames.longToString(display.doms.getMBIDAt(0)) + ".png");
        assertEquals(png.getName(), chooser.getSelectedFile().getName());
        Gui.run(() -> { chooser.setSelectedFile(png); chooser.approveSelection(); });
        Gui.waitFor(() -> png.exists());
    }

    @Test
    public void exportWritesPdfAndPsAsOneFileAndImagesPerPage() throws Exception {
        list();
        Gui.run(() -> display.domsTable.setRowSelectionInterval(1, 1));
        set("displayNRowsField", 1);
        click("Display");
        // With a single row per page, Beta's plots take two pages.
        assertEquals(2, pages().size());
        for (String ext : new String[] {"pdf", "ps", "eps", "gif", "png"}) {
            Gui.choose(() -> Gui.button(display, "Export").doClick(), new File(dir, "beta." + ext));
        }
        String pdf = new String(Files.readAllBytes(new File(dir, "beta.pdf").toPath()), "ISO-8859-1");
        // The \b keeps "/Type /Pages" from being counted, so the count is the number of page
        // objects.
        assertEquals(2, pdf.split("/Type /Page\\b").length - 1);
        String ps = new String(Files.readAllBytes(new File(dir, "beta.ps").toPath()), "ISO-8859-1");
        assertEquals(2, ps.split("%%Page:").length - 1);
        // The table pairs each extension with the start of its file. ISO-8859-1 maps byte 0x89 to
        // U+0089, so the PNG signature compares as text.
        String[] magic = {"eps", "%!PS-Adobe", "gif", "GIF8", "png", "\u0089PNG"};
        for (int i = 0; i < magic.length; i += 2) {
            // Single-page formats write beta-1 and beta-2 instead of the plain name.
            assertFalse(new File(dir, "beta." + magic[i]).exists());
            for (int page = 1; page <= 2; page++) {
                byte[] bytes = Files.readAllBytes(new File(dir, "beta-" + page + "." + magic[i]).toPath());
                assertTrue(magic[i], new String(bytes, "ISO-8859-1").startsWith(magic[i + 1]));
            }
        }
    }

    @Test
    public void luxShowsTheOpticalSensitivityOfTheSelectedDOMs() throws Exception {
        list();
        // Rows 0 and 1 before any sort hold the reference board and Beta.
        Gui.run(() -> display.domsTable.setRowSelectionInterval(0, 1));   // the reference board and Beta
        click("Lux");
        OpticalSensitivityDisplay lux = display.opticalSensitivityDisplay;
        assertTrue(lux.frame.isShowing());
        Gui.run(() -> lux.searchButton.doClick());
        TableModel runs = lux.luxRunsTableModel;
        assertEquals(1, runs.getRowCount());
        assertEquals(new SimpleDateFormat("yyyy.MM.dd-HH:mm").format(new java.util.Date((long) (MoniFiles.T0 * 1000))),
            runs.getValueAt(0, 1));
        // -21.0 is the mean of Beta's -20 and Alpha's -22 as written by luxRun.
        assertEquals("-21.0", runs.getValueAt(0, 2));   // the reference board left out
        Gui.run(() -> {
            // Ticks the run's checkbox in column 0, then displays it.
            runs.setValueAt(Boolean.TRUE, 0, 0);
            lux.displayButton.doClick();
        });
        assertEquals(2, lux.allPagesPanel.getComponentCount());   // a page for each DOM
        Component[] cells = ((JPanel) lux.allPagesPanel.getComponent(1)).getComponents();
        OpticalSensitivityText header = (OpticalSensitivityText) cells[0];
        OpticalSensitivityPlot plot = (OpticalSensitivityPlot) cells[1];
        // This is the area of a spherical cap: (1 - cos θ) · 2π · r², with θ = 0.87267 and r =
        // 16.51.
        double area = (1 - Math.cos(0.8726666666666666)) * 2 * 3.1416 * 16.51 * 16.51;
        double effic400 = 100 * 30 * TestStationCalibration.getCalibSensitivity(MoniFiles.REF, null) / area;
        assertEquals(effic400, plot.getEfficiency(400), 1e-6);
        // The other wavelengths scale by Beta's QE relative to 400 nm: 0.10/0.25 at 340 and
        // 0.18/0.25 at 360.
        assertEquals(effic400 * 0.10 / 0.25, plot.getEfficiency(340), 1e-6);
        assertEquals(effic400 * 0.18 / 0.25, plot.getEfficiency(360), 1e-6);
        // Half of the 400 nm QE is 0.125, which lies between 0.10 at 340 and 0.18 at 360. Linear
        // interpolation gives 340 + 20 · 0.025/0.08 = 346.25.
        assertEquals(346.25, plot.getLambdaHalf(), 1e-6);
        assertEquals("PSL1", plot.getStationName());
        assertEquals(-20, plot.getTemperature(), 1e-9);
        // There is one point for each of the four wavelengths.
        assertEquals(4, plot.points.size());

        BufferedImage image = new BufferedImage(header.getWidth(), header.getHeight(), BufferedImage.TYPE_INT_RGB);
        Gui.run(() -> header.paint(image.getGraphics()));
        // More than 100 dark pixels show that the header drew text.
        assertTrue(darkPixels(image) > 100);

        File pdf = new File(dir, "lux.pdf");
        Gui.choose(() -> lux.exportButton.doClick(), pdf);
        String written = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(written.startsWith("%PDF") && written.trim().endsWith("%%EOF"));

        Gui.run(() -> frame.setVisible(false));
        // The lux window's button brings the hidden main frame back.
        Gui.run(() -> lux.mainWindowButton.doClick());
        assertTrue(frame.isVisible());
    }

    static int darkPixels(BufferedImage image) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            // Only the lowest byte, the blue channel, is tested against 128.
            for (int y = 0; y < image.getHeight(); y++) if ((image.getRGB(x, y) & 0xff) < 128) n++;
        }
        return n;
    }
}
