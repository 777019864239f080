/*
 * Reads a text monitoring file where each line starts with a time in seconds and may carry up to
 * four further values (rate, temperature, pressure, voltage), and summarises a chosen time window
 * of it. The first and last line times are parsed before any scan so that windows outside the
 * file's span return early. The window results are min/max bins tagged with the type from lux.log,
 * per-series averages, a rate histogram, and per-illumination rate percentiles. Each result is
 * cached together with its arguments and the file's modification time, and a scan reruns only when
 * these no longer match. The four getters in each family share a single scan.
 */
package icecube.fat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Readers order by firstTime. A reader with a null firstTime sorts before any reader that has one,
 * and two null times compare equal.
 */
public class MultimonReader implements Comparable {

    private File moniFile;

    /**
     * Both times are null when the file is empty. Otherwise they hold the leading numbers of the
     * first and last lines.
     */
    public Double firstTime;
    public Double lastTime;

    /**
     * These hold the arguments and file time stamp of the last allMinMaxList scan. tFile is set to
     * NaN after a failed parse: every comparison with NaN is false, so the cache test then always
     * fails and the next call rescans.
     */
    private double t1       = 0;
    private double t2       = 0;
    private double deltaT   = 0;
    double tFile            = 0;
    /**
     * These are rebuilt by allMinMaxList and are null when the requested window lies wholly
     * outside the file's time span.
     */
    private ArrayList rateList;
    private ArrayList tempList;
    private ArrayList presList;
    private ArrayList voltList;

    /**
     * This holds the monitoring file's time stamp, not lux.log's, as it was when the intervals
     * were last read. luxIntervals stays null until the first min/max scan and becomes an empty
     * list when lux.log is absent.
     */
    double tFileLuxLog      = 0;
    private ArrayList luxIntervals  = null;
    File luxLogFile;

    /**
     * This is the file stamp at the last extractTimeLimits run; an unchanged stamp lets that
     * method skip rereading the file.
     */
    private double tFileTimeLimits;

    public MultimonReader(String dataDir) throws java.io.IOException {
        this(new File(dataDir));
    }

    public MultimonReader(File moniFile) throws java.io.IOException {
        
        this.moniFile = moniFile;
        // The time limits are read eagerly here, but the lux log beside the file is only read on
        // the first min/max scan.
        extractTimeLimits();
        luxLogFile = new File(moniFile.getParentFile(), "lux.log");
    }

    public File getFile() {
        return moniFile;
    }
    
    public Double getFirstTime() {
        return firstTime;
    }
    
    public Double getLastTime() {
        return lastTime;
    }

