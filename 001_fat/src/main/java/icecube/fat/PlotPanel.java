package icecube.fat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;

/**The plot panel is a panel with all the components necessary to draw a 
 *plot.  The panel displays axis labels, tick marks, a plot title, and
 *the plot data.  The axis labels and tick marks are rebuilt when the plot
 *limits or the axis lengths change.  The plot axis text, axis tick marks,
 *and data are all kept as seperate entities, and the paintComponent method
 *of the PlotPanel draws each of the axis components seperately.  GeneralPath
 *is used so that the axis components can be translated with AffineTransforms.
 */
abstract class PlotPanel extends JPanel {

  //store all the geometric info for a series of points, as the points are 
  //converted to pixels and painted on the screen
  protected ArrayList paths = null;
  /**
   * One polyline in data units, drawn with its own color and stroke.
   */
  protected class Path {
    public GeneralPath generalPath;
    public Color color;
    public Stroke stroke;
  }
  
  //store all the geometric info on the next symbols that will be painted
  //on the screen, to draw the plotted data
  protected ArrayList points = null;
  /**
   * One symbol to draw at an xy given in data units; it is mapped to pixels at paint time.
   */
  protected class SymbolPlacement { 
    Point2D.Double xy; 
    double size; 
    Color color; 
    int symbol; 
  };

  private GeneralPath pTicksHorz = new GeneralPath();
  private GeneralPath pTicksVert = new GeneralPath();
  private GeneralPath sTicksHorz = new GeneralPath();
  private GeneralPath sTicksVert = new GeneralPath();
  private String axisLabelHorz = "";
  private String axisLabelVert = "";
  private String plotTitle = "";
  public static final int TOP_POSITION = 1;
  public static final int LEFT_POSITION = 2;
  public static final int OFF_POSITION = 3;
  int plotTitlePosition = TOP_POSITION; //vs left
  boolean showXAxisText = true;
  boolean showYAxisText = true;
  int fontSize = 12;
  private Insets plotInsets;

  public PlotPanel(Insets insets) {
    this (insets, TOP_POSITION, true, true, 12);
  }
  
  public PlotPanel(Insets insets, int plotTitlePosition,
      boolean showXAxisText, boolean showYAxisText, int fontSize) {
    // Kept as a copy, so later changes to the caller's Insets object do not move the plot.
    plotInsets = (Insets)insets.clone();
    this.plotTitlePosition = plotTitlePosition;
    this.showXAxisText = showXAxisText;
    this.showYAxisText = showYAxisText;
    this.fontSize = fontSize;
    // Tick sizes scale with the font, and override the field defaults.
    primaryTickSize = 0.5f * fontSize;
    secondaryTickSize = 0.3f * fontSize;

    setBackground(Color.white);
    setForeground(Color.black);
    setFont(new Font("Arial", Font.PLAIN, fontSize));
  }
  
  //restricts drawing to parts of the text; 0 draws everything
  private int textOnlyMode = 0;
  /**
   * 1 draws only the title, 2 draws only the left (vertical) text, 3 draws only the bottom text.
   */
  public void setTextOnlyMode(int mode) {textOnlyMode = mode;}
  public boolean isTextOnlyMode() {return textOnlyMode != 0;}

  public abstract void plotData();

  public void setLimits(double minHorz, double maxHorz,
      double minVert, double maxVert) {
    this.minHorz = minHorz;
    this.maxHorz = maxHorz;
    this.minVert = minVert;
    this.maxVert = maxVert;
    scaleChanged = true;
  }
  public void setAxisLabels(String horz, String vert) {
    axisLabelHorz = horz;
    axisLabelVert = vert;
  }
  public void setPlotTitle(String title) {plotTitle = title;}

  //this returns a clone, so we can't inadvertently change internal data by
  //messing with the result
  public Insets getPlotInsets() {return (Insets)plotInsets.clone();}
  /**
   * Copies the values into the existing object rather than keeping the caller's instance.
   */
  public void setPlotInsets(Insets insets) {
    plotInsets.left = insets.left;
    plotInsets.right = insets.right;
    plotInsets.top = insets.top;
    plotInsets.bottom = insets.bottom;
  }

  private ArrayList tickLabelsHorz = new ArrayList();
  private ArrayList tickLabelsVert = new ArrayList();
  private ArrayList tickLabelPositionsHorz = new ArrayList();
  private ArrayList tickLabelPositionsVert = new ArrayList();

  private double minHorz = 0.;
  private double maxHorz = 1.;
  private double minVert = 0.;
  private double maxVert = 1.;

  private boolean scaleChanged;//true if the axes limits have changed
  private int width;//width of the panel
  private int height;//height of the panel
  private int lastXAxisLength = 0;//x-axis length at the last paint
  private int lastYAxisLength = 0;//y-axis length at the last paint

