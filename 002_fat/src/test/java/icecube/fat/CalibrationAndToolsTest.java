/*
 * Checks three tools: the station calibration lookups, the histogram (through its console main and
 * through direct fitting), and the steering-file parser. Each main is driven by run(), which feeds
 * a text as standard input and returns what was printed. value() pulls a number out of that
 * printed text. The calibration test calls readFiles() before any lookup.
 */
package icecube.fat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CalibrationAndToolsTest {

    /**
     * Returns local midnight of the given day. clear() wipes the current time of day, and month -
     * 1 turns the usual 1 to 12 numbering into Calendar's zero-based months, so 12 becomes
     * December.
     */
    static Date day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    @Test
    public void calibrationFollowsTheCablesAndTakesTheNearestDate() throws Exception {
        // The same DOM is asked at several dates. This checks that its station changes with the
        // date and that its rate comes from the nearest calibration date, with the empty string
        // before the first connection.
        TestStationCalibration.readFiles();
        Long dom = Long.valueOf(0xbb);
        assertEquals("", TestStationCalibration.getStationName(dom, day(2024, 12, 1)));   // not yet connected
        assertEquals("PSL2", TestStationCalibration.getStationName(dom, day(2024, 12, 15)));
        assertEquals("PSL3", TestStationCalibration.getStationName(dom, day(2025, 2, 15)));
        assertEquals(0.0, TestStationCalibration.getRelativeRate(dom, day(2025, 1, 10)), 0);   // PSL2 is not calibrated
        assertEquals(1.5, TestStationCalibration.getRelativeRate(dom, day(2025, 2, 5)), 0);
        assertEquals(2.5, TestStationCalibration.getRelativeRate(dom, day(2025, 3, 20)), 0);
        // 302 nm has a value, which is checked to 1e-9. 510 nm gives 0, so the lookup yields 0
        // instead of throwing.
        assertEquals(1.2218, TestStationCalibration.getRefPMTSensitivity(dom, 302), 1e-9);
        assertEquals(0.0, TestStationCalibration.getRefPMTSensitivity(dom, 510), 0);
    }

    /**
     * Swaps System.in and System.out for in-memory streams while main runs. The finally block puts
     * the real console back even if main throws. The PrintStream autoflushes, so every printed
     * byte is in the buffer before toString().
     */
    static String run(Runnable main, String input) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            System.setOut(new PrintStream(bytes, true));
            main.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return bytes.toString();
    }

    static double value(String output, String pattern) {
        // The pattern is used as a regular expression with a number group appended. The class
        // [-0-9.E]+ covers signs, decimals and exponents such as 1.5E-4. Only the first match is
        // used, and the whole output becomes the failure message.
        Matcher m = Pattern.compile(pattern + "([-0-9.E]+)").matcher(output);
        assertTrue(output, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void histogramMainPrintsTheAveragedFitOfSimulatedPeaks() {
        String output = run(() -> {
            try {
                // Histogram.main declares a checked exception that a Runnable cannot throw, so it
                // is wrapped in a RuntimeException.
                Histogram.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "0 10\n0 10 5 1 20000 4\n\n");
        // The first input line draws "Try again.". The averages of 5 and 1 match the third and
        // fourth numbers of the second line, and the blank line ends the input.
        assertTrue(output.contains("Try again."));
        assertEquals(5, value(output, "Average fit results for mean: x="), 0.1);
        assertEquals(1, value(output, "Average fit results for width: w="), 0.1);
        assertTrue(value(output, "RMS of fit results for mean: ") < 0.1);
    }

    @Test
    public void histogramFitsTheGaussianPeakBetweenTheTails() throws Exception {
        // The histogram has 100 bins of width 0.1 over 0 to 10. Each x is a bin centre (0.05,
        // 0.15, ...), and its weight is a Gaussian with mean 4.2 and sigma 0.8, peaking near 1000.
        Histogram h = new Histogram(100, 0, 10);
        for (int i = 0; i < 100; i++) {
            double x = 0.05 + 0.1 * i;
            h.increment(x, 1000 * Math.exp(-(x - 4.2) * (x - 4.2) / (2 * 0.8 * 0.8)));
        }
        Histogram.BinRange range = h.cutTailsThreshold(0.5, 0.5);
        // Half of the maximum is 0.94 from the peak: bins 3.35 to 5.05.
        assertEquals(33, range.min);
        assertEquals(50, range.max);
        // The contents are an exact Gaussian, so the fit returns the generating mean and sigma to
        // 1e-9.
        Histogram.Fit fit = h.fitXPeak(range.min, range.max, true);
        assertEquals(4.2, fit.mean, 1e-9);
        assertEquals(0.8, fit.sigma, 1e-9);
        try {
            // Bins 40 to 41 are only two bins. fitXPeak must throw Failure with the message below;
            // reaching fail() means it did not throw.
            h.fitXPeak(40, 41, false);
            fail();
        } catch (Histogram.Failure e) {
            assertEquals("Not enough bins for fit.", e.getMessage());
        }
    }

    @Test
    public void steeringFileParserMainPrintsTheActiveDOMsAndTheirCables() throws Exception {
        // Two DOMs are described and three are active. 0000000000ff has no dom element and is
        // missing from the expected output.
        File steering = MoniFiles.write(new File(Files.createTempDirectory("steer").toFile(), "steering.xml"),
            "<steeringFile>\n"
            + "<pulser mode=\"1\" frequency=\"50\"/>\n"
            + "<filter_wheel position=\"3\"/>\n"
            + "<dom domId=\"60bc9321cd2a\" card=\"2\" domhub=\"1\" pair=\"3\" ab=\"A\">\n"
            + "<param name=\"rate\" value=\"5\"/>\n"
            + "</dom>\n"
            + "<dom domId=\"123456789abc\" card=\"4\" domhub=\"2\" pair=\"1\" ab=\"b\">\n"
            + "</dom>\n"
            + "</steeringFile>\n"
            + "<activeDOMs>123456789abc</activeDOMs>\n"
            + "<activeDOMs>0000000000ff</activeDOMs>\n"
            + "<activeDOMs>60bc9321cd2a</activeDOMs>\n");
        String output = run(() -> SteeringFileParser.main(new String[] {steering.getPath()}), "");
        // Each cable label is domhub.card pair, followed by ab in lower case. For example, domhub
        // 1, card 2, pair 3, A gives 1.23a. The \r is stripped so the comparison holds on Windows
        // line endings.
        assertEquals("123456789abc 2.41b\n60bc9321cd2a 1.23a\n", output.replace("\r", ""));

        SteeringFileParser parser = new SteeringFileParser(Files.newInputStream(steering.toPath()));
        // Parameter names match regardless of case ("Rate" finds rate). Beta's dom has no param,
        // so null.
        assertEquals(Integer.valueOf(5), parser.getDOMConfigParam(MoniFiles.REF, "Rate"));
        assertNull(parser.getDOMConfigParam(MoniFiles.BETA, "rate"));
        // Test parameters are named element_attribute, in any case: pulser frequency is 50 and
        // filter_wheel position is 3.
        assertEquals(Integer.valueOf(50), parser.getTestParam("pulser_frequency"));
        assertEquals(Integer.valueOf(3), parser.getTestParam("FILTER_WHEEL_POSITION"));
        // A missing file prints a line beginning "ERROR: could not open" to standard output, where
        // run() captures it.
        String bad = run(() -> SteeringFileParser.main(new String[] {steering.getPath() + ".none"}), "");
        assertTrue(bad.startsWith("ERROR: could not open"));
    }
}
