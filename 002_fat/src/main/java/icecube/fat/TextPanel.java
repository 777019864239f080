package icecube.fat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;

/**
 * A panel of text laid out line by line from the top, inside the border insets. At each paint
 * the subclass's refreshText() prints the lines, either across the whole width or into the
 * columns of a grid. Text is drawn with VectorGraphics, so it shows on screen and in export.
 * Align 0 is left, 1 centred and 2 right.
 */
public abstract class TextPanel extends JPanel {

    /** Set while painting; fonts set meanwhile change the text drawn, not the panel. */
    private VectorGraphics vg;
    private float y;
    private float extraLeading;
    /** The texts of the current line. */
    private ArrayList line = new ArrayList();
    private float[] columnX, columnWidth;
    private int firstColumn, lastColumn, nextColumn;
    private boolean grid;

    /** A text of the current line, across columns first to last, or the whole width when -1. */
    private static class Item {
        String text;
        Font font;
        int first, last, align;
    }

    public TextPanel() {
        setBackground(Color.white);
        setForeground(Color.black);
    }

    protected abstract void refreshText();

    public void paintComponent(Graphics g) {
        Graphics gg = g.create();
        gg.setColor(getBackground());
        gg.fillRect(0, 0, getWidth(), getHeight());
        vg = VectorGraphics.create(gg);
        vg.setColor(getForeground());
        vg.setFont(super.getFont());
        y = getInsets().top;
        extraLeading = 0;
        line.clear();
        grid = false;
        try {
            refreshText();
        } finally {
            vg.dispose();
            vg = null;
        }
    }

    public void setFont(Font font) {
        if (vg != null) vg.setFont(font);
        else super.setFont(font);
    }

    public Font getFont() {
        return vg != null ? vg.getFont() : super.getFont();
    }

    public void setFontSize(int size) {
        setFont(getFont().deriveFont((float) size));
    }

    public void setExtraLeading(float pixels) {
        extraLeading = pixels;
    }

    public void addVerticalSpace(int pixels) {
        y += pixels;
    }

    private void add(String text, int first, int last, int align) {
        Item item = new Item();
        item.text = text;
        item.font = getFont();
        item.first = first;
        item.last = last;
        item.align = align;
        line.add(item);
    }

    public void print(String text, int align) {
        add(text, -1, -1, align);
    }

    public void printToNextColumn(String text, int align) {
        if (grid && nextColumn <= lastColumn) add(text, nextColumn, nextColumn, align);
        nextColumn++;
    }

    public void printToRange(String text, int first, int last, int align) {
        if (grid) add(text, first, last, align);
    }

    /** Draws the current line and moves down by its height plus the extra leading. */
    public void processLine() {
        Insets in = getInsets();
        FontMetrics current = getFontMetrics(getFont());
        int ascent = line.isEmpty() ? current.getAscent() : 0;
        int height = line.isEmpty() ? current.getHeight() : 0;
        for (int i = 0; i < line.size(); i++) {
            FontMetrics fm = getFontMetrics(((Item) line.get(i)).font);
            ascent = Math.max(ascent, fm.getAscent());
            height = Math.max(height, fm.getHeight());
        }
        Font font = getFont();
        for (int i = 0; i < line.size(); i++) {
            Item item = (Item) line.get(i);
            if (item.text.length() == 0) continue;
            float x0 = in.left, x1 = getWidth() - in.right;
            if (item.first >= 0) {
                x0 = columnX[item.first];
                x1 = columnX[item.last] + columnWidth[item.last];
            }
            float w = getFontMetrics(item.font).stringWidth(item.text);
            float x = item.align == 0 ? x0 : item.align == 1 ? (x0 + x1 - w) / 2 : x1 - w;
            vg.setFont(item.font);
            vg.drawString(item.text, x, y + ascent);
        }
        vg.setFont(font);
        y += height + extraLeading;
        deleteLine();
    }

    /** Drops the current line without drawing it. */
    public void deleteLine() {
        line.clear();
        nextColumn = firstColumn;
    }

    /** Starts a grid whose column i takes fractions[i] of the inner width. */
    public void setColumnWidthsByFraction(float[] fractions) {
        Insets in = getInsets();
        float width = getWidth() - in.left - in.right;
        columnX = new float[fractions.length];
        columnWidth = new float[fractions.length];
        float x = in.left;
        for (int i = 0; i < fractions.length; i++) {
            columnX[i] = x;
            columnWidth[i] = fractions[i] * width;
            x += columnWidth[i];
        }
        grid = true;
        setGridRange(0, fractions.length - 1);
    }

    /**
     * Makes each column as wide as the widest text of the current line in it, plus gap, and
     * places the grid left, centred or right by align.
     */
    public void setColumnWidthsFromText(int gap, int align) {
        float total = 0;
        for (int c = 0; c < columnWidth.length; c++) {
            columnWidth[c] = 0;
            for (int i = 0; i < line.size(); i++) {
                Item item = (Item) line.get(i);
                if (item.first == c && item.last == c) {
                    columnWidth[c] = Math.max(columnWidth[c],
                        getFontMetrics(item.font).stringWidth(item.text));
                }
            }
            columnWidth[c] += gap;
            total += columnWidth[c];
        }
        Insets in = getInsets();
        float x = in.left;
        if (align == 1) x = (in.left + getWidth() - in.right - total) / 2;
        if (align == 2) x = getWidth() - in.right - total;
        for (int c = 0; c < columnX.length; c++) {
            columnX[c] = x;
            x += columnWidth[c];
        }
    }

    /** Limits later grid printing to columns first to last; first is the next column. */
    public void setGridRange(int first, int last) {
        firstColumn = first;
        lastColumn = last;
        nextColumn = first;
    }

    /** Ends the grid: later print calls span the whole width. */
    public void stopGrid() {
        grid = false;
    }
}
