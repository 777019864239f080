/*
 * Tests drive a visible MonDisplay in a JFrame, doing GUI work on the event dispatch thread
 * through the Gui helpers. Monitor data is written with MonFiles into a temporary directory that
 * each test points the display at. A test clicks buttons or sets fields, then checks the DOM
 * table, the bounds of the plotted paths, the run state or the message shown. open() builds a
 * fresh frame and display before every test. close() resets the start handler, stops the plot
 * timer and disposes the frame, so no display outlives its test.
 */
package icecube.fat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

import org.freehep.graphicsbase.util.export.ExportFileType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MonDisplayTest {

    /**
     * The MBID of the DOM nicknamed Alpha, as the long that MonFiles.record writes into each
     * record header.
     */
    static final long ALPHA = 0x60bc9321cd2aL;

    JFrame frame;
    MonDisplay display;
    File dir;

    @Before
    public void open() throws Exception {
        // A new temporary directory per test, so data files from one test never reach another.
        dir = Files.createTempDirectory("mon").toFile();
        // The display is built on the event dispatch thread, and the test thread receives it
        // through onEdt's return value.
        display = Gui.onEdt(() -> {
            frame = new JFrame("MonDisplay");
            MonDisplay d = new MonDisplay(frame);
            frame.setContentPane(d);
            frame.setSize(850, 700);
            frame.setVisible(true);
            return d;
        });
    }

    @After
    public void close() throws Exception {
        Gui.run(() -> {
            // Resetting to the new state comes before the timer stop and the dispose, matching the
            // order used where a test opens its own display.
            display.startButtonHandler.setNewState();
            display.updatePlotsTimer.stop();
            frame.dispose();
        });
    }

    @Test
    public void startListsTheDOMsAndSortsOnAHeaderClick() throws Exception {
        // The three rows come from the name and position tables the display reads at start-up.
        assertEquals(3, display.domsTable.getRowCount());
        // Sorted by position at start; a DOM without a position comes last.
        assertEquals("01-02", display.domsTable.getValueAt(0, 0));
        assertEquals("beta", display.domsTable.getValueAt(0, 1));
        assertEquals("TP5P0002", display.domsTable.getValueAt(0, 2));
        assertEquals("123456789abc", display.domsTable.getValueAt(0, 3));
        assertEquals("", display.domsTable.getValueAt(2, 0));
        JTableHeader header = display.domsTable.getTableHeader();
        Gui.run(() -> {
            // Clicks 5 px inside the header cell of column 1 (nickname), on the event dispatch
            // thread, which re-sorts the rows by nickname.
            int x = header.getHeaderRect(1).x + 5;
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, x, 5, 1, false));
        });
        assertEquals("Alpha", display.domsTable.getValueAt(0, 1));
        assertEquals("beta", display.domsTable.getValueAt(1, 1));
        assertEquals("Gamma", display.domsTable.getValueAt(2, 1));
    }

    @Test
    public void changeChoosesTheDataDirectory() throws Exception {
        // Gui.choose answers the directory chooser that the button opens with dir.
        Gui.choose(() -> display.monDirButton.doClick(), dir);
        assertEquals(dir, display.monDir);
        assertEquals(dir.toString(), display.monDirField.getText());
    }

    /** Bounds of the data drawn in the given DOM's plot of the given type, or null if none. */
    Rectangle2D bounds(String mbid, int type) {
        for (Component c : display.plotGrid.getComponents()) {
            if (c instanceof MonDisplay.MonDisplayPlot) {
                MonDisplay.MonDisplayPlot p = (MonDisplay.MonDisplayPlot) c;
                // Only the first path of a matching plot is measured, and a plot with no paths is
                // passed over.
                if (p.mbid.equals(mbid) && p.plotType == type && !p.paths.isEmpty()) {
                    Rectangle2D r = ((PlotPanel.Path) p.paths.get(0)).generalPath.getBounds2D();
                    // A flat line of equal values has zero height but positive width and is
                    // accepted. A lone point has zero width and is skipped, so waitFor keeps
                    // polling.
                    if (!r.isEmpty() || r.getWidth() > 0) return r;
                }
            }
        }
        return null;
    }

    @Test
    public void startTracksTheMostRecentDataAndPauses() throws Exception {
        // The run starts on a whole second half an hour ago. The record stamps 3000 + 10 i are not
        // near that time, so the tracker moves them onto the run start.
        double runStart = Math.floor(System.currentTimeMillis() / 1000.) - 1800;
        // The log sits two directories down, so it is found only by scanning subdirectories.
        MonFiles.log(new File(dir, "a/b"), "run7.testdaqcontrollog", runStart, "run7");
        File mon = new File(dir, "a/b/run7.mon");
        for (int i = 0; i < 30; i++) MonFiles.record(mon, ALPHA, 3000 + 10 * i, 2430, -20);
        Gui.run(() -> {
            display.monDir = dir;
            // With the start-up sort by position, row 1 is Alpha (02-01), after beta (01-02).
            display.domsTable.setRowSelectionInterval(1, 1);   // Alpha
            display.startButton.doClick();
        });
        // While tracking, the start button offers to pause.
        assertEquals("Pause", display.startButton.getText());
        // The wait ends once the path spans more than 0.07 h. The full 30 records span 290 s,
        // about 0.0806 h, so most of the file must have been read.
        Gui.waitFor(() -> bounds("60bc9321cd2a", 1) != null
            && bounds("60bc9321cd2a", 1).getWidth() > 0.07);
        Rectangle2D r = bounds("60bc9321cd2a", 1);
        assertEquals(2.7, r.getMaxY(), 1e-4);               // 2430 / 0.9 Hz in kHz
        assertEquals(290 / 3600., r.getWidth(), 1e-4);

        // The plot follows the growing file.
        for (int i = 30; i < 60; i++) MonFiles.record(mon, ALPHA, 3000 + 10 * i, 2430, -20);
        // Thirty more records extend the span to 590 s, about 0.1639 h, which passes the 0.15 h
        // threshold only after the new data is plotted.
        Gui.waitFor(() -> bounds("60bc9321cd2a", 1).getWidth() > 0.15);
        assertEquals(590 / 3600., bounds("60bc9321cd2a", 1).getWidth(), 1e-4);

        // Typing in a field pauses the updates.
        Gui.run(() -> display.maxRateField.dispatchEvent(new KeyEvent(display.maxRateField,
            KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '5')));
        assertEquals(MonDisplay.PAUSED_STATE, display.runState);
        assertEquals("Paused", display.runStateField.getText());
        for (int i = 60; i < 90; i++) MonFiles.record(mon, ALPHA, 3000 + 10 * i, 2430, -20);
        // Five seconds with thirty new records on disk and an unchanged width shows the paused
        // display reads nothing more.
        Thread.sleep(5000);
        assertEquals(590 / 3600., bounds("60bc9321cd2a", 1).getWidth(), 1e-4);
    }

    @Test
    public void startLaysTheTimeAxisDirectlyUnderThePlotsAndPaintsBeforeAnyData() throws Exception {
        Gui.run(() -> {
            display.monDir = dir;
            // With pressure and volts added, the selected DOM gets four plots. The grid is set to
            // 4 rows by 2 columns.
            display.pressCheckBox.setSelected(true);
            display.voltsCheckBox.setSelected(true);
            display.displayNRowsField.setText("4");
            display.displayNColsField.setText("2");
            display.domsTable.setRowSelectionInterval(1, 1);
            display.startButton.doClick();
        });
        // The four plots fill rows 0 to 3 of the first column; the shared time axis follows.
        MonDisplay.MonDisplayPlot axis = null;
        // The plot in text-only mode is the shared time axis; the loop keeps the last one found.
        for (Component c : display.plotGrid.getComponents()) {
            if (c instanceof MonDisplay.MonDisplayPlot && ((MonDisplay.MonDisplayPlot) c).isTextOnlyMode())
                axis = (MonDisplay.MonDisplayPlot) c;
        }
        // gridy 4 puts the axis right below plots at rows 0 to 3, with no empty row between.
        assertEquals(4, ((GridBagLayout) display.plotGrid.getLayout()).getConstraints(axis).gridy);
        // No run has been read, so no plot has its axis labels yet.
        BufferedImage image = new BufferedImage(850, 700, BufferedImage.TYPE_INT_RGB);
        // There is no assertion here; the test fails only if painting throws before any run has
        // been read.
        Gui.run(() -> display.plotGrid.paint(image.createGraphics()));
    }

    @Test
    public void ratesOfTensOfMillionsAreLabelledInFull() throws Exception {
        Gui.run(() -> {
            display.monDir = dir;
            // A 4e7 maximum makes the rate axis run to tens of millions.
            display.maxRateField.setValue(4e7);
            display.domsTable.setRowSelectionInterval(1, 1);
            display.startButton.doClick();
        });
        // tickLabelsVert is private to PlotPanel, so the test reads it by reflection.
        Field labels = PlotPanel.class.getDeclaredField("tickLabelsVert");
        labels.setAccessible(true);
        // The plots get their limits once the tracker has started.
        Gui.waitFor(() -> {
            // Painting on each attempt makes the plots compute their tick labels from the limits
            // they hold by then.
            display.plotGrid.paint(new BufferedImage(850, 700, BufferedImage.TYPE_INT_RGB).createGraphics());
            for (Component c : display.plotGrid.getComponents()) {
                // The check looks only at the first rate plot (type 1) that is not the time axis.
                // Its labels must be whole numbers written out in full.
                if (c instanceof MonDisplay.MonDisplayPlot && ((MonDisplay.MonDisplayPlot) c).plotType == 1
                    && !((MonDisplay.MonDisplayPlot) c).isTextOnlyMode())
                    return Arrays.asList("0", "10000000", "20000000", "30000000", "40000000").equals(labels.get(c));
            }
            return false;
        });
    }

    @Test
    public void startsWithoutATableThatItCannotRead() throws Exception {
        // A table beside the class is read first; these have a wrong header.
        Gui.withTableBeside(MonDisplayTest.class, "nicknames.txt", "mbid\tname\n", () -> {
            // openAfter fails unless exactly this message appears while the display starts.
            MonDisplay d = openAfter("Error while reading nicknames.txt file, will proceed without it.");
            // Without a readable names table, no DOM is listed.
            assertEquals(0, d.domsTable.getRowCount());
            // close() handles only the display built in open(), so this one's timer is stopped
            // here.
            Gui.run(() -> d.updatePlotsTimer.stop());
            return null;
        });
        Gui.withTableBeside(MonDisplayTest.class, "positions.txt", "x\n", () -> {
            MonDisplay d = openAfter("Error while reading positions.txt file, will proceed without it.");
            // Names still load, but the first row has no position.
            assertEquals("", d.domsTable.getValueAt(0, 0));
            Gui.run(() -> {
                d.monDir = dir;
                d.startButton.doClick();
            });
            // A missing positions table does not stop a run from starting.
            assertEquals(MonDisplay.RUNNING_STATE, d.runState);
            Gui.run(() -> { d.startButtonHandler.setNewState(); d.updatePlotsTimer.stop(); });
            return null;
        });
    }

    /** Opens MonDisplay, answers the message that it shows while starting and returns it. */
    static MonDisplay openAfter(String message) throws Exception {
        // Gui.message runs the constructor and returns the text of the message dialog it raises.
        // The reference is filled only once the dialog is answered and the constructor returns,
        // which is why the code waits for it.
        JFrame f = Gui.onEdt(() -> new JFrame("MonDisplay"));
        AtomicReference<MonDisplay> d = new AtomicReference<MonDisplay>();
        assertEquals(message, Gui.message(() -> d.set(new MonDisplay(f))));
        Gui.waitFor(() -> d.get() != null);
        return d.get();
    }

    @Test
    public void startPlotsFromASetStartTime() throws Exception {
        // A fixed past start time. The records use a DOM clock of 5000 + 60 i, so the tracker
        // moves the first of them onto runStart.
        double runStart = 1.7e9;
        MonFiles.log(dir, "testdaq.log", runStart, "old");
        File mon = new File(dir, "old.mon");
        // The DOM clock is not UTC, so the records are moved onto the run start.
        for (int i = 0; i < 20; i++) MonFiles.record(mon, ALPHA, 5000 + 60 * i, 900, 21.5);
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis((long) (runStart * 1000));
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Hours from local midnight to the run start, the same units as the plot's x axis.
        double hours = (runStart - midnight.getTimeInMillis() / 1000.) / 3600.;
        Gui.run(() -> {
            display.monDir = dir;
            display.fixedStartButton.doClick();
            display.startDateField.setValue(midnight.getTime());
            // The window opens half an hour before the run and is two hours wide, so all 20
            // records, spanning 1140 s, fall inside it.
            display.startHourField.setValue(hours - 0.5);
            display.intervalWidthField.setValue(2.0);
            // With rates switched off, no type 1 plot exists, which the final assertion relies on.
            display.ratesCheckBox.setSelected(false);
            display.domsTable.setRowSelectionInterval(1, 1);
            display.startButton.doClick();
        });
        Gui.waitFor(() -> bounds("60bc9321cd2a", 2) != null);
        Rectangle2D r = bounds("60bc9321cd2a", 2);
        assertEquals(hours, r.getMinX(), 1e-4);
        assertEquals(hours + 1140 / 3600., r.getMaxX(), 1e-4);
        // Every record has the same temperature, giving a flat path whose top is 21.5.
        assertEquals(21.5, r.getMaxY(), 1e-6);
        assertEquals(null, bounds("60bc9321cd2a", 1));
    }

    @Test
    public void exportWritesThePlotGridAsPDFAndRemembersTheFolder() throws Exception {
        File pdf = new File(dir, "grid.pdf");
        // Gui.dialogOf clicks and returns the export dialog that opens.
        JDialog dialog = Gui.dialogOf(() -> display.exportButton.doClick());
        JComboBox<?> type = Gui.find(dialog, JComboBox.class);
        assertEquals("Portable Document Format (.pdf)",
            ((ExportFileType) type.getSelectedItem()).getFileFilter().getDescription());
        JTextField file = Gui.find(dialog, JTextField.class);
        // On the first export the proposed file is display.pdf in the working directory.
        assertEquals(new File(System.getProperty("user.dir"), "display.pdf").getPath(), file.getText());
        Gui.run(() -> file.setText(pdf.getPath()));
        // Pressing OK writes the file; the test waits for the dialog to close before reading it.
        Gui.run(() -> Gui.button(dialog, "OK").doClick());
        Gui.waitFor(() -> !dialog.isShowing());
        // ISO-8859-1 maps each byte to one character, so the check sees the raw "%PDF" signature.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        JDialog next = Gui.dialogOf(() -> display.exportButton.doClick());
        // The next export proposes display.pdf in the folder of the previous export.
        assertEquals(new File(dir, "display.pdf").getPath(), Gui.find(next, JTextField.class).getText());
        Gui.run(() -> next.dispose());
    }

    @Test
    public void startExplainsWhatIsWrong() throws Exception {
        // With nothing selected, both buttons refuse with their own message.
        Gui.run(() -> display.domsTable.clearSelection());
        assertEquals("No DOM selected for plot.", Gui.message(() -> display.startButton.doClick()));
        assertEquals("No DOM selected.", Gui.message(() -> display.exportButton.doClick()));
        // Two selected DOMs need more cells than the current grid has.
        Gui.run(() -> display.domsTable.setRowSelectionInterval(0, 1));
        assertEquals("Not enough rows & columns for selected DOMs.",
            Gui.message(() -> display.startButton.doClick()));
        // The start handler is set back to the new state before the later checks.
        Gui.run(() -> display.startButtonHandler.setNewState());
        // A minimum temperature of 50 is refused, while -60 passes the check.
        Gui.run(() -> display.minTempField.setText("50"));
        assertEquals("Invalid temperature limits.", Gui.message(() -> display.startButton.doClick()));
        Gui.run(() -> display.minTempField.setText("-60"));
        Gui.run(() -> display.displayNRowsField.setText("13"));
        // Rows must lie in 1 to 12, so 13 fails; columns must lie in 1 to 5, so 0 fails.
        assertEquals("Invalid number of rows (1-12 allowed).", Gui.message(() -> display.startButton.doClick()));
        Gui.run(() -> display.displayNRowsField.setText("4"));
        Gui.run(() -> display.displayNColsField.setText("0"));
        assertEquals("Invalid number of columns (1-5 allowed).", Gui.message(() -> display.startButton.doClick()));
        // None of the refused starts changed the run state.
        assertEquals(MonDisplay.NEW_STATE, display.runState);
    }
}
