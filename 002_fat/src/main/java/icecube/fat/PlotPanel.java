/*
 * Draws a two-dimensional plot in a Swing panel through a FreeHEP VectorGraphics wrapper. The
 * public lists paths, points and notations, plus the limits, labels and title set through the
 * setters, are read during each paint. paintComponent draws the text in the insets first, then the
 * axis ticks, then clips to the plot area and draws paths and symbols through getTransform, which
 * maps data coordinates to pixels. drawLinearScale fills the tick paths and label lists held in
 * fields, and paint reuses them. textOnlyMode and the title position decide which text is drawn,
 * and any nonzero text mode stops before the data.
 */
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

/** JPanel subclass that allows creation of graphs.
 */

public abstract class PlotPanel extends JPanel {

  // **********************************************************************
  // *** CONTROLS FOR ADDING CURVE ************************************
  // **********************************************************************
  // Each path carries its own GeneralPath, color and stroke.
  public ArrayList paths = null;  
  /**
   * One curve, given in data coordinates; paint maps it with getTransform and then draws it with
   * its own color and stroke.
   */
  public class Path {
    public GeneralPath generalPath;    
    public Color color;
    public Stroke stroke; 
  }
  
  // **********************************************************************
  // *** CONTROLS FOR ADDING SYMBOLS ************************************
  // **********************************************************************  
  public ArrayList points = null;
  /**
   * One marker: xy is in data coordinates, and size and symbol are passed unchanged to
   * VectorGraphics.fillSymbol.
   */
  public class SymbolPlacement {
    Point2D.Double xy;
    double size;
    Color color;
    int symbol;

    public SymbolPlacement(double x, double y, double size, Color color, 
      int symbol) {
      this.xy = new Point2D.Double(x,y); 
      this.size = size;
      this.color = color;
      this.symbol = symbol;
    }
  }
  

  
    
  // **********************************************************************
  // *** CONTROLS FOR ADDING NOTATIONS ************************************
  // **********************************************************************  
  public ArrayList notations = null;  
  /**
   * Corner codes for Notation.corner; paint matches each one, and a notation with any other value
   * is not drawn.
   */
  public static final int NORTHEAST_CORNER = 1;
  public static final int NORTHWEST_CORNER = 2;
  public static final int SOUTHEAST_CORNER = 3;
  public static final int SOUTHWEST_CORNER = 4;

  /**
   * Text placed inside a corner of the plot area; offset is counted in font heights and moves the
   * text downward at every corner.
   */
  public class Notation {
    String text;
    int corner; 
    double offset; 
    public Notation(String text, int corner, double offset) {
      this.text = text;
      this.corner = corner;       
      this.offset = offset;
    }
  };
  
  
  

  
  
  // **********************************************************************
  // *** VARIABLES ****************************************************
  // **********************************************************************
  private GeneralPath pTicksHorz = new GeneralPath();
  private GeneralPath pTicksVert = new GeneralPath();
  private GeneralPath sTicksHorz = new GeneralPath();
  private GeneralPath sTicksVert = new GeneralPath();
  private String axisLabelHorz = "";
  private String axisLabelVert = "";  
  private String plotTitle = "";
  
  /**
   * Title placement codes; with OFF_POSITION, or any value other than the first two, neither title
   * branch in paint draws anything.
   */
  public static final int TOP_POSITION = 1;
  public static final int LEFT_POSITION = 2;
  public static final int OFF_POSITION = 3;
  int plotTitlePosition = TOP_POSITION;
  boolean showXAxisText = true;
  boolean showYAxisText = true;
  
  
  private Insets plotInsets; // areas outside plot area
  /**
   * Zero draws everything; the other values are the *_MODE constants below.
   */
  private int textOnlyMode = 0;
  /**
   * Labels and their pixel positions along the axis are parallel lists with the same index, and
   * drawLinearScale rebuilds both together.
   */
  private ArrayList tickLabelsHorz = new ArrayList();
  private ArrayList tickLabelsVert = new ArrayList();
  private ArrayList tickLabelPositionsHorz = new ArrayList();
  private ArrayList tickLabelPositionsVert = new ArrayList();
  /**
   * Data limits for both axes; getTransform and the tick positions divide by max minus min.
   */
  private double minHorz = 0;
  private double maxHorz = 1;
  private double minVert = 0;
  private double maxVert = 1;
  