  //draws the title, the axis labels, the axis tick marks, and the data
  public void paintComponent(Graphics g) {
    // Works on a copy so that the rotations, clip and stroke set here do not leak into the
    // caller's Graphics.
    g = g.create();
    //draw the background
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    VectorGraphics graphics = VectorGraphics.create(g);

    width = getWidth();
    height = getHeight();
    graphics.setColor(getForeground());
    graphics.setFont(getFont());

    //draw the title, draw the text
    if (textOnlyMode != 3) {//3=bottom text only
      if (plotTitlePosition == TOP_POSITION && textOnlyMode == 0)
        graphics.drawString(plotTitle,
            (width + plotInsets.left - plotInsets.right)/2,
            plotInsets.top - 0.2*getFont().getSize(),
            VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_BOTTOM);
      else if (plotTitlePosition == LEFT_POSITION && plotTitle.length() > 0) {
        // The blank cells of the grid have an empty title, which FreeHEP's drawString refuses.
        // Rotates a quarter turn so the title reads bottom to top; the rotation is undone right
        // after, since later text assumes unrotated coordinates.
        graphics.rotate(-Math.PI/2.);
        graphics.drawString(plotTitle,
            (float)((-height + plotInsets.top - plotInsets.bottom)/2),
            (float)(getFont().getSize()/2.), VectorGraphics.TEXT_CENTER,
            VectorGraphics.TEXT_TOP);
        graphics.rotate(Math.PI/2.);
      }
    }

    if (textOnlyMode == 1) {//1=left title only
      graphics.dispose();
      return;
    }

    //rebuild the scales if the limits or the axis lengths have changed
    int xAxisLength = width - plotInsets.left - plotInsets.right;
    int yAxisLength = height - plotInsets.top - plotInsets.bottom;
    // This is sticky until the next rebuild, so a setLimits call made between paints is not lost.
    scaleChanged = scaleChanged || xAxisLength != lastXAxisLength ||
      yAxisLength != lastYAxisLength;
    lastXAxisLength = xAxisLength;
    lastYAxisLength = yAxisLength;

    //make the positions for all of the axis ticks and labels
    if (scaleChanged) {
      //maximum of 3 big ticks and 7 small ticks on each axis
      drawLinearScale(minHorz, maxHorz,
          width - (plotInsets.left + plotInsets.right),
          3, 7, RIGHT_TICKS, pTicksHorz, sTicksHorz,
          tickLabelsHorz, tickLabelPositionsHorz);
      drawLinearScale(minVert, maxVert,
          height - (plotInsets.top + plotInsets.bottom),
          3, 7, LEFT_TICKS, pTicksVert, sTicksVert,
          tickLabelsVert, tickLabelPositionsVert);
    }

    int i;
    //draw the axis value labels
    if ((textOnlyMode == 0 || textOnlyMode == 3) && showXAxisText) {
      // The x labels sit below the axis, past the tick length plus a small gap.
      float xTextPos = primaryTickSize + 0.2f * getFont().getSize() +
        (1 + height - plotInsets.bottom);
      String label;
      for (i = 0; i < tickLabelPositionsHorz.size(); i++) {
        label = (String)tickLabelsHorz.get(i);
        graphics.drawString(label,
            ((Float)tickLabelPositionsHorz.get(i)).floatValue() +
            plotInsets.left, xTextPos, VectorGraphics.TEXT_CENTER,
            VectorGraphics.TEXT_TOP);
      }
    }

    if ((textOnlyMode == 0 || textOnlyMode == 2) && showYAxisText) {
      float yTextPos = -primaryTickSize - 0.2f * getFont().getSize() +
        plotInsets.left;
      for (i = 0; i < tickLabelPositionsVert.size(); i++)
        graphics.drawString((String)tickLabelsVert.get(i),
            yTextPos,
            -((Float)tickLabelPositionsVert.get(i)).floatValue() +
            height - plotInsets.bottom, VectorGraphics.TEXT_RIGHT,
            VectorGraphics.TEXT_CENTER);
    }

    //draw the axis labels; they stay empty until the first data arrive, and FreeHEP's
    //drawString refuses an empty string
    if ((textOnlyMode == 0 || textOnlyMode == 3) && showXAxisText && axisLabelHorz.length() > 0) {
      // Centred under the plot area, one line-height further down than the tick value labels.
      graphics.drawString(axisLabelHorz,
          (float)((width + plotInsets.left - plotInsets.right)/2),
          (float)(height - plotInsets.bottom + primaryTickSize +
            1.4f * getFont().getSize() + 1.0),
          VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_TOP);
    }

    if ((textOnlyMode == 0 || textOnlyMode == 2) &&showYAxisText && axisLabelVert.length() > 0) {
      graphics.rotate(-Math.PI/2.);
      float vertLabelBaselinePos;
      // A left title takes the outermost strip, so the vertical axis label moves inward past it.
      if (plotTitlePosition == LEFT_POSITION) 
        vertLabelBaselinePos = 1.7f*getFont().getSize();
      else
        vertLabelBaselinePos = 0.2f*getFont().getSize();
      graphics.drawString(axisLabelVert,
        (float)((-height + plotInsets.top - plotInsets.bottom)/2),
        vertLabelBaselinePos,
        VectorGraphics.TEXT_CENTER, VectorGraphics.TEXT_TOP);
      graphics.rotate(Math.PI/2.);
    }

    // Every text-only mode stops here, before any ticks or data are drawn.
    if (textOnlyMode != 0) {
      graphics.dispose();
      return;
    }

    AffineTransform translation =
      AffineTransform.getTranslateInstance(plotInsets.left,
          height - plotInsets.bottom);

    //draw the tick marks on the x-axis
    graphics.draw(pTicksHorz.createTransformedShape(translation));
    graphics.draw(sTicksHorz.createTransformedShape(translation));

    //draw the tick marks on the y-axis
    translation.rotate(-Math.PI/2.);
    graphics.draw(pTicksVert.createTransformedShape(translation));
    graphics.draw(sTicksVert.createTransformedShape(translation));

    //draw the data points; FreeHEP's PDF writer places a setClip wrongly for a panel away from
    //the page origin, so the clip is intersected instead
    graphics.clipRect(plotInsets.left, plotInsets.top,
        width - plotInsets.left - plotInsets.right,
        height - plotInsets.top - plotInsets.bottom);
    // Taken at paint time, because the mapping depends on the current panel size and limits.
    translation = getTransform();
    if (paths != null) {
      Path path;
      for (i = 0; i < paths.size(); i++) {
        path = (Path)paths.get(i);
        graphics.setColor(path.color);
        graphics.setStroke(path.stroke);
        graphics.draw(path.generalPath.createTransformedShape(translation));
      }
    }

    if (points != null) {
      SymbolPlacement placement;
      Point2D.Double point = new Point2D.Double();
      for (i = 0; i < points.size(); i++) {
        placement = (SymbolPlacement)points.get(i);
        graphics.setColor(placement.color);
        translation.transform(placement.xy, point);
        graphics.drawSymbol(point.x, point.y,
            placement.size, placement.symbol);
      }
    }

    graphics.dispose();
  }

