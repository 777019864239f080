/*
 * Loads a delimited table that links each MBID, read as a hexadecimal number, to a nickname, a DOM
 * ID and a position, and answers lookups between these forms. The constructors turn a file name,
 * File or stream into a BufferedReader, read a header row to find the four columns, then fill
 * seven maps. Three maps are keyed by the MBID as a Long, and four are keyed by upper-case strings
 * that may be a DOM ID, nickname, position or MBID text. readFromStandardLocations merges up to
 * three copies of the table through addAll, and stringToLong and longToString convert between the
 * Long and 12-digit hex forms.
 */
package icecube.fat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * DOM related names information.
 */
public class DOMNames implements Serializable {

    /**
     * Keyed by the parsed MBID; the Long overloads of nickname, domID and position read these
     * three maps.
     */
    private HashMap mbidToNameMap;
    private HashMap mbidToDomIDMap;
    private HashMap mbidToPositionMap;
    /**
     * Keyed by upper-case text, so one row's nickname can be reached through its DOM ID, its MBID
     * text or its position; when two rows share a key, the later row wins.
     */
    private HashMap stringToNameMap;
    private HashMap stringToDomIDMap;
    private HashMap stringToPositionMap;
    /**
     * Keyed by DOM ID, upper-case nickname or position, but never by MBID text.
     */
    private HashMap stringToMBIDMap;

    {
        mbidToNameMap = new HashMap();
        mbidToDomIDMap = new HashMap();
        mbidToPositionMap = new HashMap();
        stringToNameMap = new HashMap();
        stringToDomIDMap = new HashMap();
        stringToPositionMap = new HashMap();
        stringToMBIDMap = new HashMap();
    }

    /**
     * zeroString[i] holds i zeros, from the empty string up to eleven, so longToString pads a hex
     * string to 12 digits with a single lookup.
     */
    static String zeroString[] = new String[12];
    static {
        zeroString[0] = "";
        for (int i = 1; i < 12; i++) zeroString[i] = "0" + zeroString[i-1];
    }

    public DOMNames(String fileName) throws IOException {
        this(new File(fileName));
    }

    public DOMNames(File file) throws IOException {
        this(new BufferedReader(new FileReader(file)));
    }

    public DOMNames(InputStream stream) throws IOException {
        this(new BufferedReader(new InputStreamReader(stream)));
    }

