/*
 * Plots the monitoring data of one DOM, picked by its MBID, either as min/max bars against time
 * (rate, temperature, pressure or voltage) or as a histogram of rates. plotData is the entry
 * point. It turns d0 into seconds in t0 and builds the title. It then gathers binned points or a
 * summed histogram from every reader that moniFiles holds for this MBID and turns them into Path
 * objects in the inherited paths list. Last, it sets limits and axis labels. X values are hours
 * since d0, and timeLimits is in those same hours. plotData uses d0, timeLimits and valueLimits
 * without null checks.
 */
package icecube.fat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** 
 *<pre>
 *
 *  MultimonDisplayPlot.java
 *
 *  Class for plotting the monitoring data of a single DOM
 *
 *</pre>
*/

class MultimonDisplayPlot extends PlotPanel {

    private int     plotType         = -1;
    private PlotLimits timeLimits    = null;
    private PlotLimits valueLimits   = null;
    private Date    d0               = null;
    /**
     * d0 in epoch seconds, set first in plotData; each time t maps to the x value (t - t0)/3600.
     */
    private double  t0;
    private Long    mbid             = null;
    private MoniFileSearch moniFiles = null;
    private JFrame  frame            = null;
    private DOMNames domNames        = null;
    private boolean  showDOMID       = false;
    private boolean  showMBID        = false;
    private boolean  showNickname    = false;


    public static final int RATE_PLOT_TYPE        = 0;
    public static final int TEMPERATURE_PLOT_TYPE = 1;
    public static final int PRESSURE_PLOT_TYPE    = 2;
    public static final int VOLTAGE_PLOT_TYPE     = 3;
    public static final int RATE_HISTOGRAM_TYPE   = 4;

    /**
     * Indexed by point.type, so point types must lie in 0..3.
     */
    private Color colorCode[] = {Color.black, Color.green, Color.red, Color.yellow};
    /**
     * The time window is split into this many bins for the readers; a 24 hour window gives 86.4 s
     * bins.
     */
    int    nTimeBins=1000;
    int    nHistogramBins=100;

    DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    DateFormat dateTimeFormatter  = new SimpleDateFormat("yyyy.MM.dd/HH:mm");
    DateFormat dateTimeFormatter2 = new SimpleDateFormat("yyyy.MM.dd/HH:mm z");

    //Constructor
    public MultimonDisplayPlot(int plotType,
			       PlotLimits timeLimits,
			       PlotLimits valueLimits,
			       Date       d0,
			       Long mbid,
			       DOMNames domNames,
			       MoniFileSearch moniFiles,
			       JFrame    frame,
			       Insets insets) {
	super(insets, LEFT_POSITION, true,true);
	this.plotType   = plotType;
	this.timeLimits = timeLimits;
	this.valueLimits   = valueLimits;
	this.d0         = d0;
	this.mbid       = mbid;
	this.domNames   = domNames;
	this.moniFiles  = moniFiles;
	this.frame      = frame;
	// paths and points are inherited; paths is rebuilt on each plot.
	paths = new ArrayList();
	points = null;
    }

    /// remember naming preferences
    public void setDOMNamingPreferences(boolean showDOMID,
					boolean showMBID,
					boolean showNickname) {
	this.showDOMID = showDOMID;
	this.showMBID = showMBID;
	this.showNickname = showNickname;
    }

    /// return DOM MBID
    public Long getMBID() { return mbid; }
    
   //setup titles, axis
    private void setupAxes() {
	//set up axes
	if(timeLimits != null && valueLimits != null) {
	    // Limits are applied only when both ranges are present.
	    setLimits(timeLimits.min, timeLimits.max, 
		      valueLimits.min, valueLimits.max);
	}
	// Only the four time-based types get labels here; the histogram labels are set in plotData.
	if (d0 != null) {
	    switch(plotType) {
	    case RATE_PLOT_TYPE:
		setAxisLabels("Time (hours) starting " + dateFormatter.format(d0), 
			      "Rate (kHz)");
		break;
	    case TEMPERATURE_PLOT_TYPE:
		setAxisLabels("Time (hours) starting " + dateFormatter.format(d0), 
			      "Temp (C)");
		break;
	    case PRESSURE_PLOT_TYPE:
		setAxisLabels("Time (hours) starting " + dateFormatter.format(d0), 
			      "Pressure (kPa)");
		break;
	    case VOLTAGE_PLOT_TYPE:
		setAxisLabels("Time (hours) starting " + dateFormatter.format(d0), 
			      "Voltage (kV)");
		break;
	    }
	}
    }

