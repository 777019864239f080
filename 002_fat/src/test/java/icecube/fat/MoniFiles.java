package icecube.fat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Writes moni files and lux.log files. */
class MoniFiles {

    static final double T0 = 1796896800;   // 2026-12-10 10:00 UTC
    static final long REF = 0x60bc9321cd2aL, BETA = 0x123456789abcL, ALPHA = 0xaaL;
    /** A lux run: seconds after T0, source, wavelength, filter. */
    static final double[][] LUX = {{0, 0, 0, 0}, {120, 1, 400, 1}, {240, 2, 340, 1},
        {360, 2, 360, 1}, {480, 2, 380, 1}, {600, 2, 400, 1}, {720, 0, 0, 0}, {840, 0, 0, 0}};
    /** Beta's efficiency at 340, 360, 380 and 400 nm. */
    static final double[] QE = {0.10, 0.18, 0.23, 0.25};

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /** The rate of a DOM at t seconds after T0 in the lux run. */
    static double rate(long mbid, double t) {
        double[] lux = LUX[0];
        for (double[] l : LUX) if (t >= l[0]) lux = l;
        double dark = mbid == REF ? 500 : 800;
        if (lux[1] == 0) return dark;
        if (mbid == REF) return dark + (lux[1] == 1 ? 100 : 1000);
        double scale = mbid == BETA ? 1 : 0.5;
        if (lux[1] == 1) return dark + scale * 3000;
        int i = (int) (lux[2] - 340) / 20;
        return dark + scale * 10000 * QE[i] / TestStationCalibration.getRefPMTSensitivity(REF, lux[2]);
    }

    /** Writes the lux.log and the moni files of the reference board, Beta and Alpha into dir. */
    static void luxRun(File dir) throws IOException {
        StringBuilder lux = new StringBuilder("# time source wavelength filter\n");
        for (double[] l : LUX) {
            lux.append((long) (T0 + l[0]) + " " + (int) l[1]);
            if (l[1] > 0) lux.append(" " + l[2] + " " + (int) l[3]);
            lux.append("\n");
        }
        write(new File(dir, "lux.log"), lux.toString());
        for (long mbid : new long[] {REF, BETA, ALPHA}) {
            StringBuilder moni = new StringBuilder();
            double temperature = mbid == ALPHA ? -22 : -20;
            for (int t = 0; t <= 840; t++) {
                moni.append((long) (T0 + t) + " " + rate(mbid, t) + " " + temperature + " 101.3 1350\n");
            }
            write(new File(dir, DOMNames.longToString(mbid) + ".moni"), moni.toString());
        }
    }
}
