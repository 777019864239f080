/*
 * Swing table model listing DOMs by MBID in four string columns: position, nickname, DOM ID and
 * MBID, the first three looked up in a DOMNames table on every cell read. The MBID array is the
 * only row state. fill and addMBID replace it, and the sort methods reorder it in place. The last
 * sort column is remembered so that sort() and sort(int[]) can reapply it after the data changes,
 * carrying a row selection across the reorder.
 */
package icecube.fat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

/**
 * DOMs table data model.
 */
public class DOMsTableData extends AbstractTableModel {

    /**
     * Every method that replaces mbidList sets nDOMs to its length.
     */
    private int nDOMs = 0;
    private Long[] mbidList = new Long[0];
    private DOMNames domNames;
    /**
     * -1 means no sort has been requested yet.
     */
    private int sortColumn = -1;

    public DOMsTableData() {
        super();
    }

    public DOMsTableData(DOMNames domNames) {
        this.domNames = domNames;
    }

    /**
     * Keeps the caller's array itself, so later sorts also reorder the caller's array.
     */
    public void fill(Long[] mbidList, DOMNames domNames) {
        this.mbidList = mbidList;
        nDOMs = mbidList.length;
        this.domNames = domNames;
        fireTableDataChanged();
    }

    /**
     * Appends by copying into an array one longer; no table event is fired, so a view updates only
     * after a later sort() or fill.
     */
    public void addMBID(Long mbid) {
        Long[] oldMBIDList = mbidList;
        mbidList = new Long[oldMBIDList.length + 1];
        System.arraycopy(oldMBIDList, 0, mbidList, 0, oldMBIDList.length);
        mbidList[mbidList.length - 1] = mbid;
        nDOMs = mbidList.length;
    }

    public int getNDOMs() {
        return nDOMs;
    }

    /**
     * Returns a copy, so callers cannot reorder the model's rows through it.
     */
    public Long[] getMBIDList() {
        Long[] mbidListTmp = new Long[mbidList.length];
        System.arraycopy(mbidList, 0, mbidListTmp, 0, mbidList.length);
        return mbidListTmp;
    }

    public Long getMBIDAt(int i) {
        return mbidList[i];
    }

    /**
     * Scans in current row order, so if several rows qualify, the one returned can change after a
     * sort; null if none qualifies.
     */
    public Long getRefMBID() {
        for (int iDOM = 0; iDOM < mbidList.length; iDOM++) {
            if (ReferenceBoards.isRefPMTBoard(mbidList[iDOM])) {
                return mbidList[iDOM];
            }
        }
        return null;
    }

    public int getColumnCount() {
        return 4;
    }

    public int getRowCount() {
        return nDOMs;
    }

    public String getColumnName(int columnIndex) {
        if (columnIndex == 0) return "Position";
        if (columnIndex == 1) return "Nickname";
        if (columnIndex == 2) return "DOM ID";
        return "MBID";
    }

    /**
     * Missing names show as empty strings, and every column index above 2 falls through to the
     * padded MBID text.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            if (domNames == null) return "";
            String position = domNames.position(mbidList[rowIndex]);
            if (position == null) return "";
            return position;
        }
        if (columnIndex == 1) {
            if (domNames == null) return "";
            String nickname = domNames.nickname(mbidList[rowIndex]);
            if (nickname == null) return "";
            return nickname;
        }
        if (columnIndex == 2) {
            if (domNames == null) return "";
            String domid = domNames.domID(mbidList[rowIndex]);
            if (domid == null) return "";
            return domid;
        }
        return DOMNames.longToString(mbidList[rowIndex]);
    }

    public Class getColumnClass(int columnIndex) {
        return String.class;
    }

    /**
     * Sorts rows in place; Arrays.sort on objects is stable, so rows with equal keys, or all rows
     * when domNames is null, keep their relative order.
     */
    public void sort(int column) {
        if (column < 0 || column > 3) throw new Error("Invalid sort column.");
        sortColumn = column;
        if (column == 0)
            Arrays.sort(mbidList, new PositionOrder());
        else if (column == 1) 
            Arrays.sort(mbidList, new NicknameOrder());
        else if (column == 2) 
            Arrays.sort(mbidList, new DomIDOrder());
        else if (column == 3) 
            Arrays.sort(mbidList, new MBIDOrder());
        fireTableDataChanged();
    }

    /**
     * Records the MBIDs of the selected rows, sorts, then collects their new indexes in ascending
     * row order. Example: rows C,A,B with row 0 (C) selected, sorted by MBID, become A,B,C, and
     * the result is {2}.
     */
    public int[] sort(int column, int[] selection) {
        ArrayList selectedMBIDs = new ArrayList();
        for (int i = 0; i < selection.length; i++)
            selectedMBIDs.add(mbidList[selection[i]]);
        sort(column);
        int k = 0;
        int[] newSelection = new int[selection.length];
        for (int i = 0; i < mbidList.length; i++)
            if (selectedMBIDs.contains(mbidList[i]))
                newSelection[k++] = i;
        // Raised when a selected MBID is not found again after the sort.
        if (k != selection.length) throw new Error("Lost track of selection.");
        return newSelection;
    }

    /**
     * Reapplies the last sort, or only refreshes the view if no column was ever chosen.
     */
    public void sort() {
        if (sortColumn != -1) sort(sortColumn);
        else fireTableDataChanged();
    }

    /**
     * With no sort column the rows do not move, so the same selection array is returned.
     */
    public int[] sort(int[] selection) {
        if (sortColumn == -1) return selection;
        else return sort(sortColumn, selection);
    }

    /**
     * Rows with no position use "zzzzzzzz", which compareTo ranks after the upper-case positions,
     * so such rows tend to sort last.
     */
    private class PositionOrder implements Comparator {
        public int compare(Object o1, Object o2) {
            if (domNames == null) return 0;
            String m1 = domNames.position((Long)o1);
            if (m1 == null) m1 = "zzzzzzzz";
            String m2 = domNames.position((Long)o2);
            if (m2 == null) m2 = "zzzzzzzz";
            return m1.compareTo(m2);
        }
    }

    /**
     * Nicknames are compared ignoring case because, unlike positions and DOM IDs, they are stored
     * as written.
     */
    private class NicknameOrder implements Comparator {
        public int compare(Object o1, Object o2) {
            if (domNames == null) return 0;
            String m1 = domNames.nickname((Long)o1);
            if (m1 == null) m1 = "zzzzzzzz";
            String m2 = domNames.nickname((Long)o2);
            if (m2 == null) m2 = "zzzzzzzz";
            return m1.compareToIgnoreCase(m2);
        }
    }

    private class DomIDOrder implements Comparator {
        public int compare(Object o1, Object o2) {
            if (domNames == null) return 0;
            String m1 = domNames.domID((Long)o1);
            if (m1 == null) m1 = "zzzzzzzz";
            String m2 = domNames.domID((Long)o2);
            if (m2 == null) m2 = "zzzzzzzz";
            return m1.compareTo(m2);
        }
    }

    /**
     * Numeric order of the MBID values, matching the padded hex text.
     */
    private class MBIDOrder implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((Long)o1).compareTo((Long)o2);
        }
    }

}