    //setup title - with requiested naming convention
    private void setupTitle() {
	// The title is built as position first, then DOM ID, MBID and nickname as chosen, joined by "
	// / ", e.g. position P with DOM ID D gives "P / D". It falls back to the MBID string, and
	// stays unset when mbid is null.
	String title = null;
	if(mbid != null) {
	    if(domNames != null) {
		if(showDOMID) {
		    String domID = domNames.domID(mbid);
		    if(domID != null) {
			title = domID;
		    }
		}
		if(showMBID) {
		    if(title == null) title = DOMNames.longToString(mbid);
		    else title += " / " + DOMNames.longToString(mbid);
		}
		if(showNickname) {
		    String nickname = domNames.nickname(mbid);
		    if(nickname != null && !nickname.equals("")) {
			if(title == null) title = nickname;
			else title += " / " + nickname;
		    }
		}
		String position = domNames.position(mbid);
		if(position != null && !position.equals("")) {
		    if(title == null) title = position;
		    else title = position + " / " + title;
		}
	    }
	    if(title == null) title = DOMNames.longToString(mbid);
	    setPlotTitle(title);
	} 
    }

    //perform the actual plotting
    public void plotData() {
	// Must run first, because getDataVsTime and makeHistogram both read t0.
	t0 = d0.getTime()/1000.;
	setupTitle();
	switch(plotType) {
	case RATE_PLOT_TYPE:
	case TEMPERATURE_PLOT_TYPE:
	case PRESSURE_PLOT_TYPE:
	case VOLTAGE_PLOT_TYPE:
	    ArrayList points = getDataVsTime();
	    plotDataVsTime(points);
	    setupAxes();
	    break;
	case RATE_HISTOGRAM_TYPE:
	    Histogram histogram;  //define a histogram
	    histogram = makeHistogram();
	    Path p = new Path();
	    p.generalPath = histogram.makePath();
	    p.color       = Color.black;
	    p.stroke      = new BasicStroke();
	    paths = new ArrayList();
	    paths.add(p);
	    // The y range runs to 1.2 times the tallest bin, leaving 20% headroom above it.
	    setLimits(valueLimits.min, valueLimits.max, 0.0, 
		      1.2*histogram.getNMax());
	    // Hour limits are turned back into absolute times in milliseconds, 1000*(hours*3600 + t0).
	    Date startTime = new Date((long) 
				      (1000.*(timeLimits.min*3600. + t0)));
	    Date endTime   = new Date((long) 
				      (1000.*(timeLimits.max*3600. + t0)));
	    setAxisLabels("Rate (kHz), " + 
			  dateTimeFormatter.format(startTime) + " - " +
			  dateTimeFormatter2.format(endTime),
			  "N / 1000");
	    break;
	}
    }
    
    //fill the plot with data (points) vs. time
    private void plotDataVsTime(ArrayList points) {

	GeneralPath generalPath;
	Path p;
	p = null;
	// Reset before the null check, so a null point list leaves an empty plot.
	paths = new ArrayList();

	if(points == null) return;
	int npoints = points.size();
	
	if(npoints > 0) {
	    //preserve point contiguity across boundaries
	    float x0, x1, xmid;
	    float oldX1, oldYLeft, oldYMid, oldYRight;
	    // oldX1 starts at -MAX_VALUE, so the first point can never pass the contiguity test.
	    x0 = oldX1 = -Float.MAX_VALUE;
	    xmid = oldYLeft = oldYMid = oldYRight = 0.f;
	    boolean isStart = true;
	    int oldType = -1;
	    float ymin, ymax, ymid;
	    boolean atMax = false;
	    MultimonReader.Point point;
	    generalPath = null;
	    for(int i = 0; i < npoints; i++) {
		point = (MultimonReader.Point) points.get(i);
		// A new coloured path starts each time the point type changes, so same-type points in a
		// row share one path.
		if(point.type != oldType) {
		    oldType = point.type;
		    p = new Path();
		    generalPath = new GeneralPath();
		    p.generalPath = generalPath;
		    p.color = colorCode[point.type];
		    p.stroke = new BasicStroke();
		    paths.add(p);                   
		    isStart = true;
		}
		x0   = (float) ((point.tmin-t0)/3600.);
		x1   = (float) ((point.tmax-t0)/3600.);
		// Bins ending before the window are skipped without updating oldX1.
		if(x1 < timeLimits.min) continue;
		xmid = (float) ((x0 + x1)/2.);
		ymin = (float) point.ymin; 
		ymax = (float) point.ymax; 		
		ymid = (ymin + ymax)/2.f;
		// Values are clamped only at the top of the range; values below the minimum are left
		// unchanged.
		if(ymax > (float) valueLimits.max) ymax = (float) valueLimits.max;
		if(ymin > (float) valueLimits.max) ymin = (float) valueLimits.max;
		if(ymid > (float) valueLimits.max) ymid = (float) valueLimits.max;
		// A bin counts as contiguous when it starts within 0.1 h (6 minutes) after the previous
		// bin's end. The first bin of a new path joins the previous bin's edge: old max up to new
		// min, old min down to new max, or else midpoint to midpoint. Later bins join from the
		// pen, which sits at the previous (x1, ymid).
		if(x0 < oldX1 + 0.1 && x0 >= oldX1) {
		    if(isStart) {
			if(oldYRight <= ymin) {
			    generalPath.moveTo(oldX1, oldYRight);
			    generalPath.lineTo(x0, ymin);
			}
			else
			    if(oldYLeft >= ymax) {
				generalPath.moveTo(oldX1, oldYLeft);
				generalPath.lineTo(x0, ymax);
			    }
			    else {
				generalPath.moveTo(oldX1, oldYMid);
				generalPath.lineTo(x0, ymid);
			    }
		    } else {//event is contiguous with the previous event
			generalPath.lineTo(x0, ymid);
		    }
		} else {
		    atMax = false;
		}
		oldYLeft  = ymin;
		oldYMid   = ymid;
		oldYRight = ymax;
		oldX1 = x1;
		// The vertical bar uses the unclamped min and max, while the horizontal tick uses the
		// clamped midpoint.
		generalPath.moveTo(xmid, (float) point.ymin);
		generalPath.lineTo(xmid, (float) point.ymax);
		generalPath.moveTo(x0, ymid);
		generalPath.lineTo(x1, ymid);
		// A clipped bin gets an arrowhead at (x1, ymax), 1% of the time span wide and 3% of the
		// value span tall (a 24 h window gives dX = 0.24 h). atMax suppresses repeats over a run
		// of clipped bins.
		if(ymax == (float) valueLimits.max && !atMax) {
		    float dX = (float) (0.01*(timeLimits.max-timeLimits.min));
		    float dY = (float) (0.03*(valueLimits.max-valueLimits.min));
		    generalPath.moveTo(x1, ymax);
		    generalPath.lineTo(x1-dX, ymax-dY);
		    generalPath.moveTo(x1, ymax);
		    generalPath.lineTo(x1+dX, ymax-dY);
		    // The pen goes back to the midpoint so the next contiguous lineTo starts there.
		    generalPath.moveTo(x1, ymid);
		    atMax = true;
		}
		if(ymax < (float) valueLimits.max) atMax = false;
		isStart = false;
	    }
	}
    }