  /** keeps track of whether the scale has changed so that we know 
   * whether the ticks need to be recomputed or not.    
   */
  private boolean scaleChanged;
  
  
  private int width;
  private int height;
  /**
   * Axis lengths and tick sizes from the previous paint, kept so the next paint can detect a
   * change.
   */
  private int lastXAxisLength;
  private int lastYAxisLength;
  private float lastPrimaryTickSize;
  private float lastSecondaryTickSize;

  
  
  /**
   * LEFT_TITLE_ONLY_MODE draws only a left-side title, LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE draws
   * the y tick labels and y axis label, and BOTTOM_TEXT_ONLY_MODE draws only the x tick labels and
   * x axis label; none of the three draws ticks or data.
   */
  public static final int LEFT_TITLE_ONLY_MODE = 1;
  public static final int LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE = 2;
  public static final int BOTTOM_TEXT_ONLY_MODE = 3;

  // **********************************************************************
  // ***  CONSTRUCTORS ****************************************************
  // **********************************************************************
  
  /** Graphical plot area is surrounded by an inset in which text is
   * drawn -- presence of axis, labels, etc.
   */
  public PlotPanel(Insets in) {
    // Defaults to a title above the plot and text shown on both axes.
    this(in, TOP_POSITION, true, true);
  }

  /** Graphical plot area is surrounded by an inset in which text is
   * drawn -- presence of axis, labels, etc.
   */  
  public PlotPanel(Insets in, int titlePosition, boolean showX, boolean showY) {
    super();
    // Cloned so later changes to the caller's Insets object do not move the plot area.
    plotInsets = (Insets)in.clone();
    plotTitlePosition = titlePosition;
    showXAxisText = showX;
    showYAxisText = showY;
    setFontSize(12);
    setBackground(Color.white);
    setForeground(Color.black);
  }
  
  /**
   * Tick lengths and every text offset in paint are multiples of this font size, so the whole
   * layout scales with it.
   */
  public void setFontSize(int fontSize) {
    this.setFont(new Font("Arial", Font.PLAIN, fontSize));    
  }
  
  public void setTextOnlyMode(int m) {
    textOnlyMode = m;
  }
  
  /**
   * True for any nonzero mode, including values that are not one of the named constants.
   */
  public boolean isTextOnlyMode() {
    return textOnlyMode != 0;
  }
  
  // **********************************************************************
  // *** ABSTRACT FUNCTIONS ********************************************
  // **********************************************************************
  public abstract void plotData();
  
  /**
   * The flag makes the next paint rebuild the tick paths and labels for the new limits.
   */
  public void setLimits(double minX, double maxX, double minY, double maxY) {
    minHorz = minX;
    maxHorz = maxX;
    minVert = minY; maxVert = maxY;    
    scaleChanged = true;
  }
  
  /** setAxisLabels()
   *
   */
  public void setAxisLabels(String horz, String vert) {
    axisLabelHorz = horz;
    axisLabelVert = vert;
  }
  
  /** setPlotTitle()
   *
   */
  public void setPlotTitle(String title) {
    plotTitle = title;
  }

  /** getPlotInsets returns a copy of the insets.
   */
  public Insets getPlotInsets() {
    // Returns a copy, so editing the result has no effect until it is passed back to
    // setPlotInsets.
    return (Insets)plotInsets.clone();
  }

  /** setPlotInsets() copies the given insets into the plot insets.
   */
  public void setPlotInsets(Insets in) {
    // Copies the fields into the existing object; the next paint sees the new axis lengths and
    // rebuilds the ticks.
    plotInsets.left = in.left;
    plotInsets.right = in.right;
    plotInsets.top = in.top;
    plotInsets.bottom = in.bottom;
  }

