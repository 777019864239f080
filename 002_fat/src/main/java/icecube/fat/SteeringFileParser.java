/*
 * Reads a steering file line by line in a single forward pass over the stream, splitting each line
 * on double quotes rather than running an XML parser. Up to </steeringFile> it stores the pulser
 * and filter-wheel settings, and for each <dom domId=...> block it stores the cable location and
 * the integer <param> values that follow, up to </dom>. Lines after that are scanned for
 * <activeDOMs> entries, and only mbids defined earlier are kept, in file order. The getters read
 * the resulting maps, and a malformed line or an early end of input raises Failure from the
 * constructor.
 */
package icecube.fat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SteeringFileParser {

    // error thrown during constructor
    public static class Failure extends Exception {
        /**
         * The parser that was being built when the error occurred, with whatever it had stored so
         * far.
         */
        private final SteeringFileParser instance;
        public Failure(SteeringFileParser inst, String reason) {
            super(reason);
            instance = inst;
        }
    }

    // list of mainboard IDs in steering file, ordered as they appear
    // in the file as <activeDOMs> entries
    private ArrayList mbidList = new ArrayList();

    // hash key is the mbid String followed by the uppercase
    // parameter name (rate, ticmode, etc.)
    private HashMap configParams = new HashMap();

    // test pulser and filter wheel parameters are not DOM-specific;
    // hash key is uppercase parameter name
    private HashMap testParams = new HashMap();

    // hash key is mbid, result is hub.card + pair + ab
    private HashMap cableConnections = new HashMap();

    /**
     * Returns a new array in the order the <activeDOMs> entries appear; only DOMs defined by a
     * <dom> entry are included.
     */
    public Long[] getActiveDOMs() {
        return (Long[]) mbidList.toArray(new Long[0]);
    }

    /**
     * Returns a key such as "3.21a" (domhub.card, then pair and ab), or null when the mbid had no
     * <dom> entry.
     */
    public String getCableConnection(Long mbid) {
        return (String) cableConnections.get(mbid);
    }

    /**
     * Builds the same key used while parsing, with the mbid converted by DOMNames.longToString and
     * the name uppercased, so lookup ignores the case of the name; the result is null when the
     * parameter was absent.
     */
    public Integer getDOMConfigParam(Long mbid, String paramName) {
        String mbidStr = DOMNames.longToString(mbid);
        String key = mbidStr + paramName.toUpperCase();
        return (Integer) configParams.get(key);
    }

    /**
     * Keys are PULSER_MODE, PULSER_FREQUENCY and FILTER_WHEEL_POSITION; the result is null when
     * the file had no such tag.
     */
    public Integer getTestParam(String paramName) {
        return (Integer) testParams.get(paramName.toUpperCase());
    }

    public SteeringFileParser(InputStream is) throws Failure {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(is));

            // first pass: read DOM definitions and test parameters
            // up to </steeringFile>
            Set mbidSet = new HashSet();
            // The loop ends only at </steeringFile>; running out of lines first is an error.
            for (;;) {
                String line = in.readLine();
                if (line == null)
                   throw new Failure(this, "unexpected EOF in <steeringFile> entry");
                int pos = line.indexOf("</steeringFile>");
                if (pos >= 0) break;

                // Splitting on quotes puts tag text at even indexes and values at odd ones:
                // <pulser mode="1" frequency="100"/> gives ["<pulser mode=", "1", " frequency=",
                // "100", "/>"].
                String par[] = line.split("\"");
                if (par[0].trim().equalsIgnoreCase("<pulser mode=")) {
                    try {
                        Integer mode      = new Integer(Integer.parseInt(par[1]));
                        testParams.put("PULSER_MODE", mode);
                        if (!par[2].trim().equalsIgnoreCase("frequency="))
                            throw new Failure(this, "<pulser mode...> tag format does not match");
                        Integer frequency = new Integer(Integer.parseInt(par[3]));
                        testParams.put("PULSER_FREQUENCY", frequency);
                    } catch (NumberFormatException ex) {
                        throw new Failure(this, "\nparsing error in line:\n" + line + "\n");
                    }
                } else if (par[0].trim().equalsIgnoreCase("<filter_wheel position=")) {
                    try {
                        Integer pos2 = new Integer(Integer.parseInt(par[1]));
                        testParams.put("FILTER_WHEEL_POSITION", pos2);
                    } catch (NumberFormatException ex) {
                        throw new Failure(this, "\nparsing error in line:\n" + line + "\n");
                    }
                } else if (par[0].trim().equalsIgnoreCase("<dom domId=")) {
                    if (par.length < 2)
                        throw new Failure(this, "<dom...> tag format does not match");
                    // Both sides of the later lookups use longToString of this value, so IDs
                    // written in different forms in the file map to the same key.
                    Long mbid = DOMNames.stringToLong(par[1].trim());
                    String mbidStr = DOMNames.longToString(mbid);

                    mbidSet.add(mbid);

                    HashMap att = new HashMap();
                    // Reads name and value pairs from index 2 on; stopping before the last piece
                    // skips the closing ">" text. Keys keep their trailing "=" and, like the
                    // values, are lowercased.
                    for (int i=2; i < par.length-1; i+=2) {
                        String key = par[i].trim().toLowerCase();
                        if (!key.endsWith("=")) throw new Failure(this, "<dom...> tag format does not match");
                        String val = par[i+1].trim().toLowerCase();
                        att.put(key, val);
                    }
                    String card   = (String) att.get("card=");
                    String domhub = (String) att.get("domhub=");
                    String ab     = (String) att.get("ab=");
                    String pair   = (String) att.get("pair=");

                    if (card==null || domhub==null || ab==null || pair==null)
                        throw new Failure(this, "<dom...> tag format does not match");
                    // Example: domhub "3", card "2", pair "1" and ab "A" give "3.21a", since the
                    // values were lowercased above.
                    String cableKey = domhub + "." + card + "" + pair + "" + ab;
                    cableConnections.put(mbid, cableKey);

                    // Every line up to </dom> must be a <param name="..." value="..."/> entry for
                    // this DOM.
                    for (;;) {

                        line = in.readLine();
                        if (line == null)
                            throw new Failure(this, "unexpected EOF in <dom...> entry");
                        pos = line.indexOf("</dom>");
                        if (pos >= 0) break;

                        // Expected pieces: ["<param name=", name, " value=", number, "/>"]; the
                        // check looks at indexes 0, 2 and 4.
                        par = line.split("\"");
                        if (    !par[0].trim().equalsIgnoreCase("<param name=") ||
                                !par[2].trim().equalsIgnoreCase("value=")       ||
                                !par[4].trim().equalsIgnoreCase("/>")) {

                            throw new Failure(this, "\nunrecognized line in <dom...> entry\n" + line + "\n");

                        } else {

                            String paramName = par[1].toUpperCase();
                            Integer value = null;
                            try {
                                value = new Integer(Integer.parseInt(par[3]));
                            } catch (NumberFormatException ex) {
                                throw new Failure(this, "\nparsing error in line:\n" + line + "\n");
                            }

                            // A repeated parameter name for the same DOM replaces the earlier
                            // value.
                            String hashKey = mbidStr + paramName;
                            configParams.put(hashKey, value);
                        }

                    }
                }
            }

            // second pass: ordered list of active DOMs that were defined above
            for (;;) {
                String line = in.readLine();
                if (line == null) break;

                int pos = line.indexOf("<activeDOMs>");
                if (pos < 0) continue;

                // Offset 12 is the length of "<activeDOMs>", and the next 12 characters are read
                // as a hexadecimal mbid.
                String mbidStr = line.substring(pos+12, pos+12+12);
                try {
                    Long mbid = new Long(Long.parseLong(mbidStr, 16));
                    // Entries without a matching <dom> definition are skipped without an error.
                    if (mbidSet.contains(mbid)) {
                        mbidList.add(mbid);
                    }
                } catch (NumberFormatException ex) {
                    // Thrown as an unchecked exception, so unlike the other errors it does not
                    // arrive as Failure.
                    throw new RuntimeException("\n\nMBID was not valid hex number: " + line);
                }
            }

        } catch (IOException ex) {
            // Read errors are reported through Failure with the I/O message.
            throw new Failure(this, ex.getMessage());
        }
    }

    /**
     * Takes the steering file path as the first argument and prints each active mbid with its
     * cable key, one per line.
     */
    public static void main(String args[]) {
        FileInputStream steerin = null;
        try {
            steerin = new FileInputStream(args[0]);
        } catch (Exception ex) {
            System.out.println("ERROR: could not open " + args[0]);
            System.out.println("Message: " + ex.getMessage());
            return;
        }

        SteeringFileParser steeringFile;
        Long[] mbid;
        try {
            steeringFile = new SteeringFileParser(steerin);
            mbid = steeringFile.getActiveDOMs();
        } catch (Exception ex) {
            System.out.println("ERROR: could not parse " + args[0]);
            System.out.println(ex.getMessage());
            return;
        }

        for (int i=0; i<mbid.length; i++) {
            System.out.println(DOMNames.longToString(mbid[i]) + " " +
                steeringFile.getCableConnection(mbid[i]));
        }
    }
}