    /**
     * The finally block closes the reader in every case, including when the header is rejected or
     * a row throws.
     */
    public DOMNames(BufferedReader in) throws IOException {
        try {
            // read the file one line at a time
            String line = in.readLine();
            if (line == null) throw new IOException("DOM names data file is empty");
            // Fields are split on a tab or a vertical bar; header cells are trimmed and matched
            // ignoring case, and if a name appears twice the later column is used.
            String[] s = line.split("[\\t|]");
            int name = -1;
            int posn = -1;
            int mbid = -1;
            int domid = -1;
            for (int i = 0; i < s.length; i++) {
                if (s[i].trim().equalsIgnoreCase("mbid")) {
                    mbid = i;
                }
                if (s[i].trim().equalsIgnoreCase("nickname")) {
                    name = i;
                }
                if (s[i].trim().equalsIgnoreCase("domID")) {
                    domid = i;
                }
                if (s[i].trim().equalsIgnoreCase("position")) {
                    posn = i;
                }
            }
            if (name < 0) { // fall back to an alternative header name
                for (int i = 0; i < s.length; i++) {
                    if (s[i].trim().equalsIgnoreCase("name")) {
                        name = i;
                    }
                }
            }
            if (posn < 0) { // fall back to an alternative header name
                for (int i = 0; i < s.length; i++) {
                    if (s[i].trim().equalsIgnoreCase("location")) {
                        posn = i;
                    }
                }
            }
            // All four columns must be found; otherwise no data rows are read.
            if (mbid < 0 || name < 0 || domid < 0 || posn < 0) throw new IOException
                ("DOM names data file format unrecognized");
            while ((line = in.readLine()) != null) {
                s = line.split("[\\t|]");
                String mbidS = s[mbid].trim().toUpperCase();
                if (mbidS.endsWith("-x")) continue;
                Long mbidL = null;
                try {
                    // The MBID must parse as hexadecimal or the row is skipped without notice; a
                    // row with fewer fields than a located column index throws
                    // ArrayIndexOutOfBoundsException, which ends construction.
                    mbidL = new Long(Long.parseLong(mbidS, 16));
                } catch (NumberFormatException nfe) {}
                if (mbidL == null) continue;
                String nameS = s[name].trim();
                String domidS = s[domid].trim().toUpperCase();
                String posnS = s[posn].trim().toUpperCase();
                // Each non-empty field becomes a key leading to the row's other fields, and empty
                // fields are still stored as values, so a lookup can return "" rather than null.
                // Example: MBID 1a2b, nickname Foo, DOM ID X, position P stores Foo under 1A2B, X
                // and P, and 0x1a2b under X, FOO and P.
                if (!domidS.equals("")) {
                    mbidToDomIDMap.put(mbidL, domidS);
                    stringToDomIDMap.put(mbidS, domidS);
                    stringToNameMap.put(domidS, nameS);
                    stringToMBIDMap.put(domidS, mbidL);
                    stringToPositionMap.put(domidS, posnS);
                }
                if (!nameS.equals("")) {
                    mbidToNameMap.put(mbidL, nameS);
                    stringToNameMap.put(mbidS, nameS);
                    stringToMBIDMap.put(nameS.toUpperCase(), mbidL);
                    stringToDomIDMap.put(nameS.toUpperCase(), domidS);
                    stringToPositionMap.put(nameS.toUpperCase(), posnS);
                }
                if (!posnS.equals("")) {
                    mbidToPositionMap.put(mbidL, posnS);
                    stringToPositionMap.put(mbidS, posnS);
                    stringToMBIDMap.put(posnS, mbidL);
                    stringToNameMap.put(posnS, nameS);
                    stringToDomIDMap.put(posnS, domidS);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Tries the package-relative resource, then the classpath-root resource, then nicknames.txt in
     * the working directory, merging each later table over the earlier one, so on a shared key the
     * later source wins. Returns null if none exists. Any exception stops the search; it is
     * reported in a dialog when a frame is given, or on standard error otherwise, and whatever was
     * merged so far is returned.
     */
    public static DOMNames readFromStandardLocations(JFrame frame) {
        DOMNames domnames = null;
        try {

            // look for the nicknames file in the .jar first
            InputStream in = DOMNames.class.getResourceAsStream("nicknames.txt");
            if (in != null) domnames = new DOMNames(in);

            // look for the nicknames file in the .jar next
            in = DOMNames.class.getResourceAsStream("/nicknames.txt");            
            if (in != null) {
                DOMNames domnames2 = new DOMNames(in);
                if (domnames == null) domnames = domnames2;
                else domnames.addAll(domnames2);
            }

            // look for the nicknames file in the current directory last
            File f = new File("nicknames.txt");
            if (f.exists()) {
                DOMNames domnames2 = new DOMNames(f);
                if (domnames == null) domnames = domnames2;
                else domnames.addAll(domnames2);
            }

        } catch (Exception e) {
            if (frame != null)
                JOptionPane.showMessageDialog(frame, "Error while reading nicknames.txt file.\n" + e.getMessage() + "\nWill proceed anyway.");
            else
                System.err.println("Error while reading nicknames.txt file, will proceed anyway.\n" + e.getMessage());
        }
        return domnames;
    }

    /**
     * Accepts MBID hex text, a DOM ID or a position in any case; the MBID text must match the
     * file's spelling apart from case, so leading zeros matter.
     */
    public String nickname(String mbid) {
        return (String) stringToNameMap.get(mbid.toUpperCase());
    }

    public String nickname(Long mbid) {
        return (String) mbidToNameMap.get(mbid);
    }

    /**
     * Looks up by nickname, DOM ID or position, ignoring case; null when the key is unknown.
     */
    public Long mbid(String nickname) {
        return (Long) stringToMBIDMap.get(nickname.toUpperCase());
    }

    public String domID(String nickname) {
        return (String) stringToDomIDMap.get(nickname.toUpperCase());
    }

    public String domID(Long mbid) {
        return (String) mbidToDomIDMap.get(mbid);
    }

    public String position(String nickname) {
        return (String) stringToPositionMap.get(nickname.toUpperCase());
    }

    public String position(Long mbid) {
        return (String) mbidToPositionMap.get(mbid);
    }

    /**
     * Copies every mapping from d, overwriting values for keys already present.
     */
    public void addAll(DOMNames d) {
        mbidToNameMap.putAll(d.mbidToNameMap);
        mbidToDomIDMap.putAll(d.mbidToDomIDMap);
        mbidToPositionMap.putAll(d.mbidToPositionMap);
        stringToNameMap.putAll(d.stringToNameMap);
        stringToDomIDMap.putAll(d.stringToDomIDMap);
        stringToPositionMap.putAll(d.stringToPositionMap);
        stringToMBIDMap.putAll(d.stringToMBIDMap);
    }

    /**
     * Parses hex without a 0x prefix and turns bad input into an unchecked RuntimeException
     * instead of a NumberFormatException.
     */
    public static Long stringToLong(String mbid) {
        try {
            return new Long(Long.parseLong(mbid, 16));
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("invalid hexadecimal string: " + mbid);
        }
    }

    /**
     * Pads to exactly 12 lower-case hex digits: 0x1a2b gives "1a2b", length 4, so zeroString[8] is
     * prepended to make "000000001a2b". Negative values print as 16 digits and throw.
     */
    public static String longToString(Long mbid) {
        String s = Long.toHexString(mbid.longValue());
        if (s.length() <= 12) return zeroString[12 - s.length()] + s;
        else throw new RuntimeException("invalid mbid value, more than 12 hex" +
                                        " digits: " + s);
    }

}