  /** paintComponent
   */
  public void paintComponent(Graphics g) {
    // Works on a copy so that rotate, clipRect, setColor and setStroke do not change the Graphics
    // passed in.
    Graphics gg = g.create();

    // The background is filled through the plain Graphics copy before the vector wrapper is
    // created.
    gg.setColor(this.getBackground());
    gg.fillRect(0, 0, this.getWidth(), this.getHeight());
    VectorGraphics vg = VectorGraphics.create(gg);

    // Cached in fields because getTransform reads them, so getTransform reflects the size from the
    // most recent paint.
    width = getWidth();
    height = getHeight();

    vg.setColor(this.getForeground());
    vg.setFont(this.getFont());
    float fs = this.getFont().getSize2D();

    // These override the field defaults on every paint; with a 12-point font they come to 6 and
    // 3.6 pixels.
    primaryTickSize = 0.5f*fs;
    secondaryTickSize = 0.3f*fs; 

    if (textOnlyMode != BOTTOM_TEXT_ONLY_MODE) {
      if (plotTitlePosition == TOP_POSITION)  {     
        if (textOnlyMode == 0) {
          // Centred over the plot area rather than the panel: with width 400, left 50 and right
          // 10, x = 220; the baseline sits 0.2 font heights above the plot's top edge.
          vg.drawString(plotTitle, (width + plotInsets.left - plotInsets.right)/2, 
                      plotInsets.top-0.2*fs,
                      VectorGraphics.TEXT_CENTER, 
                      VectorGraphics.TEXT_BOTTOM);
        }
      } else if (plotTitlePosition == LEFT_POSITION) {
        // After rotating by minus a quarter turn, (x, y) lands at device (y, -x), so (-height/2,
        // fs/2) puts the title mid-height, fs/2 from the left edge and reading upward; the
        // opposite rotation afterwards restores the transform for the later drawing.
        vg.rotate(-Math.PI/2.);
        vg.drawString(plotTitle, (float)(-height/2), fs/2,
                      VectorGraphics.TEXT_CENTER, 
                      VectorGraphics.TEXT_TOP);
        vg.rotate(+Math.PI/2.);
      }
    }
    // In this mode only the left title can have been drawn.
    if (textOnlyMode == LEFT_TITLE_ONLY_MODE) {
      vg.dispose();
      return;
    }
    

    // The tick scales are only recomputed when something they depend on changed.
    int xLength = (width-plotInsets.left-plotInsets.right);
    int yLength = (height-(plotInsets.top+1) - plotInsets.bottom);
    this.scaleChanged = this.scaleChanged 
      || xLength != lastXAxisLength
      || yLength != lastYAxisLength
      || primaryTickSize != lastPrimaryTickSize
      || secondaryTickSize != lastSecondaryTickSize
      ;
    // Saved for comparison on the next paint.
    lastXAxisLength = xLength;
    lastYAxisLength = yLength;
    lastPrimaryTickSize = primaryTickSize;
    lastSecondaryTickSize = secondaryTickSize;

    

    if (this.scaleChanged) {
      // The horizontal scale is built along +x with ticks pointing down (RIGHT_TICKS), at the
      // bottom of the plot area.
      drawLinearScale(minHorz, maxHorz, // data limits
                      width - (plotInsets.left+plotInsets.right), // graphics size
                      3,7, // min,max ticks
                      RIGHT_TICKS,// side of ticks
                      pTicksHorz, // primary tick path
                      sTicksHorz, // secondary tick path
                      tickLabelsHorz,  // list of String
                      tickLabelPositionsHorz  // list of Float
                      );
                      
      // The vertical scale is built along +x as well and rotated when drawn; LEFT_TICKS then point
      // left, away from the plot.
      drawLinearScale(minVert, maxVert, // data limits
                      height - (plotInsets.top+1 + plotInsets.bottom), // graphics size
                      3,7, // min,max ticks
                      LEFT_TICKS,// side of ticks
                      pTicksVert, // primary tick path
                      sTicksVert, // secondary tick path                      
                      tickLabelsVert,  // list of String
                      tickLabelPositionsVert  // list of Float
                      );


    
    }

    // draw tick labels
    if ((textOnlyMode == 0
      || textOnlyMode == BOTTOM_TEXT_ONLY_MODE)
      && showXAxisText) {     

      // Places the tops of the labels below the tick tips: with a 12-point font, 6 + 2.4 + 1 = 9.4
      // pixels below the bottom edge of the plot area.
      float ytext = primaryTickSize + 0.2f*fs + (1 + height - plotInsets.bottom);
      for (int i=0; i<tickLabelPositionsHorz.size(); i++) {
        vg.drawString((String)(tickLabelsHorz.get(i)),
                              ((Float)tickLabelPositionsHorz.get(i))
                              .floatValue() + plotInsets.left,
                           ytext, 
                           VectorGraphics.TEXT_CENTER,
                           VectorGraphics.TEXT_TOP);
        
      }      
      
    }
    if ((textOnlyMode == 0
      || textOnlyMode == LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE)
      && showYAxisText) {          
      // Right-aligned just left of the tick tips; the y position flips the stored distance upward
      // from the bottom edge.
      float xtext = -primaryTickSize - 0.2f*fs + plotInsets.left;
      for (int i=0; i<tickLabelPositionsVert.size(); i++) {
        vg.drawString((String)(tickLabelsVert.get(i)),
                           xtext, 
                              -((Float)tickLabelPositionsVert.get(i))
                              .floatValue() + height - plotInsets.bottom,
                           VectorGraphics.TEXT_RIGHT,
                           VectorGraphics.TEXT_CENTER);
        
      }      
      
    }

    // draw Axis Labels
   if ((textOnlyMode == 0
      || textOnlyMode == BOTTOM_TEXT_ONLY_MODE)
      && showXAxisText) {
      // One line of text below the tick labels: with a 12-point font, 6 + 16.8 + 1 = 23.8 pixels
      // below the axis.
      vg.drawString(axisLabelHorz,
        (float)((width + plotInsets.left - 
                   plotInsets.right)/2),
        (float)(height - plotInsets.bottom + primaryTickSize + 1.4f*fs+1.0), 
        VectorGraphics.TEXT_CENTER,
        VectorGraphics.TEXT_TOP);
   }

   if ((textOnlyMode == 0
      || textOnlyMode == LEFT_TITLE_AND_AXIS_TEXT_ONLY_MODE)
      && showYAxisText) {
      vg.rotate(-Math.PI/2.);

      float ytext;
      if (plotTitlePosition == LEFT_POSITION) {
        // With a left title at fs/2 from the edge, the axis label moves further right to 1.7 font
        // heights so the two do not overlap.
        ytext = fs*1.7f;
      } else {
        ytext = fs*0.2f;
      }

      vg.drawString(axisLabelVert,
         (float)(-height/2), 
         ytext,
         VectorGraphics.TEXT_CENTER,
         VectorGraphics.TEXT_TOP);
      vg.rotate(+Math.PI/2.);
    }

    // Each text-only mode ends here, so notations, ticks, paths and symbols are drawn only in mode
    // 0.
    if (textOnlyMode != 0) {
      vg.dispose();
      return;
    }


    
    
    
    // DRAW NOTATIONS
    if (this.notations != null) {
      for (int n=0; n < notations.size(); n++) {
        Notation notation = (Notation)notations.get(n); 
        // North corners hang text from the top edge plus (offset + 0.2) font heights: offset 1 at
        // 12 points gives top + 14.4; south corners set the baseline at the bottom edge plus
        // (offset - 0.2) font heights.
        if (notation.corner == NORTHEAST_CORNER) { 
          vg.drawString(notation.text, 
               (float)(width-plotInsets.right), 
               (float)(plotInsets.top + (notation.offset+0.2)*fs), 
               VectorGraphics.TEXT_RIGHT, 
               VectorGraphics.TEXT_TOP);
        } else if (notation.corner == NORTHWEST_CORNER) { 
          vg.drawString(notation.text, 
               (float)(plotInsets.left + 0.5*fs), 
               (float)(plotInsets.top + (notation.offset+0.2)*fs), 
               VectorGraphics.TEXT_LEFT, 
               VectorGraphics.TEXT_TOP);
        } else if (notation.corner == SOUTHWEST_CORNER) { 
          vg.drawString(notation.text, 
               (float)(plotInsets.left + 0.5*fs), 
               (float)(height-plotInsets.bottom + (notation.offset-0.2)*fs), 
               VectorGraphics.TEXT_LEFT, 
               VectorGraphics.TEXT_BOTTOM);
        } else if (notation.corner == SOUTHEAST_CORNER) { 
          vg.drawString(notation.text, 
               (float)(width-plotInsets.right), 
               (float)(height-plotInsets.bottom + (notation.offset-0.2)*fs), 
               VectorGraphics.TEXT_RIGHT, 
               VectorGraphics.TEXT_BOTTOM);
        }
      }
      
    }
   
  
   // *****************************************************************
   // **** DRAW TICKS ON AXES 
   // *****************************************************************
    
    AffineTransform toGraphicsHorz = 
                        AffineTransform.getTranslateInstance(plotInsets.left, 
                                                 height-plotInsets.bottom);
    // Tick paths are in axis-local coordinates with the origin at the axis start, so they are
    // moved to the bottom-left corner of the plot area; they are drawn in the foreground color
    // before any path changes it.
    vg.draw(pTicksHorz.createTransformedShape(toGraphicsHorz));    
    vg.draw(sTicksHorz.createTransformedShape(toGraphicsHorz));
    
    // The rotation is applied before the translation, so the vertical tick paths turn to run
    // upward from the same corner.
    toGraphicsHorz.rotate(-Math.PI/2.);                                                 
    vg.draw(pTicksVert.createTransformedShape(toGraphicsHorz));
    vg.draw(sTicksVert.createTransformedShape(toGraphicsHorz));
    


    // The clip is set only after the ticks and text, so those stay visible in the insets while
    // data outside the plot area is cut. FreeHEP's PDF writer places a setClip wrongly for a panel
    // away from the page origin, so the clip is intersected instead.
    vg.clipRect(plotInsets.left, 
      plotInsets.top, 
      width-plotInsets.left-plotInsets.right,
      height-plotInsets.top-plotInsets.bottom);
    // Computed once per paint and shared by paths and symbols.
    AffineTransform toGraphics = getTransform();                        
   
    
    // **********************************************************************
    // *** DRAW PATHS ************************************************
    // **********************************************************************
    if (this.paths != null) {
      for (int i=0; i < paths.size(); i++) {
        Path path = (Path)paths.get(i);
        
        // Color and stroke are set anew for each path, and both stay in effect for the symbols
        // drawn after it.
        vg.setColor(path.color);
        vg.setStroke(path.stroke);
        vg.draw(path.generalPath.createTransformedShape(toGraphics));        
        
      }
    }  
    
    // **********************************************************************
    // *** DRAW SYMBOLS ************************************************
    // **********************************************************************

    if (this.points != null) {
      // One destination point is reused for every transform.
      Point2D.Double xy = new Point2D.Double();
      for (int i=0; i < points.size(); i++) {
        SymbolPlacement symbolPlacement = (SymbolPlacement)points.get(i);
        vg.setColor(symbolPlacement.color);
        
        // Only the position goes through toGraphics; the size passed to fillSymbol is not scaled
        // by the data range.
        toGraphics.transform(symbolPlacement.xy, xy);
        vg.fillSymbol(xy.x, xy.y, symbolPlacement.size, symbolPlacement.symbol);
        
      }
    }  
    
    // Disposes only the copy made at the start of paint.
    vg.dispose();
    
  }

