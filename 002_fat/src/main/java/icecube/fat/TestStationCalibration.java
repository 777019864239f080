/*
 * Resolves a relative calibration rate for a device identified by an mbid at a given date, and
 * separately interpolates a fixed wavelength sensitivity curve. readFiles must run first: it loads
 * three tab- or pipe-separated tables into static maps that link mbid to cable, cable to station
 * name, and station name to dated ratios. getRelativeRate walks that chain through getStationName,
 * taking the latest link dated before the query and then the calibration entry nearest in time.
 * Both lookups memoize results per mbid and date in static caches that only readFiles resets.
 */
package icecube.fat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * All state is static and shared by every caller; before readFiles has loaded anything, lookups
 * run against empty maps and return 0.0 or an empty station name.
 */
public class TestStationCalibration {

    static long[] refPMTMBID = {106363038584106L, 128633918118309L, 270769515586265L};

    static String[] refPMTNickname = {"WisDOM", "KingDOM", "FiefDOM"};

    static String[] refPMTDomID = {"DFLREF02", "TSLREF02", "DSYREF02"};

    /**
     * Tabulated wavelengths in strictly ascending order; the search in getRefPMTSensitivity relies
     * on that order and on each entry lining up by index with refPMTSens, so both arrays must keep
     * the same length (17).
     */
    static double[] lambda =
        {292.0, 294.0, 300.0, 304.0, 306.0, 309.0, 316.0,
         324.0, 334.0, 349.0, 364.0, 379.0, 401.0, 436.0,
         470.0, 491.0, 510.0};

    static double[] refPMTSens =
        {0.7355, 0.9382, 1.1732, 1.2704, 1.3150, 1.3921, 1.4853,
         1.5986, 1.6958, 1.7890, 1.8621, 1.9107, 1.9593, 1.9917,
         1.9716, 1.9348, 1.8823};

    /**
     * Returns a linear interpolation of refPMTSens at the given wavelength, or 0.0 outside the
     * range from 292 up to but not including 510. Example: 305 stops the loop at i = 3 because 305
     * < 306, so frac = (305 - 304) / (306 - 304) = 0.5 and the result is 0.5 * 1.2704 + 0.5 *
     * 1.3150 = 1.2927.
     */
    public static double getRefPMTSensitivity(Long mbid, double wavelength) {

        int index = -1;
        for (int i = 0; i < lambda.length - 1; i++) {
            
            // The strict comparison puts an exact tabulated wavelength at the start of its
            // interval: 304 gives index 3 and frac 0, returning exactly 1.2704. Below 292 this
            // still picks index 0, which the range check after the loop rejects.
            if (wavelength < lambda[i + 1]) {
                index = i;
                break;
            }
        }

        // Wavelengths at or beyond the last entry (510) leave index at -1 and, like those below
        // the first (292), yield zero sensitivity.
        if (index < 0 || wavelength < lambda[0]) return 0.0;

        // Linear interpolation between neighbouring tabulated wavelengths
        double frac =
            (wavelength - lambda[index]) /
            (lambda[index + 1] - lambda[index]);

        return
            (1.0 - frac) * refPMTSens[index] +
            frac * refPMTSens[index + 1];
    }

    public static double getCalibSensitivity(Long mbid, Date date) {

        return 5.067086639999999;
    }

