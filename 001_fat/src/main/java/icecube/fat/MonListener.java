package icecube.fat;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;

class MonListener 
{
    //Each entry is a MonTracker.Point read from a .mon file.

    ArrayList points = new ArrayList();

    /**

       This method is called by MonTracker every time it reads a
       monitor record for this DOM.
    */
    public synchronized void saveMonitorData(MonTracker.Point p)
    {
	//Keep point
        points.add(p);
	return;
    }
    
    /**

       Returns a path that graphs either speRate, temperature,
       pressure, or PMTHV from the given start time to the given end
       time, according to the flag passed.  The x axis is in hours
       since t0; points less than 0.1 hours apart are joined.
    */
    public synchronized GeneralPath makePath(double t0, double minT, 
					     double maxT, int flag)
    {
 	// Starting lastX at -Float.MAX_VALUE makes the first point a moveTo, which GeneralPath
 	// requires before any lineTo.
 	float lastX = -Float.MAX_VALUE, x = -Float.MAX_VALUE;
	float y = 0.0f;

	GeneralPath path = new GeneralPath();

	if (points.size() > 0) {
	    Iterator iter = points.iterator();
	    while (iter.hasNext()) {
		MonTracker.Point point = (MonTracker.Point)iter.next();

		// Points are kept in arrival order. The time filter does not reset lastX, so skipped
		// points do not break a line on their own.
		if (point.time < minT || point.time > maxT) continue;

		// This gives hours since t0; for example, 7200 s after t0 gives x = 2.0.
		x = (float)((point.time - t0)/3600.0);

		// Any other flag plots y = 0.
		y = 0.0f;
		if (flag == PlotTypes.RATE_PLOT_TYPE) {
		    // SPE rate and HV are divided by 1000, so 2500 Hz plots as 2.5.
		    y = point.speRate/1000.0f;
		}
		else if (flag == PlotTypes.TEMPERATURE_PLOT_TYPE) {
		    y = point.temperature;
		}
		else if (flag == PlotTypes.PRESSURE_PLOT_TYPE) {
		    y = point.pressure;
		}
		else if (flag == PlotTypes.VOLTAGE_PLOT_TYPE) {
		    y = point.pmtHV/1000.0f;
		}


		// A new segment starts when the gap is 0.1 h or more, or when time goes backwards.
		if (x < lastX + 0.1 && x >= lastX) {
		    path.lineTo(x, y);
		}
		else {
		    path.moveTo(x, y);
		}
		lastX = x;
	    }
	}
	return path;
    }
 
    /**

       Returns the time of the most recent monitor data point held by
       this MonListener, or null if there is none.
    */
    public synchronized Double getLastTime()
    {
	if (points.size() > 0) {
	    // Returns the last point added, which is the newest only if records arrive in time order.
	    return new Double(((MonTracker.Point)points.get(points.size() - 1)).time);
	}
	return null;
    }
}
