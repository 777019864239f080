/*
 * Tests MonTracker and MonListener. Each tracker test builds a tree of testdaq logs and .mon files
 * in a new temporary directory, starts a tracker on it, then polls getLastTimeProcessed until the
 * expected time is reached. The points stored per DOM are then checked through the tracker's
 * MonListenerList, and the tracker is always stopped in finally. The last test feeds points to a
 * MonListener directly and reads back the path that makePath builds from them.
 */
package icecube.fat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.geom.PathIterator;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.Test;

public class MonTrackerTest {

    static final double T = 1e8;   // 1973: UTC stamps in 0.1 ns still fit a long

    @Test
    public void readsTheRunsOfTheWindowInTimeOrderAndAlignsTheirClocks() throws Exception {
        // Six runs are laid out; only A and B should ever reach a listener.
        File dir = Files.createTempDirectory("tracker").toFile();
        // A: UTC stamps within 600 s of the run start are kept as they are.
        MonFiles.log(dir, "testdaq.log", T, "a");
        // Six records 10 s apart, at T to T + 50.
        for (int i = 0; i < 6; i++) MonFiles.record(new File(dir, "a.mon"), 0xaL, T + 10 * i, 900, 20);
        // C started before A's last record, so it is skipped.
        MonFiles.log(new File(dir, "c"), "c.testdaqcontrollog", T + 20, "c");
        MonFiles.record(new File(dir, "c/c.mon"), 0xcL, T + 20, 900, 20);
        // B's DOM clock is not UTC: its records are moved so that the first is at the run start.
        MonFiles.log(new File(dir, "b/deeper"), "b.testdaqcontrollog", T + 100, "b");
        // The DOM clock stamps 7000, 7030 and 7060 are expected at T + 100, T + 130 and T + 160.
        for (int i = 0; i < 3; i++) MonFiles.record(new File(dir, "b/deeper/b.mon"), 0xbL, 7000 + 30 * i, 900, 20);
        // Outside the window, not a testdaq log, and no start time: never read.
        MonFiles.log(dir, "late.testdaqcontrollog", T + 1000, "late");
        MonFiles.record(new File(dir, "late.mon"), 0xdL, T + 1000, 900, 20);
        MonFiles.log(dir, "other.log", T + 50, "other");
        MonFiles.record(new File(dir, "other.mon"), 0xeL, T + 50, 900, 20);
        // A log whose first line gives no start time.
        try (FileWriter w = new FileWriter(new File(dir, "x.testdaqcontrollog"))) { w.write("garbage x\n"); }
        MonFiles.record(new File(dir, "x.mon"), 0xfL, T + 60, 900, 20);

        // The window starts at T - 10, so the late run at T + 1000 falls outside it. Subdirectory
        // scanning is not enabled by the last argument, yet the logs under c and b/deeper are
        // still expected to be read.
        MonTracker tracker = new MonTracker(dir, T - 10, 500, false);
        MonListenerList listeners = tracker.getMonListenerList();
        tracker.start();
        try {
            // Waits up to 100 × 100 ms for B's last record at T + 160, the latest time in the
            // tree.
            for (int i = 0; i < 100 && tracker.getLastTimeProcessed() < T + 160; i++) Thread.sleep(100);
            assertEquals(T + 160, tracker.getLastTimeProcessed(), 1e-6);
            assertEquals(times(T, T + 10, T + 20, T + 30, T + 40, T + 50), times(listeners.get("00000000000a")));
            assertEquals(times(T + 100, T + 130, T + 160), times(listeners.get("00000000000b")));
            for (String other : new String[] {"00000000000c", "00000000000d", "00000000000e", "00000000000f"}) {
                // Listener keys are 12 lowercase hex digits with leading zeros. A DOM that was
                // never read has no listener at all.
                assertNull(other, listeners.get(other));
            }
        } finally {
            tracker.exit();
        }
    }

    /**
     * Turns the expected times into a list comparable with the listener's points.
     */
    static List<Double> times(double... t) {
        List<Double> list = new ArrayList<Double>();
        for (double x : t) list.add(x);
        return list;
    }

    static List<Double> times(MonListener listener) {
        List<Double> list = new ArrayList<Double>();
        // The points in the order the listener received them.
        for (Object p : listener.points) list.add(((MonTracker.Point) p).time);
        return list;
    }

    @Test
    public void decodesTheMonitorRecord() throws Exception {
        File dir = Files.createTempDirectory("tracker").toFile();
        MonFiles.log(dir, "testdaq.log", T, "r");
        // Expected decoding of this record: 2430 counts give 2700 Hz, the pressure field gives 100
        // kPa, and the HV field of 2800 gives 1400 V.
        MonFiles.record(new File(dir, "r.mon"), 0x60bc9321cd2aL, T, 2430, -21.5);
        MonTracker tracker = new MonTracker(dir, T - 10, 500, false);
        // The log's start time has English names, whatever the machine's language.
        Locale locale = Locale.getDefault();
        // A German default locale checks that the English date in the log is still parsed. The
        // finally block restores the locale.
        Locale.setDefault(Locale.GERMANY);
        tracker.start();
        try {
            for (int i = 0; i < 100 && tracker.getLastTimeProcessed() < T; i++) Thread.sleep(100);
            MonTracker.Point p = (MonTracker.Point) tracker.getMonListenerList().get("60bc9321cd2a").points.get(0);
            assertEquals(2700, p.speRate, 1e-3);
            assertEquals(-21.5, p.temperature, 1e-6);
            assertEquals(100, p.pressure, 1e-3);
            assertEquals(1400, p.pmtHV, 1e-6);
        } finally {
            Locale.setDefault(locale);
            tracker.exit();
        }
    }