  /**
   * Maps minHorz to the left inset and maxHorz to width - right; y is flipped so maxVert maps to
   * top + 1 and minVert to height - bottom. Example: width 400, left 50, right 10, limits 0 to 10
   * gives a scale of 34 pixels per unit, so x = 5 maps to 220. When the two limits of an axis are
   * equal, its divisor is zero.
   */
  public AffineTransform getTransform() {
    return new AffineTransform(
                        (width-plotInsets.left-plotInsets.right)/
                        (maxHorz-minHorz), 
                        0,                        
                        0,
                        -(height-(plotInsets.top+1) - plotInsets.bottom)/
                                    (maxVert-minVert), 
                        plotInsets.left 
                          - ((minHorz*(width-plotInsets.left-plotInsets.right))
                              /(maxHorz-minHorz)),
                        plotInsets.top+1 + 
                           ((maxVert*(height-(plotInsets.top+1) - plotInsets.bottom))
                                      /(maxVert-minVert)));                        
  }
      
  
  // **********************************************************************
  // ****  TICK FUNCTIONS ********************************************
  // **********************************************************************
  
  private static int primaryTickSteps[] =  
                {2, 2, 5, 5, 5, 10, 10, 10, 20, 20, 50, 50};
  /**
   * The entries in the two tables pair by index: the primary value is how many major intervals a
   * power-of-ten span is split into, and the secondary value is how many minor intervals it is
   * split into.
   */
  private static int secondaryTickSteps[] =
                {2, 10, 5, 10, 20, 10, 20, 50, 20, 100, 50, 100};
  

