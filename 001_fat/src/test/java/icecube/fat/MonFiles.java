/*
 * Writes test fixtures to disk. A log's first line is "NEW TESTDAQ RUN", the start date and the
 * run name. Monitor records are appended one at a time to a .mon file, so a test can make a file
 * grow while a tracker reads it.
 */
package icecube.fat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

/** Writes testdaq logs and .mon records as testdaq does. */
class MonFiles {

    /**
     * Creates any missing directories and overwrites an existing log of the same name.
     */
    static File log(File dir, String fileName, double runStart, String runName) throws IOException {
        dir.mkdirs();
        File log = new File(dir, fileName);
        try (FileWriter w = new FileWriter(log)) {
            // Date.toString prints English day and month names whatever the default locale, in the
            // machine's time zone.
            w.write("NEW TESTDAQ RUN " + new Date((long) (runStart * 1000)) + " " + runName + "\n");
        }
        return log;
    }

    /** Appends one monitor record of type 200 for the DOM at the given UTC second. */
    static void record(File mon, long mbid, double utc, int rateCount, double tempC) throws IOException {
        // A 70-byte payload, all zero except the fields put below. The type is at offset 2, the
        // other readings at fixed byte offsets.
        ByteBuffer b = ByteBuffer.allocate(70);
        b.putShort(2, (short) 200);
        b.putShort(14, (short) 1000);
        b.putShort(16, (short) 805);                 // (0.805 + 0.095) / 0.009 = 100 kPa
        b.putShort(62, (short) 2800);                // 1400 V
        // Temperature is stored in 1/256 °C steps, so -20 becomes -5120.
        b.putShort(64, (short) Math.round(tempC * 256));
        b.putInt(66, rateCount);
        // Opens in append mode so that each call adds one record.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(mon, true))) {
            // The 32-byte header is the total length 102, a zero int, the MBID, a zero long and
            // the UTC time in 0.1 ns units (utc times 1e10).
            out.writeInt(32 + 70);
            out.writeInt(0);
            out.writeLong(mbid);
            out.writeLong(0L);
            out.writeLong(Math.round(utc * 1e10));
            out.write(b.array());
        }
    }
}
