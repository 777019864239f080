package icecube.fat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Finds the moni files of a directory tree whose data overlap a time interval. A moni file is
 * named after its DOM: the MBID as 12 hex digits and ".moni", for example 60bc9321cd2a.moni.
 */
public class MoniFileSearch {

    /** Long MBID to a HashMap of File to MultimonReader. */
    public HashMap readerMaps = new HashMap();
    /** The span of the data of all files kept; equal when none was found. */
    public double minTimeAvailable, maxTimeAvailable;

    private File dir;
    private boolean scanSubdirectories;
    private double minTime, maxTime;
    private JFrame frame;
    private HashSet unreadable = new HashSet();

    public MoniFileSearch(File dir, boolean scanSubdirectories, double minTime, double maxTime,
                          JFrame frame) {
        this.dir = dir;
        this.scanSubdirectories = scanSubdirectories;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.frame = frame;
        update();
    }

    public Long[] getMBIDList() {
        return (Long[]) readerMaps.keySet().toArray(new Long[0]);
    }

    /** Scans the tree again and adds the files that appeared since; known files keep their readers. */
    public void update() {
        scan(dir);
    }

    private void scan(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                if (scanSubdirectories) scan(file);
                continue;
            }
            if (!file.getName().matches("[0-9a-fA-F]{12}\\.moni") || unreadable.contains(file)) continue;
            Long mbid = DOMNames.stringToLong(file.getName().substring(0, 12));
            HashMap readers = (HashMap) readerMaps.get(mbid);
            if (readers != null && readers.containsKey(file)) continue;
            MultimonReader reader;
            try {
                reader = new MultimonReader(file);
            } catch (IOException e) {
                unreadable.add(file);
                JOptionPane.showMessageDialog(frame, "File read error: " + file.getAbsolutePath()
                                              + "\n" + e.getMessage());
                continue;
            }
            if (reader.firstTime == null || reader.firstTime.doubleValue() > maxTime
                || reader.lastTime.doubleValue() < minTime) continue;
            if (readerMaps.isEmpty()) {
                minTimeAvailable = reader.firstTime.doubleValue();
                maxTimeAvailable = reader.lastTime.doubleValue();
            }
            if (readers == null) {
                readers = new HashMap();
                readerMaps.put(mbid, readers);
            }
            readers.put(file, reader);
            minTimeAvailable = Math.min(minTimeAvailable, reader.firstTime.doubleValue());
            maxTimeAvailable = Math.max(maxTimeAvailable, reader.lastTime.doubleValue());
        }
    }
}