    /**
     * Returns the ratio of the calibration entry nearest in time to date, for the station that
     * getStationName finds for the mbid. Found results are cached per mbid and date in savedSets;
     * a miss that returns 0.0 is not cached and is recomputed on each call.
     */
    public static double getRelativeRate(Long mbid, Date date) {

        HashMap memo = (HashMap) savedSets.get(mbid);
        if (memo == null) {
            memo = new HashMap();
            savedSets.put(mbid, memo);
        }

        Double savedRate = (Double) memo.get(date);
        if (savedRate != null) return savedRate.doubleValue();

        String stationName = getStationName(mbid, date);

        // An empty station name from a failed lookup finds nothing here unless the calibration
        // file has rows with an empty station name.
        SortedMap sArray = (SortedMap) calibrationSets.get(stationName);
        if (sArray == null) return 0.0;

        // headMap holds keys strictly before date and tailMap holds keys at or after it, so an
        // entry dated exactly on date lands in tailMap and is chosen at a distance of zero.
        SortedMap headMap = sArray.headMap(date);
        Date earlierDate = null;
        if (!headMap.isEmpty()) earlierDate = (Date) headMap.lastKey();
        
        SortedMap tailMap = sArray.tailMap(date);
        Date laterDate = null;
        if (!tailMap.isEmpty()) laterDate = (Date) tailMap.firstKey();

        Double newRate = null;
        // Distances are compared in milliseconds, and the strict < sends ties to the later entry:
        // with entries on day 1 and day 11, a query on day 6 is 5 days from each and uses day 11,
        // while a query on day 5 (4 days against 6) uses day 1.
        if (earlierDate == null && laterDate == null) return 0.0;
        else if (earlierDate == null) newRate = (Double) sArray.get(laterDate);
        else if (laterDate == null) newRate = (Double) sArray.get(earlierDate);
        else {

            // Get closest date
            Date nearestDate = (
                (date.getTime() - earlierDate.getTime()) <
                (laterDate.getTime() - date.getTime()) ?
                earlierDate :
                laterDate
            );

            newRate = (Double) sArray.get(nearestDate);
        }

        // Cache keys are Date values compared by their millisecond time, so only a query at the
        // identical instant reuses this entry.
        memo.put(date, newRate);
        return newRate.doubleValue();
    }

    /**
     * Resolves an mbid to a station in two steps: the latest mbid_cables entry dated strictly
     * before date gives a cable, then the latest station_cables entry for that cable strictly
     * before date gives the station. Any failed step returns an empty string, which is not cached;
     * found names are cached in savedNameSets.
     */
    public static String getStationName(Long mbid, Date date) {

        HashMap memo = (HashMap) savedNameSets.get(mbid);
        if (memo == null) {
            memo = new HashMap();
            savedNameSets.put(mbid, memo);
        }

        String savedName = (String) memo.get(date);
        if (savedName != null) return savedName;

        SortedMap cArray = (SortedMap) cableSets.get(mbid);
        if (cArray == null) return "";

        // headMap excludes date itself, so a connection dated at exactly the query instant
        // (midnight of its day) is not yet in effect, while a query later that same day does see
        // it.
        SortedMap headMap = cArray.headMap(date);
        Date earlierDate = null;
        if (!headMap.isEmpty()) earlierDate = (Date) headMap.lastKey();
        if (earlierDate == null) return "";

        String cable = (String) headMap.get(earlierDate);
        SortedMap sArray = (SortedMap) stationSets.get(cable);
        if (sArray == null) return "";

        headMap = sArray.headMap(date);
        earlierDate = null;
        if (!headMap.isEmpty()) earlierDate = (Date) headMap.lastKey();
        if (earlierDate == null) return "";

        String stationName = (String) headMap.get(earlierDate);

        memo.put(date, stationName);
        return stationName;
    }