    @Test
    public void pollsAGrowingRunWithoutLosingAPartlyWrittenRecordOrHoldingTheLogOpen() throws Exception {
        File dir = Files.createTempDirectory("tracker").toFile();
        File log = MonFiles.log(dir, "testdaq.log", T, "g");
        File mon = new File(dir, "g.mon");
        MonFiles.record(mon, 0xaL, T, 900, 20);
        File second = new File(dir, "second");
        // The second record is written to a scratch file only to get its bytes.
        MonFiles.record(second, 0xaL, T + 10, 900, 20);
        byte[] record = Files.readAllBytes(second.toPath());
        // Only the first 20 of the 102 bytes are appended, leaving a partial record at the end of
        // the .mon file.
        Files.write(mon.toPath(), Arrays.copyOf(record, 20), StandardOpenOption.APPEND);
        MonTracker tracker = new MonTracker(dir, T - 10, 500, false);
        MonListenerList listeners = tracker.getMonListenerList();
        tracker.start();
        try {
            for (int i = 0; i < 100 && tracker.getLastTimeProcessed() < T; i++) Thread.sleep(100);
            // The extra half second lets the tracker poll while the partial record is still there.
            Thread.sleep(500);
            Files.write(mon.toPath(), Arrays.copyOfRange(record, 20, record.length), StandardOpenOption.APPEND);
            MonFiles.record(mon, 0xaL, T + 20, 900, 20);
            for (int i = 0; i < 100 && tracker.getLastTimeProcessed() < T + 20; i++) Thread.sleep(100);
            // The record completed later must still appear, once and in order, before the third.
            assertEquals(times(T, T + 10, T + 20), times(listeners.get("00000000000a")));
        } finally {
            tracker.exit();
        }
        // Waits up to 10 s for the tracker thread to end, so that no handle is open at the count.
        tracker.join(10000);
        // Each rescan of the tree reads the log's first line, and closes it again.
        assertEquals(0, openHandles(log));
    }

    /**
     * Counts this process's descriptors in /proc/self/fd that link to the file. This depends on a
     * Linux /proc, and a link that cannot be read counts as no match.
     */
    static long openHandles(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try { return Files.readSymbolicLink(fd).equals(target); } catch (IOException e) { return false; }
            }).count();
        }
    }

    MonTracker.Point point(double time, float rate, float hv) {
        // The tracker with a null directory exists only to create the inner Point. Temperature is
        // fixed at -30 for the flag 2 check.
        MonTracker.Point p = new MonTracker(null, 0, 0, false).new Point();
        p.time = time;
        p.speRate = rate;
        p.pmtHV = hv;
        p.temperature = -30;
        return p;
    }

    /** The path as (segment type, x, y) triples. */
    static List<String> segments(MonListener listener, int flag) {
        List<String> list = new ArrayList<String>();
        float[] c = new float[6];
        for (PathIterator it = listener.makePath(1000, 1000, 1000 + 7200, flag).getPathIterator(null);
             !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // Only the first coordinate pair is kept. Every segment type other than SEG_MOVETO is
            // written as L.
            list.add((type == PathIterator.SEG_MOVETO ? "M " : "L ") + c[0] + " " + c[1]);
        }
        return list;
    }

    @Test
    public void makePathJoinsPointsLessThanATenthOfAnHourApart() {
        MonListener listener = new MonListener();
        listener.saveMonitorData(point(1000 - 60, 100, 100));      // before the window
        listener.saveMonitorData(point(1000, 2500, 1200));
        // 180 s is 0.05 h, below the 0.1 h gap limit, so a line joins the two points. The next gap
        // of 360 s is exactly 0.1 h and starts a new segment, so joining needs a gap strictly
        // below 0.1 h.
        listener.saveMonitorData(point(1000 + 180, 3000, 1250));   // 0.05 h later: joined
        listener.saveMonitorData(point(1000 + 540, 3500, 1300));   // 0.1 h later: a new segment
        listener.saveMonitorData(point(1000 + 720, 3600, 1300));
        // 360 s comes before the previous point at 720 s, so the path jumps back with a move. The
        // following 36 s gap (0.01 h) is joined.
        listener.saveMonitorData(point(1000 + 360, 4000, 1350));   // back in time: a new segment
        listener.saveMonitorData(point(1000 + 396, 4100, 1350));
        listener.saveMonitorData(point(1000 + 7300, 100, 100));    // after the window
        List<String> expected = new ArrayList<String>();
        expected.add("M 0.0 2.5");
        expected.add("L 0.05 3.0");
        expected.add("M 0.15 3.5");
        expected.add("L 0.2 3.6");
        expected.add("M 0.1 4.0");
        expected.add("L 0.11 4.1");
        assertEquals(expected, segments(listener, 1));
        // Flag 4 plots HV in thousands: 1250 becomes 1.25.
        assertEquals("L 0.05 1.25", segments(listener, 4).get(1));
        assertEquals("M 0.0 -30.0", segments(listener, 2).get(0));
        assertEquals("M 0.0 0.0", segments(listener, 7).get(0));
        // The last time is that of the last saved point, even though that point lies outside the
        // plotted window.
        assertEquals(Double.valueOf(1000 + 7300), listener.getLastTime());
    }
}
