/*
 * Checks how moni files and lux logs are read, each test writing small files into its own
 * temporary directory so the expected values can be traced by hand. It covers min/max binning
 * split at lux changes, rereading a file that grew into a window, the parser's binary seek, the
 * directory search with rescans, lux-log intervals and runs, and dark and lit rate averages of a
 * full lux run.
 */
package icecube.fat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The rules of reading moni files and lux logs. */
public class MoniReadingTest {

    /**
     * Gives each call a new empty directory, so the directory searches never see another test's
     * files.
     */
    File dir() throws Exception {
        return Files.createTempDirectory("moni").toFile();
    }

    @Test
    public void minMaxBinsCloseAfterDeltaTAndAtEachLuxChange() throws Exception {
        File dir = dir();
        StringBuilder moni = new StringBuilder();
        // There are 30 samples from 1000 to 1290, 10 s apart, with rates 1000 to 30000. Only time
        // and rate are written.
        for (int i = 0; i < 30; i++) moni.append((1000 + 10 * i) + " " + 1000 * (i + 1) + "\n");
        MultimonReader reader = new MultimonReader(MoniFiles.write(new File(dir, "00000000000a.moni"), moni.toString()));
        // Dark from 995, source 1 (400 nm) from 1105 and source 2 (350 nm) from 1205.
        MoniFiles.write(new File(dir, "lux.log"), "995 0\n1105 1 400 1\n1205 2 350 1\n");
        // ymin and ymax come back in thousands (rate 1000 shows as 1). The third bin holds only
        // samples 1090 and 1100, because the next sample, 1110, lies past the lux change at 1105.
        // A new bin of type 1 starts there.
        assertEquals(Arrays.asList("999-1040 1-5 0", "1040-1080 6-9 0", "1080-1100 10-11 0",
            "1100-1140 12-15 1", "1140-1180 16-19 1", "1180-1200 20-21 1",
            "1200-1240 22-25 2", "1240-1280 26-29 2", "1280-1290 30-30 2"), bins(reader.rateMinMaxList(1000, 1300, 45)));
        // A window that ends before the file keeps its last, open bin.
        assertEquals(Arrays.asList("999-1040 1-5 0", "1040-1080 6-9 0", "1080-1100 10-11 0",
            "1100-1140 12-15 1", "1140-1150 16-16 1"), bins(reader.rateMinMaxList(1000, 1150, 45)));
        // A window holding no samples gives null, while a window with samples but no temperature
        // field gives an empty list.
        assertNull(reader.rateMinMaxList(0, 500, 45));
        assertTrue(reader.tempMinMaxList(1000, 1300, 45).isEmpty());   // the lines stop after the rate
    }

    /**
     * Turns each Point into "tmin-tmax ymin-ymax type", with every number truncated to an int, so
     * that whole lists compare as strings.
     */
    static List<String> bins(List<?> points) {
        List<String> bins = new ArrayList<String>();
        for (Object o : points) {
            MultimonReader.Point p = (MultimonReader.Point) o;
            bins.add((int) p.tmin + "-" + (int) p.tmax + " " + (int) p.ymin + "-" + (int) p.ymax + " " + p.type);
        }
        return bins;
    }

    @Test
    public void averagesAndHistogramsAreReadAgainOnceTheFileGrewIntoTheirWindow() throws Exception {
        // Samples are written as they are taken: the window ends after the first reading, and
        // before the file changes again.
        double now = Math.floor(System.currentTimeMillis() / 1000.);
        File f = MoniFiles.write(new File(dir(), "00000000000a.moni"), (long) (now - 20) + " 1000\n");
        // The modification time is set explicitly, which keeps the test independent of the
        // filesystem clock's resolution.
        f.setLastModified((long) now * 1000);
        MultimonReader reader = new MultimonReader(f);
        assertEquals(1, reader.averageRate(now - 30, now + 50).navg);
        assertEquals(1, reader.rateHistogram(10, 0, 10, now - 30, now + 50).getContentSum(), 0);
        // The appended sample at now + 40 lies inside the window. The new modification time, now +
        // 100, lies past the window's end.
        Files.write(f.toPath(), ((long) (now + 40) + " 3000\n").getBytes(), StandardOpenOption.APPEND);
        f.setLastModified((long) (now + 100) * 1000);
        // The same window is read through rateMinMaxList before the averages and the histogram are
        // asked again; those then count both samples.
        reader.rateMinMaxList(now - 30, now + 50, 10);
        assertEquals(2, reader.averageRate(now - 30, now + 50).navg);
        assertEquals(2, reader.rateHistogram(10, 0, 10, now - 30, now + 50).getContentSum(), 0);
    }