    /**
     * Rebuilds every table and clears both caches, so earlier results are dropped. Each of the
     * three files is looked for in up to three places, in this order: the class's package, the
     * classpath root, and the current working directory. Every copy found is parsed into the same
     * maps, so the copies merge, and for a repeated key and date the last source read (the working
     * directory) wins; a missing copy is skipped without error.
     */
    public static void readFiles() throws IOException {

        // Fresh maps are assigned before any reading starts, so a failure midway leaves the tables
        // holding only what the sources read so far supplied.
        calibrationSets = new HashMap();
        stationSets = new HashMap();
        cableSets = new HashMap();
        savedSets = new HashMap();
        savedNameSets = new HashMap();

        // Read in station calibration file
        BufferedReader reader = null;

        // Look in package
        try {
            // A relative resource name resolves against this class's package directory; the
            // leading slash in the next block resolves against the classpath root instead.
            InputStream ins =
                TestStationCalibration.class.getResourceAsStream("station_calibration.txt");
            if (ins != null) {
                reader = new BufferedReader(new InputStreamReader(ins));
                // The finally closes the reader even when parsing throws; that IOException is then
                // rethrown below with the source location prepended, carrying over only its
                // message.
                try { readStationCalibrationData(reader); } finally { reader.close(); }
            }
        } catch (IOException ioe) {
            throw new IOException(
                "Error reading station_calibration.txt from package.\n" +
                ioe.getMessage()
            );
        }

        // Look at CLASSPATH root
        try {
            InputStream ins =
                TestStationCalibration.class.getResourceAsStream("/station_calibration.txt");
            if (ins != null) {
                reader = new BufferedReader(new InputStreamReader(ins));
                try { readStationCalibrationData(reader); } finally { reader.close(); }
            }
        } catch (IOException ioe) {
            throw new IOException(
                "Error reading station_calibration.txt from CLASSPATH.\n" +
                ioe.getMessage()
            );
        }

        // Look at cwd
        try {
            // Resolved against the process's working directory, not the classpath.
            File file = new File("station_calibration.txt");
            if (file.exists()) {
                reader = new BufferedReader(new FileReader(file));
                try { readStationCalibrationData(reader); } finally { reader.close(); }
            }
        } catch (IOException ioe) {
            throw new IOException(
                "Error reading station_calibration.txt from current directory.\n" +
                ioe.getMessage()
            );
        }

        // Read in station cable connections file

        // Look in package
        try {
            InputStream ins =
                TestStationCalibration.class.getResourceAsStream("station_cables.txt");
            if (ins != null) {
                reader = new BufferedReader(new InputStreamReader(ins));
                try { readStationCableConnections(reader); } finally { reader.close(); }
            }
        } catch (IOException ioe) {
            throw new IOException(
                "Error reading station_cables.txt from package.\n" +
                ioe.getMessage()
            );
        }

        // Look at CLASSPATH root
        try {
            InputStream ins =
                TestStationCalibration.class.getResourceAsStream("/station_cables.txt");
            if (ins != null) {
                reader = new BufferedReader(new InputStreamReader(ins));
                try { readStationCableConnections(reader); } finally { reader.close(); }
            }
        } catch (IOException ioe) {
            throw new IOException(
                "Error reading station_cables.txt from CLASSPATH.\n" +
                ioe.getMessage()
            );
        }

        // Look at cwd
        try {
            File file = new File("station_cables.txt");
            if (file.exists()) {
                reader = new BufferedReader(new FileReader(file));
                try { readStationCableConnections(reader); } finally { reader.close(); }
            }
        } catch (IOException ioe) {
            throw new IOException(
                "Error reading station_cables.txt from current directory.\n" +
                ioe.getMessage()
            );
        }

        // Read in mbid cable connections file

        // Look in package
        try {
            // Each file fills its own map, so the order of the three file groups does not change
            // the loaded tables.
            InputStream ins =
                TestStationCalibration.class.getResourceAsStream("mbid_cables.txt");
            if (ins != null) {
                reader = new BufferedReader(new InputStreamReader(ins));
                try { readMBIDCableConnections(reader); } finally { reader.close(); }
            }
        } catch (IOException ioe) {
            throw new IOException(
                "Error reading mbid_cables.txt from package.\n" +
                ioe.getMessage()
            );
        }

        // Look at CLASSPATH root
        try {
            InputStream ins =
                TestStationCalibration.class.getResourceAsStream("/mbid_cables.txt");
            if (ins != null) {
                reader = new BufferedReader(new InputStreamReader(ins));
                try { readMBIDCableConnections(reader); } finally { reader.close(); }
            }
        } catch (IOException ioe) {
            throw new IOException(
                "Error reading mbid_cables.txt from CLASSPATH.\n" +
                ioe.getMessage()
            );
        }

        // Look at cwd
        try {
            File file = new File("mbid_cables.txt");
            if (file.exists()) {
                reader = new BufferedReader(new FileReader(file));
                try { readMBIDCableConnections(reader); } finally { reader.close(); }
            }
        } catch (IOException ioe) {
            throw new IOException(
                "Error reading mbid_cables.txt from current directory.\n" +
                ioe.getMessage()
            );
        }
    }