  /** Side of the axis on which tick marks are drawn.
   */
  public static final int LEFT_TICKS = 0;
  public static final int RIGHT_TICKS = 1;
  public static final int BOTH_TICKS = 2;

  /**
   * Defaults only; paint replaces them from the font size on every call.
   */
  protected float primaryTickSize = 8f; // default
  protected float secondaryTickSize = 5f; // default

  

  
  /** addTickMark creates vertical tick line. 
   */
  private void addTickMark(GeneralPath path, int side, 
      float pos, float tickSize) {
    // Axis-local coordinates: y = 0 is the axis line, and pos is the distance along it. Any other
    // side value adds nothing.
    switch(side) {
    case LEFT_TICKS:
      path.moveTo(pos, 0); path.lineTo(pos, -tickSize);
      break;
    case RIGHT_TICKS:
      path.moveTo(pos, 0); path.lineTo(pos,tickSize);
      break;
    case BOTH_TICKS:
      path.moveTo(pos, -tickSize); path.lineTo(pos, tickSize);
      break;
    }
  }

  /**
   * Fills the paths and label lists passed in, so the caller owns them and draws them later. The
   * span is rounded up to a power of ten, a tick-step pair is picked from the tables, and the
   * ticks are placed at multiples of the chosen spacings that fall within min and max.
   */
  private void drawLinearScale(double min, double max, 
      int axisLength, 
      int idealNPrimaryMin, int idealNPrimaryMax, int tickDirection,
      GeneralPath path,
      GeneralPath secondaryPath,
      ArrayList labels, ArrayList labelPositions) {
    double range = Math.abs(max - min);
    int sign1 = (max-min > 0? 1: -1);
    // Example for limits 0 to 10 on 340 pixels: range 10, rangeOrder 1, rangeOfOrder 10.
    double rangeOrder = Math.ceil(Math.log(range)/Math.log(10));
    double rangeOfOrder = Math.pow(10, rangeOrder);
    double axisLength1 = axisLength;
    // With those numbers, idealNPrimary = 10 * 3 / 10 = 3 and idealNSecondary = 340 * 10 / (10 *
    // 7) ≈ 48.6.
    double idealNPrimary = rangeOfOrder*idealNPrimaryMin/range;
    double idealNSecondary = axisLength1*rangeOfOrder/(range*idealNPrimaryMax);

    // pick best tick steps
    int bestIndexPrimary = -1;
    int bestNPrimaryTicks=Integer.MAX_VALUE;
    int bestNSecondaryTicks=-1;
    // A pair qualifies if its primary count exceeds idealNPrimary, its secondary count stays below
    // idealNSecondary, its primary count is no greater than the best so far, and its secondary
    // count is greater. In the example, index 2 (5,5), then 3 (5,10), then 4 (5,20) are taken, and
    // later pairs fail on primary count, giving a major spacing of 2 and a minor spacing of 0.5.
    for (int m=0; m<primaryTickSteps.length; m++) {
      if (primaryTickSteps[m] > idealNPrimary 
      && secondaryTickSteps[m] < idealNSecondary
      && primaryTickSteps[m] <= bestNPrimaryTicks
      && secondaryTickSteps[m] > bestNSecondaryTicks) {
          bestIndexPrimary = m;
          bestNPrimaryTicks = primaryTickSteps[m];
          bestNSecondaryTicks = secondaryTickSteps[m];
      }
    }

    // construct primary and secondary tick paths relative to
    // position (x=0, y=0):
    path.reset();
    secondaryPath.reset();
    path.moveTo(0,0);
    path.lineTo((float)axisLength1,0);
    secondaryPath.moveTo(0,0);
    secondaryPath.lineTo((float)axisLength1,0);
  
    // Ticks and labels are built only inside this branch; the axis line above is drawn in any
    // case.
    if (bestIndexPrimary >  0) {
      labels.clear();
      labelPositions.clear();
      
      // secondary ticks
      double secondarySpacing =
             rangeOfOrder/(1.0*secondaryTickSteps[bestIndexPrimary]);
      // Subtracting the midpoint index before the int cast, which truncates toward zero, rounds
      // the low end up and the high end down, so the ticks stay within the limits. Example: min
      // 0.3, max 9.7, spacing 2 gives offset 2, first (int)(-1.85) + 2 = 1 and last (int)(2.85) +
      // 2 = 4, which puts ticks at 2 through 8.
      int offsetSecondaryTicks =
        (int)(0.5*(min+max)/secondarySpacing);
      int firstSecondaryTick =
        (int)(min/secondarySpacing - offsetSecondaryTicks)
        +offsetSecondaryTicks;
      int lastSecondaryTick =
        (int)(max/secondarySpacing - offsetSecondaryTicks)     
        +offsetSecondaryTicks;
      for (int m=Math.min(firstSecondaryTick, lastSecondaryTick); 
          m<=Math.max(firstSecondaryTick, lastSecondaryTick); 
          m++) {
        addTickMark(secondaryPath, tickDirection,
           position(m*secondarySpacing, axisLength1, min, max),
            this.secondaryTickSize);
      }
      
      // primary ticks
      double primarySpacing =
        rangeOfOrder/(1.0*primaryTickSteps[bestIndexPrimary]);
      // A spacing of 2 gives 0 decimals, 0.2 gives floor(-0.70) = -1 and so 1 decimal, and 0.05
      // gives 2 decimals.
      double digitsLeftOfDecimalPoint = Math.floor(Math.log(primarySpacing)/Math.log(10));
      int digitsRightOfDecimalPoint = -Math.min((int)digitsLeftOfDecimalPoint, 0); 
      
      int offsetPrimaryTicks =
        (int)(0.5*(min+max)/primarySpacing);

      int firstPrimaryTick =
        (int)(min/primarySpacing - offsetPrimaryTicks)+offsetPrimaryTicks;
      int lastPrimaryTick =
        (int)(max/primarySpacing - offsetPrimaryTicks)+offsetPrimaryTicks;
      
      // Using min and max of the two indices also covers limits given in descending order.
      for (int m=Math.min(firstPrimaryTick, lastPrimaryTick); 
           m<=Math.max(firstPrimaryTick, lastPrimaryTick); 
            m++) {
        double labelNumber=m*primarySpacing;
        float labelPosition = position(labelNumber, axisLength1, min, max);
        addTickMark(path, tickDirection, labelPosition, this.primaryTickSize);
       
        // In the 0 to 10 example this adds the labels 0, 2, 4, 6, 8, 10 at 0, 68, ..., 340 pixels.
        labels.add(fixedPrecision(labelNumber , digitsRightOfDecimalPoint));
        labelPositions.add(new Float(labelPosition));        
      }
    }
  }