    @Test
    public void skipToTimeSeeksTheLineJustBeforeTheTime() throws Exception {
        File dir = dir();
        // The lines have 5, 2, 0 (blank), 3 and 6 fields, with times 100, 110, 120 and 130.
        File f = MoniFiles.write(new File(dir, "a.moni"), "100 1 2 3 4\n110 5\n\n120 6 7\n130 8 9 10 11 12\n");
        MultimonBufferedParser parser = new MultimonBufferedParser(f);
        // 125 moves to the last line before it, 120. That line has three fields, so nFound is 3
        // and the temperature is 7.
        parser.skipToTime(125);
        assertTrue(parser.parseNextLine());
        assertEquals(120, parser.time, 0);
        assertEquals(3, parser.nFound);
        assertEquals(7, parser.temperature, 0);
        // The time must be strictly earlier, so 120 lands on 110. The blank line after it then
        // reads with nFound 0.
        parser.skipToTime(120);
        parser.parseNextLine();
        assertEquals(110, parser.time, 0);
        assertEquals(2, parser.nFound);
        parser.parseNextLine();
        assertEquals(0, parser.nFound);                 // a blank line
        // Nothing lies before 50, so the search falls back to offset 0 and the first line.
        parser.skipToTime(50);
        parser.parseNextLine();
        assertEquals(100, parser.time, 0);
        assertEquals(4, parser.voltage, 0);
        // The last line has six numbers, but parse reads at most five, so nFound stays 5 and the
        // next read hits the end.
        parser.skipToTime(1000);
        parser.parseNextLine();
        assertEquals(130, parser.time, 0);
        assertEquals(5, parser.nFound);
        assertFalse(parser.parseNextLine());
        parser.close();

        StringBuilder many = new StringBuilder();
        // Lines at t + 0.5 for t = 0 to 19999 make the bisection probe land inside lines many
        // times. For example, 12346 gives 12345.5 and 12345.5 gives 12344.5, because an equal time
        // is not before. 19999.6 gives the last line, 19999.5.
        for (int t = 0; t < 20000; t++) many.append(t + ".5 100\n");
        parser = new MultimonBufferedParser(MoniFiles.write(new File(dir, "b.moni"), many.toString()));
        for (double t : new double[] {7, 12345.5, 12346, 19999.6}) {
            parser.skipToTime(t);
            parser.parseNextLine();
            assertEquals(Math.ceil(t - 0.5) - 0.5, parser.time, 0);
        }
        parser.close();
    }

    @Test
    public void moniFileSearchKeepsTheFilesOfTheIntervalAndAddsNewOnes() throws Exception {
        File dir = dir();
        // This file overlaps 1500 to 4500. The upper-case copy below still matches the [0-9a-fA-F]
        // name pattern and goes under the same MBID, Beta.
        MoniFiles.write(new File(dir, "123456789abc.moni"), "1000 1\n2000 1\n");
        MoniFiles.write(new File(dir, "sub/deeper/123456789ABC.moni"), "3000 1\n4000 1\n");
        MoniFiles.write(new File(dir, "0000000000aa.moni"), "5000 1\n6000 1\n");   // after the interval
        // The name fails the twelve-hex-digit pattern, so this file is never opened.
        MoniFiles.write(new File(dir, "notes.moni"), "3000 1\n");
        MoniFiles.write(new File(dir, "sub/0000000000ee.moni"), "garbage\n");
        MoniFileSearch[] search = new MoniFileSearch[1];
        // The garbage file fails in the MultimonReader constructor. scan shows a dialog, whose
        // text is checked below, and puts the file in unreadable, so update() never opens it
        // again.
        String message = Gui.message(() -> search[0] = new MoniFileSearch(dir, true, 1500, 4500, null));
        assertTrue(message, message.startsWith("File read error: " + new File(dir, "sub/0000000000ee.moni").getAbsolutePath()));
        assertEquals(new HashSet<Long>(Arrays.asList(MoniFiles.BETA)), new HashSet<Long>(Arrays.asList(search[0].getMBIDList())));
        HashMap readers = (HashMap) search[0].readerMaps.get(MoniFiles.BETA);
        assertEquals(2, readers.size());
        // The span covers the whole files kept (1000 to 4000), not just the requested 1500 to
        // 4500.
        assertEquals(1000, search[0].minTimeAvailable, 0);
        assertEquals(4000, search[0].maxTimeAvailable, 0);
        Object kept = readers.get(new File(dir, "123456789abc.moni"));

        // A new overlapping file adds the reference board. assertSame proves that update() kept
        // the existing reader object instead of rereading, and the span grows to 4700.
        MoniFiles.write(new File(dir, "sub/60bc9321cd2a.moni"), "4400 1\n4700 1\n");
        search[0].update();
        assertSame(kept, readers.get(new File(dir, "123456789abc.moni")));
        assertEquals(2, search[0].getMBIDList().length);
        assertEquals(4700, search[0].maxTimeAvailable, 0);

        // Without subdirectories only the top-level Beta file is seen. An interval overlapping no
        // file leaves both span fields at their default, 0.0.
        MoniFileSearch top = new MoniFileSearch(dir, false, 1500, 4500, null);
        assertEquals(1, ((HashMap) top.readerMaps.get(MoniFiles.BETA)).size());
        MoniFileSearch none = new MoniFileSearch(dir, false, 7000, 8000, null);
        assertEquals(0, none.getMBIDList().length);
        assertEquals(none.minTimeAvailable, none.maxTimeAvailable, 0);
    }

