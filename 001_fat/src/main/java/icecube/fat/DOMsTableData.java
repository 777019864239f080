/*
 * Serves a Swing table with one row per entry of the list given to fill, under the columns
 * Position, Nickname, DOM ID and MBID. Each entry is a key passed to DOMNames. The other cells are
 * looked up again on every call, and a miss is retried with "-x" appended. The position comes from
 * DOMPositions through the DOM ID that was found. sort reorders the rows in place by one column
 * and then tells listeners to redraw.
 */
package icecube.fat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

public class DOMsTableData extends AbstractTableModel
{
    
    private int nDOMs = 0;
    private Object[] allDOMs = {};
    private DOMNames domNames;
    private DOMPositions domPositions;
    
    /**
     * toArray gives this model its own array, so sorting never reorders the caller's list. A null
     * DOMPositions blanks the Position column, and a null DOMNames blanks the Nickname and DOM ID
     * columns.
     */
    public void fill(ArrayList DOMList, DOMNames domNames, 
	      DOMPositions domPositions)
    {
	allDOMs = DOMList.toArray();
        nDOMs = allDOMs.length;
	this.domNames = domNames;
	this.domPositions = domPositions;
    }

    public int getNDOMs()
    {
	return nDOMs;
    }
	
    // Begin implementation of abstract methods
    public int getColumnCount ()
    {
	return 4;
    }
    
    public int getRowCount ()
    {
	return nDOMs;
    }
    
    public String getColumnName (int columnIndex)
    {
	if (columnIndex == 0)
	    return "Position";
	if (columnIndex == 1)
	    return "Nickname";
	if (columnIndex == 2)
	    return "DOM ID";
        // Any index other than 0 to 2 names the MBID column.
        return "MBID";
    }
    
    public Object getValueAt(int rowIndex, int columnIndex) 
    {
	if (columnIndex == 0) {
	    if (domPositions == null) return "";

	    String domID = domNames.domID((String)allDOMs[rowIndex]);
	    if (domID == null) {
		// A miss is retried with the suffix, so key "abc" is then looked up as "abc-x". If both
		// lookups miss, the cell is empty.
		domID = domNames.domID((String)allDOMs[rowIndex] + "-x");
	    }
	    if (domID == null) return "";
	    String position = domPositions.position(domID);
	    if (position == null) return "";
	    return position;
	}
	
	if (columnIndex == 1) {
	    if (domNames == null) return "";

	    String nickname = 
		domNames.nickname((String)allDOMs[rowIndex]);
	    if (nickname == null) {
		nickname = 
		    domNames.nickname((String)allDOMs[rowIndex] + "-x");
	    }
	    if (nickname == null) return "";
            return nickname;
	}
    
	if (columnIndex == 2) {
	    if (domNames == null) return "";

	    String domID = domNames.domID((String)allDOMs[rowIndex]);
	    if (domID == null) {
		domID = domNames.domID((String)allDOMs[rowIndex] + "-x");
	    }
	    if (domID == null) return "";
	    return domID;
	}

	// Column 3 shows the stored entry itself, with no lookup.
	return allDOMs[rowIndex];
    }
    
    
    // Every column holds strings

    public Class getColumnClass(int columnIndex) {
        return String.class;
    }


    public void sort(int columnIndex)
    {
	if (columnIndex == 0) {
	    Arrays.sort(allDOMs, new PositionOrder());
	}
        else if (columnIndex == 1) {
            Arrays.sort(allDOMs, new NicknameOrder());
	}
	else if (columnIndex == 2) {
	    Arrays.sort(allDOMs, new DomIDOrder());
	}
	else if (columnIndex == 3) {
	    Arrays.sort(allDOMs, new MBIDOrder());
	}
	// The rows have moved, so listeners must repaint every cell.
	fireTableDataChanged();
    }

    private class NicknameOrder implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    // With no names loaded, every pair compares equal. Arrays.sort on objects is stable, so
	    // the rows keep their order.
	    if (domNames == null) return 0;
	    
	    String nickname1 = domNames.nickname((String)o1);
	    if (nickname1 == null) {
		nickname1 = domNames.nickname((String)o1 + "-x");
	    }
	    // The filler puts a DOM with no nickname after every name whose first letter comes before
	    // 'z', ignoring case.
	    if (nickname1 == null) nickname1 = "zzzzzzzz";

	    String nickname2 = domNames.nickname((String)o2);
	    if (nickname2 == null) {
		nickname2 = domNames.nickname((String)o2 + "-x");
	    }
	    if (nickname2 == null) nickname2 = "zzzzzzzz";

	    return nickname1.compareToIgnoreCase(nickname2);
	}
    }

    private class DomIDOrder implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    if (domNames == null) return 0;

	    String domID1 = domNames.domID((String)o1);
	    if (domID1 == null) {
		domID1 = domNames.domID((String)o1 + "-x");
	    }
	    if (domID1 == null) domID1 = "zzzzzzzz";

	    String domID2 = domNames.domID((String)o2);
	    if (domID2 == null) {
		domID2 = domNames.domID((String)o2 + "-x");
	    }
	    // DOMNames returns DOM IDs in upper case, so this filler sorts unknown DOMs after every ID
	    // made of digits and capitals.
	    if (domID2 == null) domID2 = "zzzzzzzz";

	    return domID1.compareTo(domID2);
	}
    }

    private class MBIDOrder implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    // Compares the raw entries, ignoring case.
	    return ((String)o1).compareToIgnoreCase((String)o2);
	}
    }

    private class PositionOrder implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    if (domNames == null || domPositions == null) return 0;

	    String position1, domID1;

	    domID1 = domNames.domID((String)o1);
	    if (domID1 == null) {
		domID1 = domNames.domID((String)o1 + "-x");
	    }
	    if (domID1 == null) {
		position1 = "zzzzzzzz";
	    }
	    else {
		position1 = domPositions.position(domID1);
		if (position1 == null) position1 = "zzzzzzzz";
	    }

	    String domID2 = domNames.domID((String)o2);
	    if (domID2 == null) {
		domID2 = domNames.domID((String)o2 + "-x");
	    }
	    String position2;
	    if (domID2 == null) {
		position2 = "zzzzzzzz";
	    }
	    else {
		position2 = domPositions.position(domID2);
		if (position2 == null) position2 = "zzzzzzzz";
	    }

	    // DOMPositions returns positions in upper case, so DOMs with no position sort after those
	    // whose position is digits and capitals.
	    return position1.compareTo(position2);
	}
    }

}