    /**
     * Reads a header line naming the columns, then one entry per line into calibrationSets as
     * station name to (date to ratio). Fields split on either a tab or a '|' character, and header
     * names match case-insensitively after trimming, so columns may come in any order and extra
     * columns are ignored.
     */
    private static void readStationCalibrationData(BufferedReader reader)
        throws IOException {

        String entry = reader.readLine();
        if (entry == null) throw new IOException("station_calibration.txt file is empty");
        // If a name appears twice in the header, the loop keeps the later column index.
        String[] columns = entry.split("[\\t|]");
        int stationNameColumn = -1;
        int dateColumn = -1;
        int ratioColumn = -1;
        for (int i = 0; i < columns.length; i++) {

            if (columns[i].trim().equalsIgnoreCase("date")) dateColumn = i;
            else if (columns[i].trim().equalsIgnoreCase("station_name")) stationNameColumn = i;
            else if (columns[i].trim().equalsIgnoreCase("ratio")) ratioColumn = i;
        }

        // maxColumn is the highest required index, so each row needs more fields than that;
        // required columns at 0, 2 and 5 demand at least 6 fields.
        int maxColumn = stationNameColumn;
        if (dateColumn > maxColumn) maxColumn = dateColumn;
        if (ratioColumn > maxColumn) maxColumn = ratioColumn;

        if (dateColumn < 0 || stationNameColumn < 0 || ratioColumn < 0) {
            throw new IOException("station_calibration.txt file does not have all required columns");
        }

        // Dates carry no time of day, so each parses to midnight in the default time zone.
        DateFormat dFormat = new SimpleDateFormat("yyyy.MM.dd");

        while ((entry = reader.readLine()) != null) {

            // String.split drops trailing empty fields, so a blank line, or a row whose last
            // required field is empty, comes out short and is rejected below rather than read as
            // empty.
            String[] vals = entry.split("[\\t|]");

            if (vals.length <= maxColumn) {
                throw new IOException("station_calibration.txt entry is missing column(s)");
            }

            // Data fields are not trimmed, unlike header names, so a padded station name becomes a
            // separate key.
            String stationName = vals[stationNameColumn];

            Date date = null;
            try {
                date = dFormat.parse(vals[dateColumn]);
            } catch (ParseException pe) {
                throw new IOException(
                    "station_calibration.txt date format is bad:" +
                    vals[dateColumn]
                );
            }

            Double ratio = null;
            try {
                // Double.valueOf accepts surrounding whitespace, so padded ratios still parse.
                ratio = Double.valueOf(vals[ratioColumn]);
            } catch (NumberFormatException nfe) {
                throw new IOException(
                    "station_calibration.txt ratio format is bad:" +
                    vals[ratioColumn]
                );
            }

            // Enter data in collection
            TreeMap sArray = (TreeMap) calibrationSets.get(stationName);
            if (sArray == null) {
                sArray = new TreeMap();
                calibrationSets.put(stationName, sArray);
            }

            // A repeated station and date replaces the earlier ratio, which is how a later source
            // in readFiles overrides an earlier one.
            sArray.put(date, ratio);
        }
    }

    /**
     * Uses the same header handling as readStationCalibrationData, but fills stationSets as cable
     * to (date to station name), recording which station each cable led to from each date.
     */
    private static void readStationCableConnections(BufferedReader reader)
        throws IOException {

        String entry = reader.readLine();
        if (entry == null) throw new IOException("station_cables.txt file is empty");
        String[] columns = entry.split("[\\t|]");
        int stationNameColumn = -1;
        int dateColumn = -1;
        int cableConnectionColumn = -1;
        for (int i = 0; i < columns.length; i++) {

            if (columns[i].trim().equalsIgnoreCase("date")) dateColumn = i;
            else if (columns[i].trim().equalsIgnoreCase("station_name")) stationNameColumn = i;
            else if (columns[i].trim().equalsIgnoreCase("cable_connection")) cableConnectionColumn = i;
        }

        int maxColumn = stationNameColumn;
        if (dateColumn > maxColumn) maxColumn = dateColumn;
        if (cableConnectionColumn > maxColumn) maxColumn = cableConnectionColumn;

        if (dateColumn < 0 || stationNameColumn < 0 || cableConnectionColumn < 0) {
            throw new IOException("station_cables.txt file does not have all required columns");
        }

        DateFormat dFormat = new SimpleDateFormat("yyyy.MM.dd");

        while ((entry = reader.readLine()) != null) {

            String[] vals = entry.split("[\\t|]");

            if (vals.length <= maxColumn) {
                throw new IOException("station_cables.txt entry is missing column(s)");
            }

            String stationName = vals[stationNameColumn];

            Date date = null;
            try {
                date = dFormat.parse(vals[dateColumn]);
            } catch (ParseException pe) {
                throw new IOException(
                    "station_cables.txt date format is bad:" +
                    vals[dateColumn]
                );
            }

            String cable = vals[cableConnectionColumn];

            // Enter data in collection
            TreeMap sArray = (TreeMap) stationSets.get(cable);
            if (sArray == null) {
                sArray = new TreeMap();
                stationSets.put(cable, sArray);
            }

            // A cable that later serves another station gets a new dated entry, so getStationName
            // picks whichever station was connected most recently before the query.
            sArray.put(date, stationName);
        }
    }