    @Test
    public void luxLogGivesIntervalsAndTheRunsOfTheInterval() throws Exception {
        File dir = dir();
        // Comment lines are skipped. Each remaining line starts an interval whose type is the
        // source number.
        MoniFiles.write(new File(dir, "a/lux.log"), "# comment\n100 0\n200 1 400 1\n300 2 350 3\n400 0\n");
        MoniFiles.write(new File(dir, "b/c/lux.log"), "1000 2 380 2\n1100 0\n");
        MoniFiles.write(new File(dir, "lux.log"), "5000 0\n5100 0\n");
        List<String> intervals = new ArrayList<String>();
        for (Object o : new LuxLog(new File(dir, "a/lux.log")).getIntervals()) {
            intervals.add((int) ((LuxLog.Interval) o).startTime + " " + ((LuxLog.Interval) o).type);
        }
        assertEquals(Arrays.asList("100 0", "200 1", "300 2", "400 0"), intervals);

        List<String> runs = new ArrayList<String>();
        // Runs are searched recursively within 0 to 2000. Each illumination lasts until the next
        // log line, and source 0 lines bound a run without being listed in it. The top-level log
        // at 5000 falls outside the range.
        for (Object o : new LuxLog(dir, true, 0, 2000).getRunList()) {
            LuxLog.RunData run = (LuxLog.RunData) o;
            String text = (int) run.startTime + "-" + (int) run.endTime + ":";
            for (Object i : run.illumList) {
                LuxLog.IllumData d = (LuxLog.IllumData) i;
                text += " " + (int) d.startTime + "-" + (int) d.endTime + " " + d.source + " " + (int) d.wavelength + " " + d.filter;
            }
            runs.add(text);
        }
        assertEquals(Arrays.asList("100-400: 200-300 1 400 1 300-400 2 350 3", "1000-1100: 1000-1100 2 380 2"), runs);
        // Only the top-level log is read here. 450 to 950 lies between the two runs, so nothing is
        // found.
        assertEquals(1, new LuxLog(dir, false, 0, 9000).getRunList().size());
        assertEquals(0, new LuxLog(dir, true, 450, 950).getRunList().size());
    }

    @Test
    public void luxRatesTakeDarkFromTheGapsAndLitInsideEachStretch() throws Exception {
        File dir = dir();
        // luxRun writes a sample every second from 0 to 840 s after T0. Dark lasts 0 to 120, the
        // beacon 120 to 240, four monochromator wavelengths follow 120 s each, and dark again runs
        // 720 to 840.
        MoniFiles.luxRun(dir);
        LuxLog.RunData run = (LuxLog.RunData) new LuxLog(dir, false, 0, 2e9).getRunList().get(0);
        MultimonReader.LuxRateList rates = new MultimonReader(new File(dir, "123456789abc.moni")).getLuxRateList(run);
        assertEquals(MoniFiles.T0, rates.startTime, 0);
        assertEquals(800, rates.darkRate, 1e-6);
        assertEquals(2 * 114, rates.nDark);   // 2 s cushions on both ends of both dark gaps
        assertEquals(-20, rates.temperature, 1e-9);
        assertEquals(5, rates.size());
        MultimonReader.LuxRate beacon = (MultimonReader.LuxRate) rates.get(0);
        assertEquals(1, beacon.source);
        // Beta's beacon rate is dark 800 plus 3000 (scale 1). Entry 4 is the 400 nm stretch,
        // checked against the formula that wrote it.
        assertEquals(3800, beacon.rate, 1e-6);
        assertEquals(114, beacon.n);
        MultimonReader.LuxRate mono = (MultimonReader.LuxRate) rates.get(4);
        assertEquals(2, mono.source);
        assertEquals(400, mono.wavelength, 0);
        assertEquals(MoniFiles.rate(MoniFiles.BETA, 600), mono.rate, 1e-6);
    }
}
