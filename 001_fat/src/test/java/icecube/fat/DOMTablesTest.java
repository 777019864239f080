/*
 * Tests three things, using tab-separated tables read from in-memory readers: name lookup in
 * DOMNames, position lookup in DOMPositions, and column sorting in DOMsTableData. The helpers
 * names() and positions() build the same fixtures for several tests. Each test builds its own
 * objects, so no state passes between tests. The assertions require that lookups ignore case and
 * accept any column as the key, that a header must name the expected columns, and that sorting
 * puts entries with no value last.
 */
package icecube.fat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DOMTablesTest {

    static DOMNames names() throws IOException {
        // Mixed case is deliberate. The assertions expect MBIDs to come back lowercase
        // ("60BC9321CD2A" as "60bc9321cd2a") and DOM IDs uppercase ("tp5p0002" as "TP5P0002").
        // Gamma's MBID carries a "-x" suffix, which the table test relies on.
        return new DOMNames(new BufferedReader(new StringReader(
            "domID\tmbid\tnickname\n"
            + "UP5P0001\t60BC9321CD2A\tAlpha\n"
            + "tp5p0002\t123456789abc\tbeta\n"
            + "AB1P0003\t0000000000ee-x\tGamma\n")));
    }

    /**
     * This header differs in case from the DOMNames header. DOM IDs are matched regardless of
     * case.
     */
    static DOMPositions positions() throws IOException {
        return new DOMPositions(new BufferedReader(new StringReader(
            "DomId\tPosition\n" + "up5p0001\t02-01\n" + "TP5P0002\t01-02\n")));
    }

    @Test
    public void domNamesFindsADOMByMBIDDOMIDOrNicknameInAnyCase() throws IOException {
        DOMNames names = names();
        assertEquals("Alpha", names.nickname("60bc9321cd2a"));
        assertEquals("Alpha", names.nickname("up5p0001"));
        assertEquals("beta", names.nickname("BETA"));
        assertEquals("60bc9321cd2a", names.mbid("ALPHA"));
        assertEquals("123456789abc", names.mbid("TP5P0002"));
        assertEquals("123456789abc", names.mbid("123456789ABC"));
        assertEquals("UP5P0001", names.domID("60bc9321cd2a"));
        assertEquals("TP5P0002", names.domID("Beta"));
        assertEquals("TP5P0002", names.domID("tp5p0002"));
        assertNull(names.nickname("unknown"));
        assertNull(names.mbid("unknown"));
        assertNull(names.domID("unknown"));
        // mbidList keeps file row order and holds each MBID exactly as it was stored, suffix
        // included.
        assertEquals(Arrays.asList("60bc9321cd2a", "123456789abc", "0000000000ee-x"), names.mbidList);

        // The same three columns appear in a different order, so columns are found by header name.
        // Adding a row for an MBID that is already known replaces its nickname and does not grow
        // mbidList.
        DOMNames more = new DOMNames(new BufferedReader(new StringReader(
            "mbid\tnickname\tdomID\n" + "60bc9321cd2a\tAlpha2\tUP5P0001\n")));
        names.addAll(more);
        assertEquals("Alpha2", names.nickname("60bc9321cd2a"));
        assertEquals(3, names.mbidList.size());
    }

    @Test
    public void headersMustNameTheColumns() {
        try {
            // "name" in place of "nickname" is enough to reject the header.
            new DOMNames(new BufferedReader(new StringReader("mbid\tname\tdomID\n")));
            fail();
        } catch (IOException e) {
            assertEquals("DOM names data file format unrecognized", e.getMessage());
        }
        try {
            new DOMPositions(new BufferedReader(new StringReader("")));
            fail();
        } catch (IOException e) {
            assertEquals("DOM positions data file is empty.", e.getMessage());
        }
    }

    @Test
    public void domPositionsTranslatesBothWays() throws IOException {
        DOMPositions positions = positions();
        assertEquals("02-01", positions.position("UP5P0001"));
        assertEquals("01-02", positions.position("tp5p0002"));
        // A value that is already a position maps to itself.
        assertEquals("02-01", positions.position("02-01"));
        assertEquals("UP5P0001", positions.domID("02-01"));
        assertEquals("TP5P0002", positions.domID("tp5p0002"));
        assertNull(positions.position("XX"));
        assertNull(positions.domID("XX"));
    }

    @Test
    public void tableSortsByEachColumnWithUnknownsLast() throws IOException {
        DOMsTableData table = new DOMsTableData();
        DOMNames names = names();
        // "000000000001" is unknown to both tables. "0000000000ee" only matches Gamma through its
        // "-x" form, so its row gets Gamma's names.
        table.fill(new ArrayList(Arrays.asList("0000000000ee", "60bc9321cd2a", "000000000001", "123456789abc")),
            names, positions());
        // An entry is also looked up with "-x" appended.
        table.sort(1);
        assertEquals(Arrays.asList("Alpha", "beta", "Gamma", ""), column(table, 1));
        table.sort(0);
        // Only Alpha and beta have positions, so the two rows without one sort last as empty
        // strings.
        assertEquals(Arrays.asList("01-02", "02-01", "", ""), column(table, 0));
        table.sort(2);
        assertEquals(Arrays.asList("AB1P0003", "TP5P0002", "UP5P0001", ""), column(table, 2));
        table.sort(3);
        // Every row has an MBID, so column 3 is ordered as plain strings with no blanks.
        assertEquals(Arrays.asList("000000000001", "0000000000ee", "123456789abc", "60bc9321cd2a"), column(table, 3));
    }

    /**
     * Reads one column in display row order, so the result reflects the last sort.
     */
    static ArrayList column(DOMsTableData table, int col) {
        ArrayList list = new ArrayList();
        for (int row = 0; row < table.getRowCount(); row++) list.add(table.getValueAt(row, col));
        return list;
    }
}