  //get the transform that will go from x and y units to pixel coordinates.
  //Override this if you need to change the location of the origin.
  public AffineTransform getTransform() {
   // Maps data units to pixels with y flipped: minHorz goes to the left inset and maxVert goes to
   // the top inset.  This divides by zero when a limit pair is equal.
   return new AffineTransform((width - plotInsets.left - plotInsets.right) /
      (maxHorz - minHorz), 0., 0.,
      -(height - plotInsets.top - plotInsets.bottom) /
      (maxVert - minVert),
      plotInsets.left - minHorz *
      (width - plotInsets.left - plotInsets.right) /
      (maxHorz - minHorz),
      plotInsets.top + maxVert *
      (height - plotInsets.top - plotInsets.bottom) /
      (maxVert - minVert));
  }

  //preferred numbers of big and small tick steps per power of ten
  private static int[] primarySteps =   {2, 2, 5, 5, 5, 10, 10, 10, 20, 20, 50, 50};
  private static int[] secondarySteps = {2, 10, 5, 10, 20, 10, 20, 50, 20, 100, 50, 100};

  //some constants for dealing with tick marks
  public static final int LEFT_TICKS = 0;
  public static final int RIGHT_TICKS = 1;
  public static final int BOTH_TICKS = 2;

  //how big are the big ticks?
  protected float primaryTickSize = 8.0f;
  protected float secondaryTickSize = 5.0f;

  //make a tick mark on the axis
  private void addTickMark(GeneralPath path, int ticks, float position,
      float tickSize) {
    // Tick paths are built along +x with the axis at y = 0; an unknown value adds nothing.
    switch (ticks) {
      case LEFT_TICKS:
        path.moveTo(position, 0.0f);
        path.lineTo(position, -tickSize);
        return;
      case RIGHT_TICKS:
        path.moveTo(position, 0.0f);
        path.lineTo(position, tickSize);
        return;
      case BOTH_TICKS:
        path.moveTo(position, -tickSize);
        path.lineTo(position, tickSize);
        return;
      default:
        return;
    }
  }