    //return data vs. time
    private ArrayList getDataVsTime() {
	ArrayList points = new ArrayList();
	// The request window is padded by 5 s on each side, so bins at the edges are fetched.
	double ts = t0 + timeLimits.min*3600. - 5.;
	double te = t0 + timeLimits.max*3600. + 5.;
	double binWidth = (timeLimits.max - timeLimits.min)*3600./
	    nTimeBins;
	
	// Without a file search the plot is empty.
	if(moniFiles == null) return points;
	moniFiles.update();
	// The MBID must have an entry in readerMaps. The readers are then ordered by the TreeSet's
	// natural ordering.
	HashMap readerMaps = (HashMap) moniFiles.readerMaps.get(mbid);
	TreeSet sortedValues = new TreeSet(readerMaps.values());
	ArrayList plotPoints;
	MultimonReader reader;

	for(Iterator it = sortedValues.iterator(); it.hasNext(); ) {
	    reader = (MultimonReader) it.next();
	    plotPoints = null;
	    try {
		if(plotType == RATE_PLOT_TYPE) {
		    plotPoints = reader.rateMinMaxList(ts, te, binWidth);
		}
		else
		    if(plotType == TEMPERATURE_PLOT_TYPE) 
			plotPoints = reader.tempMinMaxList(ts, te, binWidth);
		    else
			if(plotType == PRESSURE_PLOT_TYPE)
			    plotPoints = reader.presMinMaxList(ts, te, binWidth);
			else
			    if(plotType == VOLTAGE_PLOT_TYPE)
				plotPoints = reader.voltMinMaxList(ts, te, binWidth);
		// Points are appended reader by reader, so their order, and the path breaks by type,
		// follow the reader order.
		if(plotPoints != null) points.addAll(plotPoints);
	    }
	    catch (IOException e) {
		// A read error on one reader shows a dialog, and the other readers are still read.
		JOptionPane.showMessageDialog(frame,"File read error: "+ 
					      reader.getFile().getAbsolutePath() + "\n"+
					      e.getMessage());
	    }
	}
	return points;
    }

    private Histogram makeHistogram() {
	Histogram hist = new Histogram(nHistogramBins, 
				       valueLimits.min, 
				       valueLimits.max);

	// Unlike the time plot, this window has no padding.
	double ts = t0 + timeLimits.min*3600.;
	double te = t0 + timeLimits.max*3600.;

	if(moniFiles == null) return hist;
	moniFiles.update();
	HashMap readerMaps = (HashMap) moniFiles.readerMaps.get(mbid);
	TreeSet sortedValues = new TreeSet(readerMaps.values());
	Histogram subHist;
	MultimonReader reader;
	for(Iterator it = sortedValues.iterator(); it.hasNext(); ) {
	    reader = (MultimonReader) it.next();              //read and accumulate all available runs
	    subHist = null;
	    try {
		if(plotType == RATE_HISTOGRAM_TYPE) {
		    subHist = reader.rateHistogram(nHistogramBins, valueLimits.min, valueLimits.max, ts, te);
		}
		// Each reader's histogram is summed with weight 0.001, so bin values are in thousands of
		// entries.
		if(subHist != null) hist.add(subHist, 0.001);
	    }
	    catch (IOException e) {
		JOptionPane.showMessageDialog(frame,"File read error: "+ 
					  reader.getFile().getAbsolutePath() + "\n"+
					  e.getMessage());
	    }
	}
	return hist;
    }

}