    /**
     * Uses the same header handling again, filling cableSets as mbid to (date to cable).
     */
    private static void readMBIDCableConnections(BufferedReader reader)
        throws IOException {

        String entry = reader.readLine();
        if (entry == null) throw new IOException("mbid_cables.txt file is empty");
        String[] columns = entry.split("[\\t|]");
        int mbidColumn = -1;
        int dateColumn = -1;
        int cableConnectionColumn = -1;
        for (int i = 0; i < columns.length; i++) {

            if (columns[i].trim().equalsIgnoreCase("date")) dateColumn = i;
            else if (columns[i].trim().equalsIgnoreCase("mbid")) mbidColumn = i;
            else if (columns[i].trim().equalsIgnoreCase("cable_connection")) cableConnectionColumn = i;
        }

        int maxColumn = mbidColumn;
        if (dateColumn > maxColumn) maxColumn = dateColumn;
        if (cableConnectionColumn > maxColumn) maxColumn = cableConnectionColumn;

        if (dateColumn < 0 || mbidColumn < 0 || cableConnectionColumn < 0) {
            throw new IOException("mbid_cables.txt file does not have all required columns");
        }

        DateFormat dFormat = new SimpleDateFormat("yyyy.MM.dd");

        while ((entry = reader.readLine()) != null) {

            String[] vals = entry.split("[\\t|]");

            if (vals.length <= maxColumn) {
                throw new IOException("mbid_cables.txt entry is missing column(s)");
            }
                
            Long mbid = null;
            try {
                // mbid values are read as hexadecimal, so "ff" becomes 255; values above
                // 7fffffffffffffff overflow a long and are reported as an IOException.
                mbid = new Long(Long.parseLong(vals[mbidColumn], 16));
            } catch (NumberFormatException nfe) {
                throw new IOException(
                    "mbid_cables.txt contains bad mbid: " +
                    vals[mbidColumn]
                );
            }

            Date date = null;
            try {
                date = dFormat.parse(vals[dateColumn]);
            } catch (ParseException pe) {
                throw new IOException(
                    "mbid_cables.txt date format is bad: " +
                    vals[dateColumn]
                );
            }

            String cable = vals[cableConnectionColumn];

            // Enter data in collection
            TreeMap cArray = (TreeMap) cableSets.get(mbid);
            if (cArray == null) {
                cArray = new TreeMap();
                cableSets.put(mbid, cArray);
            }

            // Keys are Long, matching the Long that getStationName receives, so lookups compare by
            // value.
            cArray.put(date, cable);
        }
    }

    /**
     * Station name to TreeMap of date to ratio (Double), filled from station_calibration.txt.
     */
    private static HashMap calibrationSets = new HashMap();
    /**
     * Cable to TreeMap of date to station name, filled from station_cables.txt.
     */
    private static HashMap stationSets = new HashMap();
    /**
     * mbid (Long) to TreeMap of date to cable, filled from mbid_cables.txt.
     */
    private static HashMap cableSets = new HashMap();

    /**
     * Cache for getRelativeRate: mbid to (query date to ratio); only readFiles clears it.
     */
    private static HashMap savedSets = new HashMap();
    /**
     * Cache for getStationName: mbid to (query date to station name); only readFiles clears it.
     */
    private static HashMap savedNameSets = new HashMap();
}