    public int compareTo(Object other) {
        Double t0 = ((MultimonReader)other).firstTime;
        if (firstTime != null && t0 != null) {
            return firstTime.compareTo(t0);
        } else if (firstTime == null && t0 == null) {
            return 0;
        } else if (firstTime == null && t0 != null) {
            return -1;
        } else if (firstTime != null && t0 == null) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * DecimalFormat.parse(String) reads the number at the start of the line and ignores the rest,
     * so only the leading time field is parsed. It throws ParseException when the line does not
     * begin with a number.
     */
    private DecimalFormat decimalFormat = new DecimalFormat();

    private void extractTimeLimits() throws java.io.IOException {
        double tNow = moniFile.lastModified() / 1.0e3; // time in seconds
        // Seconds from lastModified are compared exactly, so the file is reparsed only after it is
        // rewritten.
        if (tNow == tFileTimeLimits) { return; }
        tFileTimeLimits = tNow;
        firstTime = null;
        lastTime = null;
        RandomAccessFile in = new RandomAccessFile(moniFile, "r"); 
        String line = in.readLine();
        if (line == null) {
            in.close();
            return;
        }
        try {
            firstTime = new Double(decimalFormat.parse(line).doubleValue());
        } catch (ParseException e) {
            in.close();
            throw new java.io.IOException("Parse error:\n" + line);
        }
        // To find the last line without reading the whole file, the scan jumps to 50 bytes before
        // the end and discards the partial line there. For a 1000-byte file it seeks to 950, drops
        // the rest of the line containing byte 950, and keeps the last complete line. The final
        // line must begin after that point; otherwise the discarding read consumes it, lastLine
        // stays null and the scan throws.
        long fileLength = in.length();
        String lastLine = null;
        if (fileLength > 50) {
            in.seek(fileLength - 50);                    // back up 50 bytes and read
            in.readLine();                               // an entire line
        } else {
            in.seek(0);
        }
        while ((line = in.readLine()) != null) {
            lastLine = line;
        }
        in.close();
        if (lastLine == null) 
            throw new java.io.IOException("Scan for latest time failed.");
        try {
            lastTime = new Double(decimalFormat.parse(lastLine).doubleValue());
        } catch (ParseException e) {
            throw new java.io.IOException("Parse error:\n" + lastLine);
        }
    }
    
    private void readLuxLog() {
        if (!luxLogFile.exists()) {
            luxIntervals = new ArrayList(); 
        } else {
            luxIntervals = (new LuxLog(luxLogFile)).getIntervals();
        }
    }

    /**
     * A Point is one plotted bin: the time span it covers, the lowest and highest value in it, and
     * the lux interval type in force while it was filled.
     */
    public class Point {
        public double tmin;
        public double tmax;
        public double ymin;
        public double ymax;
        public int type;
        public Point() {}
        public Point(double tmin, double tmax, double ymin, double ymax, int type) {
            this.tmin = tmin; this.tmax = tmax; this.ymin = ymin; this.ymax = ymax; this.type = type;
        }
    }

    /**
     * Each of the four list getters runs the same shared scan. Calling them in turn with identical
     * arguments therefore parses the file once and returns the other lists from the cache. A parse
     * failure reaches the caller as an IOException.
     */
    public ArrayList rateMinMaxList(double t1, double t2, double deltaT) throws java.io.IOException {
        try {
            allMinMaxList(t1, t2, deltaT);
        } catch(NumberFormatException nfe) {
            throw new java.io.IOException("Parsing error.\n" + nfe.getMessage());
        }
        return rateList;
    }

    public ArrayList tempMinMaxList(double t1, double t2, double deltaT) throws java.io.IOException {
        try {
            allMinMaxList(t1, t2, deltaT);
        } catch(NumberFormatException nfe) {
            throw new java.io.IOException("Parsing error.\n" + nfe.getMessage());
        }
        return tempList;
    }

    public ArrayList presMinMaxList(double t1, double t2, double deltaT) throws java.io.IOException {
        try {
            allMinMaxList(t1, t2, deltaT);
        } catch(NumberFormatException nfe) {
            throw new java.io.IOException("Parsing error.\n" + nfe.getMessage());
        }
        return presList;
    }

    public ArrayList voltMinMaxList(double t1, double t2, double deltaT) throws java.io.IOException {
        try {
            allMinMaxList(t1, t2, deltaT);
        } catch(NumberFormatException nfe) {
            throw new java.io.IOException("Parsing error.\n" + nfe.getMessage());
        }
        return voltList;
    }


    public void allMinMaxList(double t1, double t2, double deltaT) throws java.io.IOException, NumberFormatException {

        double tNow = moniFile.lastModified() / 1.0e3; // time in seconds
        // The cached lists are reused when the arguments match and either the window ended before
        // the file stamp of the last scan or the file has not changed since.
        if (t1 == this.t1 && t2 == this.t2 && deltaT == this.deltaT && 
            (t2 < tFile || tNow == tFile)) return;

        if (tNow != tFileTimeLimits) extractTimeLimits();
        tFile      = tNow;
        this.t1     = t1;
        this.t2     = t2;
        this.deltaT = deltaT;

        boolean timeLimitsError = false;
        // When the window misses the file's span, all four lists become null, and the getters
        // return null rather than an empty list.
        if (firstTime == null) {
            timeLimitsError = true;
        } else if (t2 < firstTime.doubleValue() || t1 > lastTime.doubleValue()) {
            timeLimitsError = true;
        }
        if (timeLimitsError) {
            rateList = null; tempList = null; presList = null; voltList = null;
            return ;
        }

        // Because && binds tighter than ||, lux.log is reread when it has never been read, or when
        // the window reaches past the stamp of the last read and the file has changed since.
        if (luxIntervals == null || t2 > tFileLuxLog && tNow != tFileLuxLog) {
            readLuxLog();
            tFileLuxLog = tNow;
        }

        // For each series, idle means no bin is open; the Tmin/Tmax and Ymin/Ymax values of the
        // open bin are meaningful only while it is not idle.
        boolean rateIdle        = true;
        double rateTmin         = 0;
        double rateTmax         = 0;
        double rateYmin         = 0;
        double rateYmax         = 0;
        rateList                = new ArrayList();
        boolean tempIdle        = true;
        double tempTmin         = 0;
        double tempTmax         = 0;
        double tempYmin         = 0;
        double tempYmax         = 0;
        tempList                = new ArrayList();
        boolean presIdle        = true;
        double presTmin         = 0;
        double presTmax         = 0;
        double presYmin         = 0;
        double presYmax         = 0;
        presList                = new ArrayList();
        boolean voltIdle        = true;
        double voltTmin         = 0;
        double voltTmax         = 0;
        double voltYmin         = 0;
        double voltYmax         = 0;
        voltList                = new ArrayList();
        // luxType is the type of the interval the scan is currently in, and tLux is the start of
        // the next interval, or MAX_VALUE when there is none. isLuxZeroPre records that at least
        // one interval start was crossed since the last in-window line. luxTypePrevious keeps the
        // type from before that crossing.
        int    luxType          = 0;
        int    luxTypePrevious  = -1;
        boolean isLuxZeroPre    = false;
        int    iLux             = 0;
        double tLux;
        int nLux                = luxIntervals.size();
        if (iLux < nLux) {
            tLux = ((LuxLog.Interval)luxIntervals.get(iLux)).startTime;
        } else {
            tLux = Double.MAX_VALUE;
        }
        
        MultimonBufferedParser multimonFile = new MultimonBufferedParser(moniFile);
        // skipToTime positions the parser near t1, but earlier lines may still arrive, which is
        // why tn < t1 is tested again below.
        multimonFile.skipToTime(t1);
        while (true) {
            try {
                if (!multimonFile.parseNextLine()) break;
            } catch(NumberFormatException nfe) {
                // A scan that fails leaves no lists for the next call to reuse.
                multimonFile.close();
                tFile = Double.NaN;
                throw nfe;
            }
            if (multimonFile.nFound < 1) continue;
            double tn = multimonFile.time;

            // Every interval start already passed is consumed here, and luxTypePrevious is taken
            // only at the first crossing. For example, with types 1, 2 and 3 starting at 10, 20
            // and 30, and luxType 0 before a line at 35, open bins close with type 0 and the new
            // bins get type 3.
            while (tn > tLux) {
                if (!isLuxZeroPre) luxTypePrevious = luxType;
                luxType    = ((LuxLog.Interval)luxIntervals.get(iLux)).type;
                isLuxZeroPre = true;
                if (++iLux < nLux) {
                    tLux  = ((LuxLog.Interval)luxIntervals.get(iLux)).startTime;
                } else {
                    tLux  = Double.MAX_VALUE;
                }
            }

            // This skip comes after the lux loop, so the interval type is already correct at the
            // first line in the window.
            if (tn < t1) continue;


            // After a boundary, every open bin is closed with the type from before the crossing,
            // so no bin mixes two interval types.
            if (isLuxZeroPre) {
                isLuxZeroPre = false;
                if (!rateIdle)  {
                    rateList.add(new Point(rateTmin, rateTmax, rateYmin, rateYmax, luxTypePrevious));
                    rateIdle = true;
                }
                if (!tempIdle)  {
                    tempList.add(new Point(tempTmin, tempTmax, tempYmin, tempYmax, luxTypePrevious));
                    tempIdle = true;
                }
                if (!presIdle)  {
                    presList.add(new Point(presTmin, presTmax, presYmin, presYmax, luxTypePrevious));
                    presIdle = true;
                }
                if (!voltIdle)  {
                    voltList.add(new Point(voltTmin, voltTmax, voltYmin, voltYmax, luxTypePrevious));
                    voltIdle = true;
                }
            }

            // Bins closed at a boundary just past t2 are recorded before this break; any bin still
            // open is flushed after the loop.
            if (tn > t2) break;

            // nFound gates each series in turn: a line reaching fewer values skips the rest of the
            // loop, so later series get no sample from it.
            if (multimonFile.nFound < 2) continue;
            double yr = multimonFile.rate / 1.0e3;

            // A bin closes when a sample lies more than deltaT past the bin's start. With deltaT
            // 60 and a start at 100, a sample at 160 joins the bin and one at 161 starts a new
            // bin.
            if (!rateIdle && tn > rateTmin + deltaT) {
                rateList.add(new Point(rateTmin, rateTmax, rateYmin, rateYmax, luxType));
                rateIdle = true;
            }

            // A new bin starts at the previous bin's end when the sample is less than 30 after it,
            // so that neighbouring bins touch. Otherwise it starts 1 before the sample. For
            // example, a previous end of 150 and a sample at 161 give a start of 150, while a
            // sample at 200 gives a start of 199. Its min and max come from this sample alone.
            if (rateIdle) {
                if (tn < rateTmax + 30.0) {
                    rateTmin = rateTmax;
                } else {
                    rateTmin = tn - 1.0;
                }
                rateTmax = tn;
                rateYmin = yr;
                rateYmax = yr;
                rateIdle = false;
            } else {
                if (yr > rateYmax)  rateYmax = yr;
                if (yr < rateYmin)  rateYmin = yr;
                rateTmax                     = tn;
            }

            // Temperature uses the same binning as rate, with its own bin edges, and is not
            // scaled.
            if (multimonFile.nFound < 3) continue;
            double yt = multimonFile.temperature;
            if (!tempIdle && tn > tempTmin + deltaT) {
                tempList.add(new Point(tempTmin, tempTmax, tempYmin, tempYmax, luxType));
                tempIdle = true;
            }

            if (tempIdle) {
                if (tn < tempTmax + 30.0) {
                    tempTmin = tempTmax;
                } else {
                    tempTmin = tn - 1.0;
                }
                tempTmax = tn;
                tempYmin = yt;
                tempYmax = yt;
                tempIdle = false;
            } else {
                if (yt > tempYmax)  tempYmax = yt;
                if (yt < tempYmin)  tempYmin = yt;
                tempTmax                     = tn;
            }

            // Pressure follows the same scheme and is reached only by lines with at least four
            // values.
            if (multimonFile.nFound < 4) continue;
            double yp = multimonFile.pressure;
            if (!presIdle && tn > presTmin + deltaT) {
                presList.add(new Point(presTmin, presTmax, presYmin, presYmax, luxType));
                presIdle = true;
            }

            if (presIdle) {
                if (tn < presTmax + 30.0) {
                    presTmin = presTmax;
                } else {
                    presTmin = tn - 1.0;
                }
                presTmax = tn;
                presYmin = yp;
                presYmax = yp;
                presIdle = false;
            } else {
                if (yp > presYmax)  presYmax = yp;
                if (yp < presYmin)  presYmin = yp;
                presTmax                     = tn;
            }

            if (multimonFile.nFound < 5) continue;
            // Voltage, like rate, is divided by 1000 before binning.
            double yv = multimonFile.voltage / 1.0e3;
            if (!voltIdle && tn > voltTmin + deltaT) {
                voltList.add(new Point(voltTmin, voltTmax, voltYmin, voltYmax, luxType));
                voltIdle = true;
            }

            if (voltIdle) {
                if (tn < voltTmax + 30.0) {
                    voltTmin = voltTmax;
                } else {
                    voltTmin = tn - 1.0;
                }
                voltTmax = tn;
                voltYmin = yv;
                voltYmax = yv;
                voltIdle = false;
            } else {
                if (yv > voltYmax)  voltYmax = yv;
                if (yv < voltYmin)  voltYmin = yv;
                voltTmax                     = tn;
            }
        }
        // end of file or past t2: flush the open bins
        if (!rateIdle)  rateList.add(new Point(rateTmin, rateTmax, rateYmin, rateYmax, luxType));
        if (!tempIdle)  tempList.add(new Point(tempTmin, tempTmax, tempYmin, tempYmax, luxType));
        if (!presIdle)  presList.add(new Point(presTmin, presTmax, presYmin, presYmax, luxType));
        if (!voltIdle)  voltList.add(new Point(voltTmin, voltTmax, voltYmin, voltYmax, luxType));
        // The parser is closed on both the normal path and the parse-failure path.
        multimonFile.close();
    }

    /**
     * An Average accumulates the count, sum, sum of squares and extremes of a series. ymin and
     * ymax start at the opposite extremes so that the first sample replaces both, and they stay at
     * those extremes when navg is 0.
     */
    public class Average {
        public double ymin  = Double.MAX_VALUE;
        public double ymax  = -Double.MAX_VALUE;
        public double yavg  = 0;
        public double sigyavg = 0;
        public int    navg  = 0;
        public double ysum  = 0;
        public double yysum = 0;
        public void compute() {
            if (navg > 0)      yavg = ysum / navg;
            if (navg > 1) {
                // yysum minus ysum squared over n is the sum of squared deviations, and here it is
                // further divided by 2n(n-1). For the values 1 and 3 this gives (10 - 8) / 2 / 2 /
                // 1 = 0.5, and sigyavg is about 0.707.
                sigyavg = Math.sqrt((yysum - ysum * ysum / navg) / 2.0 / navg / (navg - 1.0));
            }
        }
    }

    /**
     * These are the cache keys and results of the last allAverages scan; tFileAvg becomes NaN
     * after a parse failure to force a rescan.
     */
    double t1Avg       = 0;
    double t2Avg       = 0;
    double tFileAvg    = 0;
    Average avgRate;
    Average avgTemp;
    Average avgPres;
    Average avgVolt;

    /**
     * All four average getters share one scan, like the min/max getters.
     */
    public Average averageRate(double t1, double t2) throws java.io.IOException {
        allAverages(t1, t2);
        return avgRate;
    }

    public Average averageTemp(double t1, double t2) throws java.io.IOException {
        allAverages(t1, t2);
        return avgTemp;
    }

    public Average averagePres(double t1, double t2) throws java.io.IOException {
        allAverages(t1, t2);
        return avgPres;
    }
    
    public Average averageVolt(double t1, double t2) throws java.io.IOException {
        allAverages(t1, t2);
        return avgVolt;
    }
    
    public void allAverages(double t1, double t2) throws java.io.IOException {

        double tNow = moniFile.lastModified() / 1.0e3; // time in seconds
        // The cached averages are kept when the window ended before the file's time stamp at the
        // averaging scan, or when the file has not changed since.
        if (t1 == t1Avg && t2 == t2Avg && (t2 < tFileAvg || tNow == tFileAvg))  return;
        if (tNow != tFileTimeLimits) extractTimeLimits();

        tFileAvg    = tNow;
        t1Avg       = t1;
        t2Avg       = t2;
        // Fresh Average objects are made before the range check, so a window outside the file
        // returns objects with navg 0 instead of null.
        avgRate     = new Average();
        avgTemp     = new Average();
        avgPres     = new Average();
        avgVolt     = new Average();

        boolean timeLimitsError = false;
        if (firstTime == null) {
            timeLimitsError = true;
        } else if (t2 < firstTime.doubleValue() || t1 > lastTime.doubleValue()) {
            timeLimitsError = true;
        }
        if (timeLimitsError) return ;

        MultimonBufferedParser multimonFile = 
            new MultimonBufferedParser(moniFile);
        multimonFile.skipToTime(t1);
        while (true) {
            try {
                if (!multimonFile.parseNextLine()) break;
            } catch(NumberFormatException nfe) {
                multimonFile.close();
                tFileAvg = Double.NaN;
                throw new java.io.IOException("Parsing error.\n" + nfe.getMessage());
            }

            if (multimonFile.nFound < 1) continue;
            double tn = multimonFile.time;
            if (tn < t1) continue;
            if (tn > t2) break;

            if (multimonFile.nFound < 2) continue;
            // The counts can differ between series, because a line contributes only to the series
            // whose values it reaches.
            double yr = multimonFile.rate / 1.0e3;
            ++avgRate.navg;
            avgRate.ysum += yr;
            avgRate.yysum  += yr * yr;
            if (yr > avgRate.ymax)  avgRate.ymax = yr;
            if (yr < avgRate.ymin)  avgRate.ymin = yr;

            if (multimonFile.nFound < 3) continue;
            double yt = multimonFile.temperature;
            ++avgTemp.navg;
            avgTemp.ysum += yt;
            avgTemp.yysum  += yt * yt;
            if (yt > avgTemp.ymax)  avgTemp.ymax = yt;
            if (yt < avgTemp.ymin)  avgTemp.ymin = yt;

            if (multimonFile.nFound < 4) continue;
            double yp = multimonFile.pressure;
            ++avgPres.navg;
            avgPres.ysum += yp;
            avgPres.yysum  += yp * yp;
            if (yp > avgPres.ymax)  avgPres.ymax = yp;
            if (yp < avgPres.ymin)  avgPres.ymin = yp;

            if (multimonFile.nFound < 5) continue;
            double yv = multimonFile.voltage / 1.0e3;
            ++avgVolt.navg;
            avgVolt.ysum += yv;
            avgVolt.yysum  += yv * yv;
            if (yv > avgVolt.ymax)  avgVolt.ymax = yv;
            if (yv < avgVolt.ymin)  avgVolt.ymin = yv;
        }
        avgRate.compute();
        avgTemp.compute();
        avgPres.compute();
        avgVolt.compute();
        multimonFile.close();
    }

    /**
     * These are the cache keys for the histogram. nBinsHist is a double compared against the int
     * argument.
     */
    double nBinsHist    = 0;
    double tFileHist    = 0;
    double rateMinHist  = 0;
    double rateMaxHist  = 0;
    double t1Hist       = 0;
    double t2Hist       = 0;
    Histogram rateHist;


    public Histogram rateHistogram(int nBins, double rateMinHist, double rateMaxHist, double t1, double t2) 
        throws java.io.IOException {

        double tNow = moniFile.lastModified() / 1.0e3; // time in seconds
        if (t1 == t1Hist     && t2 == t2Hist && 
            rateMinHist == this.rateMinHist && rateMaxHist == this.rateMaxHist &&
            nBins == nBinsHist &&
            (t2 < tFileHist || tNow == tFileHist))  return rateHist;
        if (tNow != tFileTimeLimits) extractTimeLimits();

        tFileHist   = tNow;
        nBinsHist   = nBins;
        this.rateMinHist = rateMinHist;
        this.rateMaxHist = rateMaxHist;
        this.t1Hist = t1;
        this.t2Hist = t2;
        // rateHist is cleared before the range check, so an out-of-range window returns null and
        // that null is cached for identical calls.
        rateHist = null;

        boolean timeLimitsError = false;
        if (firstTime == null) {
            timeLimitsError = true;
        } else if (t2 < firstTime.doubleValue() || t1 > lastTime.doubleValue()) {
            timeLimitsError = true;
        }
        if (timeLimitsError) return null;

        rateHist = new Histogram(nBins, rateMinHist, rateMaxHist);

        MultimonBufferedParser multimonFile = 
            new MultimonBufferedParser(moniFile);
        multimonFile.skipToTime(t1);
        while (true) {
            try {
                if (!multimonFile.parseNextLine()) break;
            } catch(NumberFormatException nfe) {
                multimonFile.close();
                tFileHist = Double.NaN;
                throw new java.io.IOException("Parsing error.\n" + nfe.getMessage());
            }

            if (multimonFile.nFound < 1) continue;
            double tn = multimonFile.time;
            if (tn < t1) continue;
            if (tn > t2) break;

            if (multimonFile.nFound < 2) continue;
            double yr = multimonFile.rate / 1.0e3;
            // Only rate is histogrammed, divided by 1000 as in the other scans.
            rateHist.increment(yr);
        }
        multimonFile.close();

        return rateHist;
    }
    
    /**
     * A LuxRateList holds LuxRate entries for one run plus a dark-rate summary for it. Every
     * summary field stays NaN, and nDark stays 0, until enough samples are found to set it.
     */
    public static class LuxRateList extends ArrayList {
        
        public double startTime;
        public double temperature;
        public double darkRate;
        public double darkRate16;
        public double darkRate84;
        public double darkRateUncertainty;
        public int nDark;
        private final MultimonReader reader;
        
        public LuxRateList(MultimonReader reader) {
            super();
            this.reader = reader;
            startTime = Double.NaN;
            temperature = Double.NaN;
            darkRate = Double.NaN;
            darkRate16 = Double.NaN;
            darkRate84 = Double.NaN;
            darkRateUncertainty = Double.NaN;
            nDark = 0;
        }  
    }
    
    /**
     * A LuxRate summarises the rate during one illumination step. source holds one of the
     * constants LASER or MONOCHROMATOR, copied from the log entry.
     */
    public class LuxRate {
        
        public int source;
        public final static int LASER = 1;
        public final static int MONOCHROMATOR = 2;
        public double wavelength;
        public int filter;
        
        public double rate = Double.NaN;
        public double rate16 = Double.NaN;
        public double rate84 =  Double.NaN;
        public double rateUncertainty = Double.NaN;
        public int n;
        
        public LuxRate() {
            n = 0;
        }
    }
    
    /**
     * This method walks the file from the run start, putting rates inside each illumination window
     * into that window's sorted set and rates in the dark gaps into one shared set. When a window
     * ends, its median, 16th and 84th percentiles are computed. The dark summary and mean
     * temperature are computed after the scan.
     */
    public LuxRateList getLuxRateList(LuxLog.RunData runData) throws IOException {
        
        LuxRateList luxRateList = new LuxRateList(this);
        luxRateList.startTime = runData.startTime;
        
        MultimonBufferedParser multimonFile = new MultimonBufferedParser(moniFile);
        multimonFile.skipToTime(runData.startTime);
        
        double tDarkPrevEnd = runData.startTime;
        
        // Samples within tCushion of any window's start or end count as neither illuminated nor
        // dark.
        final double tCushion = 2.;
        // TreeSet keeps rates sorted for computePercentile but drops duplicates. The alternating
        // dither keeps equal rates distinct: the offsets run 0, -1e-9, +1e-9, -2e-9, +2e-9 and so
        // on.
        SortedSet darkRateList = new TreeSet();
        double darkDither = 0;
        double temperatureSum = 0;
        int temperatureN = 0;
        
        // Windows with fewer than 6 rates are dropped, and the dark summary needs at least 10
        // rates.
        final int nDarkRateMin = 10;
        final int nRateMin = 6;
        
        Iterator luxIter = runData.illumList.iterator();
        // With no illumination entries the method returns at once, so even the dark rate and
        // temperature stay NaN.
        if (!luxIter.hasNext()) {
            multimonFile.close();
            return luxRateList;
        }
        LuxLog.IllumData luxData = (LuxLog.IllumData)luxIter.next();
        // tLuxEnd marks where the current dark gap ends: the next window's start, or the run end
        // after the last window.
        double tLuxEnd = luxData.startTime;
        SortedSet rateList = new TreeSet();
        double rateDither = 0;
        
        while (true) {
            
            try {
                if (!multimonFile.parseNextLine()) break;
            } catch(NumberFormatException nfe) {
                // Unlike the other scans, this one skips unparsable lines instead of failing.
                continue;
            }

            if (multimonFile.nFound < 1) continue;
            double tn = multimonFile.time;
            
            // A window is finalised at the first line within tCushion of its end. Windows with too
            // few rates add no entry, so list positions need not match the illumination entries.
            if (luxData != null  &&  tn > luxData.endTime-tCushion) {
                
                LuxRate luxRate = new LuxRate();
                luxRate.source = luxData.source;
                luxRate.wavelength = luxData.wavelength;
                luxRate.filter = luxData.filter;
                
                if (rateList.size() >= nRateMin) {
                    
                    ArrayList rates = new ArrayList(rateList);
                    luxRate.rate = computePercentile(rates, 50.);
                    luxRate.rate16 = computePercentile(rates, 16.);
                    luxRate.rate84 = computePercentile(rates, 84.);
                    luxRate.n = rates.size();
                    // For example, with rate16 90, rate84 110 and n 16, the uncertainty is 0.625 *
                    // 20 / 4 = 3.125.
                    luxRate.rateUncertainty = 0.625 * (luxRate.rate84-luxRate.rate16) / Math.sqrt(luxRate.n);
                
                    luxRateList.add(luxRate);
                }
                
                // The next dark gap begins where this window ends.
                tDarkPrevEnd = luxData.endTime;
                if (luxIter.hasNext()) {
                    luxData = (LuxLog.IllumData)luxIter.next();
                    rateList = new TreeSet();
                    rateDither = 0;
                    tLuxEnd = luxData.startTime;
                } else {
                    luxData = null;
                    rateList = null;
                    tLuxEnd = runData.endTime;
                } 
            }
            
            if (tn > runData.endTime-tCushion) break;
            
            if (multimonFile.nFound < 2) continue; 
            // This method uses the raw rate, without the division by 1000 applied in the other
            // scans.
            double rate = multimonFile.rate;
            // A sample counts as illuminated when tn is more than tCushion + 1 after the window
            // start and more than tCushion before its end. For a window from 100 to 200, that
            // means 103 < tn < 198.
            if (luxData != null  &&               
                tn-1. > luxData.startTime+tCushion  &&
                tn < luxData.endTime-tCushion) {
                rateList.add(new Double(rate+rateDither));
                rateDither = (rateDither >= 0.)?
                    -rateDither - 1.e-9:
                    -rateDither;
            }
            
            // A sample counts as dark when it lies in the gap from the previous window's end (or
            // the run start) to tLuxEnd, using the same margins.
            if (tn < tLuxEnd-tCushion  &&
                tn-1. > tDarkPrevEnd+tCushion) {
                darkRateList.add(new Double(rate+darkDither));
                darkDither = (darkDither >= 0.)?
                    -darkDither - 1.e-9:
                    -darkDither;
            }
            
            if (multimonFile.nFound < 3) continue; 
            // Temperature is averaged over every line with at least three values that the loop
            // reaches before its break, whether lit or dark.
            temperatureSum += multimonFile.temperature;
            temperatureN++;      
        }
        multimonFile.close();
        
        // The dark summary uses the same percentile and uncertainty rule as the per-window rates.
        if (darkRateList.size() >= nDarkRateMin) {
            ArrayList rates = new ArrayList(darkRateList);
            luxRateList.darkRate = computePercentile(rates, 50.);
            luxRateList.darkRate16 = computePercentile(rates, 16.);
            luxRateList.darkRate84 = computePercentile(rates, 84.);
            luxRateList.nDark = rates.size();
            luxRateList.darkRateUncertainty = 
                0.625 * (luxRateList.darkRate84-luxRateList.darkRate16) / Math.sqrt(luxRateList.nDark);
        }
        
        if (temperatureN > 0) {
            luxRateList.temperature = temperatureSum / temperatureN;
        }
        return luxRateList;
    }

    /**
     * The list a must be sorted and non-empty, and the callers pass at least 6 values. q places
     * the percentile between element centres. For 10 values and p 50, q is 4.5, giving the mean of
     * elements 4 and 5. For p 16, q is 1.1, giving 0.9 of element 1 plus 0.1 of element 2.
     */
    private double computePercentile(ArrayList a, double p) {
        
        // p is percentile (0 < p < 100)
        
        double q = p / 100. * a.size() - 0.5;  // used to interpolate
        int m = (int)Math.floor(q);
        int n = m+1;
        double f = q-m; // f is between 0 and 1
        // Percentiles below the first centre or above the last centre clamp to the end values.
        if (m < 0) {
            return ((Double)a.get(0)).doubleValue();
        } else if (n > a.size()-1) {
            return ((Double)a.get(a.size()-1)).doubleValue();
        } else {
            return ((Double)a.get(m)).doubleValue()*(1.0-f) + 
                ((Double)a.get(n)).doubleValue()*f;
        }
    }
}