  /**
   * Linear map from a data value to pixels along the axis: min gives 0 and max gives axisLength;
   * for 0 to 10 on 340 pixels, 4 gives 136.
   */
  private static float position(double val, double axisLength, double min, double max) {
    return (float) (axisLength*(val-min)/(max-min));
  }


  /** output a number with a fixed number of digits after the
   * decimal point.
   */
  private static String fixedPrecision(double value, int numberOfDigitsAfterDecimalPoint) {
    // work with the string and chop off whatever is not wanted; plain digits, as 1.0E7 in
    // scientific notation would be cut to "1".
    String stringValue = BigDecimal.valueOf(value).toPlainString();
    // Example: 0.25 with 1 digit becomes "0.25", the point is at index 1, and the length is cut to
    // 3, giving "0.2", so extra digits are truncated, not rounded.
    StringBuffer stringBuffer = new StringBuffer(stringValue);
    int decimalPointIndex = stringValue.lastIndexOf(".");

    // add a "." on the end if there is none
    if (decimalPointIndex < 0) {
      stringBuffer.append(".");
      decimalPointIndex = stringBuffer.length()-1;
    } 

    
    if (numberOfDigitsAfterDecimalPoint == 0) {
      // result without the "."
      decimalPointIndex--;
    }


    // Also lengthens when the value has fewer digits: 3.0 with 2 digits is "3.0" stretched to
    // length 4, and the new character is the padding fixed below, giving "3.00".
    stringBuffer.setLength(decimalPointIndex+numberOfDigitsAfterDecimalPoint+1);
    // padding added by setLength is filled with '0'
    for (int i=0; i<stringBuffer.length(); i++) {
      if (stringBuffer.charAt(i) == 0) {
        stringBuffer.setCharAt(i,'0');        
      }
    }
    // With 0 digits, 10.0 becomes "10" because the length is cut just before the point.
    return stringBuffer.toString();
  }
  
}

// ----------- end of PlotPanel.java -----------
