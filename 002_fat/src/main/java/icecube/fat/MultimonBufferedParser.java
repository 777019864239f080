package icecube.fat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * Reads a moni file one sample at a time. Each line holds whitespace-separated fields: time (UTC
 * seconds), rate (Hz), temperature (C), pressure (kPa) and voltage (V). A line may stop early;
 * nFound tells how many leading fields it gave.
 */
public class MultimonBufferedParser {

    private File file;
    private BufferedReader in;

    public int nFound;
    public double time, rate, temperature, pressure, voltage;

    public MultimonBufferedParser(File file) throws IOException {
        this.file = file;
        open(0);
    }

    private void open(long offset) throws IOException {
        if (in != null) in.close();
        FileInputStream stream = new FileInputStream(file);
        stream.getChannel().position(offset);
        in = new BufferedReader(new InputStreamReader(stream));
    }

    /**
     * Moves to the last line whose time is before t (or to the start), by a binary search on byte
     * offsets, since the lines are in time order.
     */
    public void skipToTime(double t) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        long lo = 0;                // 0 or the start of a line before t
        long hi = raf.length();     // the lines that start after hi are at or after t
        try {
            while (hi - lo > 1) {
                long mid = (lo + hi) / 2;
                raf.seek(mid);
                raf.readLine();
                long start;
                String line;
                do {    // the first line that starts after mid and is not blank
                    start = raf.getFilePointer();
                    line = start < hi ? raf.readLine() : null;
                } while (line != null && parse(line) == 0);
                if (line != null && time < t) lo = start;
                else hi = mid;
            }
        } catch (NumberFormatException e) {
            lo = 0;
        } finally {
            raf.close();
        }
        open(lo);
    }

    /** Reads the next line; false at the end of the file. */
    public boolean parseNextLine() throws IOException {
        String line = in.readLine();
        if (line == null) return false;
        parse(line);
        return true;
    }

    private int parse(String line) {
        nFound = 0;
        String[] fields = line.trim().split("\\s+");
        if (fields[0].length() == 0) return 0;
        time = Double.parseDouble(fields[0]);
        nFound = 1;
        if (fields.length > 1) { rate = Double.parseDouble(fields[1]); nFound = 2; }
        if (fields.length > 2) { temperature = Double.parseDouble(fields[2]); nFound = 3; }
        if (fields.length > 3) { pressure = Double.parseDouble(fields[3]); nFound = 4; }
        if (fields.length > 4) { voltage = Double.parseDouble(fields[4]); nFound = 5; }
        return nFound;
    }

    public void close() throws IOException {
        in.close();
    }
}
