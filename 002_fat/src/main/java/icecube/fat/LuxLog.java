package icecube.fat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads lux.log files, which record the changes of the light source during a run. Each line is
 * "time source [wavelength filter]": the time in UTC seconds, the source (0 dark, 1 laser or
 * beacon, 2 monochromator, up to 3), the wavelength in nm and the filter wheel position. A line
 * starting with # is a comment. One lux.log is one run, from its first line's time to its last.
 */
public class LuxLog {

    /** A stretch of time with one light source, from startTime to the next interval. */
    public static class Interval {
        public double startTime;
        public int type;
    }

    /** A lit stretch of a run. */
    public static class IllumData {
        public double startTime, endTime;
        public int source;
        public double wavelength;
        public int filter;
    }

    /** One run: its lit stretches in time order. */
    public static class RunData {
        public double startTime, endTime;
        public ArrayList illumList = new ArrayList();
    }

    private ArrayList intervals = new ArrayList();
    private ArrayList runList = new ArrayList();

    /** Reads one lux.log; lines that cannot be read are left out. */
    public LuxLog(File luxLog) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(luxLog));
            String line;
            while ((line = in.readLine()) != null) {
                String[] s = line.trim().split("\\s+");
                if (s[0].length() == 0 || s[0].startsWith("#")) continue;
                try {
                    IllumData d = new IllumData();
                    d.startTime = Double.parseDouble(s[0]);
                    d.source = Integer.parseInt(s[1]);
                    if (s.length > 3) {
                        d.wavelength = Double.parseDouble(s[2]);
                        d.filter = Integer.parseInt(s[3]);
                    }
                    intervals.add(d);
                } catch (RuntimeException e) {
                    // not a lux line
                }
            }
            in.close();
        } catch (IOException e) {
            // the lines read so far are kept
        }
        Collections.sort(intervals, new StartTimeOrder());
        for (int i = 0; i < intervals.size(); i++) {
            ((IllumData) intervals.get(i)).endTime = ((IllumData) intervals.get(
                Math.min(i + 1, intervals.size() - 1))).startTime;
        }
    }

    /** Finds the runs of every lux.log under dir that overlap [minTime, maxTime]. */
    public LuxLog(File dir, boolean scanSubdirectories, double minTime, double maxTime) {
        addRuns(dir, scanSubdirectories, minTime, maxTime);
        Collections.sort(runList, new StartTimeOrder());
    }

    private void addRuns(File dir, boolean scanSubdirectories, double minTime, double maxTime) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                if (scanSubdirectories) addRuns(files[i], true, minTime, maxTime);
            } else if (files[i].getName().equals("lux.log")) {
                ArrayList lines = new LuxLog(files[i]).intervals;
                if (lines.isEmpty()) continue;
                RunData run = new RunData();
                run.startTime = ((IllumData) lines.get(0)).startTime;
                run.endTime = ((IllumData) lines.get(lines.size() - 1)).startTime;
                if (run.endTime < minTime || run.startTime > maxTime) continue;
                for (int j = 0; j < lines.size(); j++) {
                    if (((IllumData) lines.get(j)).source > 0) run.illumList.add(lines.get(j));
                }
                runList.add(run);
            }
        }
    }

    /** The intervals of the lux.log, one per line, in time order. */
    public ArrayList getIntervals() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < intervals.size(); i++) {
            Interval interval = new Interval();
            interval.startTime = ((IllumData) intervals.get(i)).startTime;
            interval.type = ((IllumData) intervals.get(i)).source;
            list.add(interval);
        }
        return list;
    }

    public ArrayList getRunList() {
        return runList;
    }

    private static class StartTimeOrder implements Comparator {
        public int compare(Object o1, Object o2) {
            return Double.compare(startTime(o1), startTime(o2));
        }

        private static double startTime(Object o) {
            return o instanceof RunData ? ((RunData) o).startTime : ((IllumData) o).startTime;
        }
    }
}