  //Make a scale whose tick granularity is picked from the preferred set of
  //steps, limited by the given maximum numbers of big and small ticks.
  //Laid down tick positions are in points.  Set the primary tick mark size
  //and the secondary tick mark size before calling this.
  private void drawLinearScale(double min, double max, int length,
      int maxBigTicks, int maxSmallTicks, int ticks,
      GeneralPath pTicks, GeneralPath sTicks,
      ArrayList labels, ArrayList labelPositions) {
    double range = Math.abs(max - min);
    int direction = max - min > 0. ? 1 : -1;
    // Rounds the span up to a power of ten, e.g. a span of 37 gives 100 and a span of 100 gives
    // 100; a zero span gives a log of minus infinity.
    double baseIncrement = Math.pow(10.0, Math.ceil(Math.log(range)/Math.log(10.)));
    double maxDeltaBigTick, maxDeltaSmallTick;
    //in points
    maxDeltaBigTick = baseIncrement * maxBigTicks / range;
    maxDeltaSmallTick = length*baseIncrement / (range * maxSmallTicks);
    int p = -1;
    int maxSmallStep = -1;
    int minDeltaBigTick = Integer.MAX_VALUE;
    for (int i = 0; i < primarySteps.length; i++) {
      // Picks the coarsest big step that still gives no more than maxBigTicks, with small ticks no
      // closer than the length allows, preferring the finer small step when big steps tie.
      if ((primarySteps[i] > maxDeltaBigTick) &&
          (secondarySteps[i] < maxDeltaSmallTick) &&
          (primarySteps[i] <= minDeltaBigTick) &&
          (secondarySteps[i] > maxSmallStep)) {
        p = i;
        minDeltaBigTick   = primarySteps[i];
        maxSmallStep = secondarySteps[i];
      }
    }
    pTicks.reset();
    sTicks.reset();
    pTicks.moveTo(0.0f, 0.0f);
    pTicks.lineTo((float)length, 0.0f);
    sTicks.moveTo(0.0f, 0.0f);
    sTicks.lineTo((float)length, 0.0f);

    // Index 0 is never used, because the test is p > 0; with p still -1 only the bare axis lines
    // are kept, and the old labels are left in place.
    if (p > 0) {
      labels.clear();
      labelPositions.clear();
      double increment = baseIncrement / secondarySteps[p];
      // Truncating the offset from the centre index makes tick indices round toward the middle of
      // the range, so ticks stay inside [min, max] on both sides of zero.
      int iMetric = (int) (0.5*(min + max) / increment);
      int firstTick = (int) (min / increment - iMetric) + iMetric;
      int lastTick = (int) (max / increment - iMetric) + iMetric;
      // The limits may run in either direction, so the loop always goes from the smaller index up.
      int startTick = Math.min(firstTick, lastTick);
      int stopTick = Math.max(firstTick, lastTick);
      int i;
      for (i = startTick; i <= stopTick; i++)
        addTickMark(sTicks, ticks, interpolate(increment*i, length, min, max),
            secondaryTickSize);

      increment = baseIncrement / primarySteps[p];
      // Digits after the point that a label needs; an increment of 0.05 gives 2, and an increment
      // of 1 or more gives 0.
      int fixedPrecision =
        -Math.min((int)Math.floor(Math.log(increment)/Math.log(10.)), 0);

      iMetric = (int) (0.5*(min + max) / increment);
      firstTick = (int) (min / increment - iMetric) + iMetric;
      lastTick = (int) (max / increment - iMetric) + iMetric;
      startTick = Math.min(firstTick, lastTick);
      stopTick = Math.max(firstTick, lastTick);

      double currentTick;
      float tickMarkPosition;
      for (i = startTick; i <= stopTick; i++) {
        currentTick = increment*i;
        tickMarkPosition = interpolate(currentTick, length, min, max);
        addTickMark(pTicks, ticks, tickMarkPosition, primaryTickSize);
        labels.add(fixedPrecision(currentTick, fixedPrecision));
        labelPositions.add(new Float(tickMarkPosition));
      }
    }
  }

  private static float interpolate(double currentTick, double length, double min,
      double max) {
    // Maps a data value to a distance in points along an axis of the given length; min gives 0 and
    // max gives length.
    return (float)(length * (currentTick - min) / (max - min));
  }

  private static String fixedPrecision(double number, int precision) {
    // Plain digits, as 1.0E7 in scientific notation would be cut to "1".
    String numberString = BigDecimal.valueOf(number).toPlainString();
    StringBuffer fixed = new StringBuffer(numberString);
    int index = numberString.lastIndexOf(".");
    if (index < 0) {
      fixed.append(".");
      index = fixed.length() - 1;
    }
    // With zero precision the point itself is dropped, so 20.0 becomes "20".
    if (precision == 0)
      index--;
    // Cuts at index + precision + 1 characters; when the string is shorter, setLength pads with
    // null characters, which the loop below then turns into zeros.
    fixed.setLength(index + precision + 1);

    //turn null characters into zeros
    for (int i = 0; i < fixed.length(); i++)
      if (fixed.charAt(i) == '\000')
        fixed.setCharAt(i, '0');

    return fixed.toString();
  }
}
