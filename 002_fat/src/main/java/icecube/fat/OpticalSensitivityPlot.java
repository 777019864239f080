/*
 * Computes and draws a DOM's apparent optical efficiency against wavelength by comparing its
 * light-rate readings with a reference PMT's readings from the same run. plotData does all the
 * work. It resets the derived fields and turns the laser beacon reading (filter 1) into an
 * absolute 400 nm efficiency. It keeps one monochromator reading per wavelength, converts each
 * into a reference-relative efficiency and rescales them so the 400 nm monochromator value lands
 * on the beacon value. The results stay in fields that the getters report to
 * OpticalSensitivityText, so those getters reflect only the most recent plotData call.
 */
package icecube.fat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.GeneralPath;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.freehep.graphics2d.VectorGraphics;

class OpticalSensitivityPlot extends PlotPanel {

  /**
   * Board IDs of the DOM under test and of the reference PMT; mbid also drives the title, the
   * calibration lookups and the reference-board check.
   */
  private Long mbid = null;
  private Long refMBID = null;
  /**
   * Rate readings for the DOM and the reference; both must be non-null for plotData to compute
   * anything, and each list's single darkRate is subtracted from every reading taken from that
   * list.
   */
  private MultimonReader.LuxRateList luxRateList;
  private MultimonReader.LuxRateList refLuxRateList;
  private DOMNames domNames;
  private boolean showDOMID = false;
  private boolean showMBID = false;
  private boolean showNickname = false;
  /**
   * After an early return from plotData these stay null, NaN and empty, which the summary table
   * shows as a blank date.
   */
  private Date date;
  private double temperature;
  private String stationName;
  /**
   * Beacon-derived efficiency at 400 nm as a fraction; it is multiplied by 100 only when drawn or
   * reported.
   */
  private double effic400;
  private double effic400Uncertainty;
  /**
   * One Measurement per monochromator wavelength, in insertion order, except that a replaced entry
   * moves to the end.
   */
  private ArrayList bestMeasurementList = new ArrayList();
  /**
   * An efficiency of 0.0 marks a wavelength with no usable reference match; plotting, scaling and
   * the getters all treat such a point as missing.
   */
  private class Measurement {
    double wavelength;
    int filter;
    double rate;
    double rateUncertainty;
    double efficiency;
    double efficiencyUncertainty;
  }
  /**
   * Maps monochromator efficiencies onto the beacon's 400 nm value; it stays 0.0 when no 400 nm
   * measurement exists, which makes every scaled point 0.
   */
  private double scaleFactor;
  private double scaleFactorUncertainty;
  private DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
  private DecimalFormat tempFormatter = new DecimalFormat("0.0");

  public OpticalSensitivityPlot(Long mbid, Long refMBID, MultimonReader.LuxRateList luxRateList, MultimonReader.LuxRateList refLuxRateList, DOMNames domNames, Insets margins) {
    super(margins, LEFT_POSITION, true, true);
    this.mbid = mbid;
    this.refMBID = refMBID;
    this.luxRateList = luxRateList;
    this.refLuxRateList = refLuxRateList;
    this.domNames = domNames;
  }
  
  /**
   * Takes effect on the next plotData call, since the title is built only there.
   */
  public void setDOMNamingPreferences(boolean showDOMID, boolean showMBID, boolean showNickname) {
    this.showDOMID = showDOMID;
    this.showMBID = showMBID;
    this.showNickname = showNickname; 
  }
  
  public Long getMBID() {
    return mbid;
  }
  
  /**
   * Joins the enabled parts in the fixed order DOM ID, MBID, nickname, separated by " / ", so DOM
   * ID and nickname both on give "<domID> / <nickname>". A missing DOM ID or an empty nickname is
   * dropped, and if nothing is left, or domNames is null, the MBID string alone is used. The title
   * is not set when mbid is null.
   */
  private void setupTitle() {
    if (mbid != null) {
      String title = null;
      if (domNames != null) {
        if (showDOMID) {
          String domIdText = domNames.domID(mbid);
          if (domIdText != null)
            title = domIdText;
        }
        if (showMBID) {
          if (title == null)
            title = DOMNames.longToString(mbid);
          else
            title = title + " / " + DOMNames.longToString(mbid);
        }
        
        if (showNickname) {
          String nicknameText = domNames.nickname(mbid);
          if (nicknameText != null && !nicknameText.equals("")) {
            if (title == null)
              title = nicknameText;
            else
              title = title + " / " + nicknameText;
          }
        }
      }
      if (title == null)
        title = DOMNames.longToString(mbid);

      setPlotTitle(title);  
    }
  }

  public void plotData() {
    MultimonReader.LuxRate luxRate;
    MultimonReader.LuxRate refLuxRate;
    
    setupTitle();
    setLimits(300.0,
              410.0,
              0.0,
              40.0);
    setAxisLabels("Wavelength (nm)",
                  "Apparent Efficiency (%)");
    // Every derived field is cleared first, so an early return below leaves nothing from an
    // earlier call for the getters.
    effic400 = 0.0;
    effic400Uncertainty = 0.0;
    bestMeasurementList = new ArrayList();
    scaleFactor = 0.0;
    scaleFactorUncertainty = 0.0;
    date = null;
    temperature = Double.NaN;
    stationName = "";
    
    // A reference board gets only title, limits and labels, and its derived fields stay at their
    // cleared values.
    if (ReferenceBoards.isKnown(mbid))
      return;

    if (luxRateList != null) {
      if (refLuxRateList == null)
        return;
    } else {
      return;
    }

    // startTime is in seconds, while Date takes milliseconds.
    date = new Date((long)(luxRateList.startTime * 1000.0));
    temperature = luxRateList.temperature;

    // Beacon measurement (laser source, filter 1) of the DOM and of the reference
    MultimonReader.LuxRate sourceLuxRate = null;
    for (int i=0; i < luxRateList.size(); i++) {
      luxRate = (MultimonReader.LuxRate)luxRateList.get(i);
      if (luxRate.source == MultimonReader.LuxRate.LASER 
          && luxRate.filter == 1) 
      {
        sourceLuxRate = luxRate;
        break;
      }
    }
    MultimonReader.LuxRate refSourceLuxRate = null;
    for (int i=0; i < refLuxRateList.size(); i++) {
      refLuxRate = (MultimonReader.LuxRate)refLuxRateList.get(i);
      if (refLuxRate.source == MultimonReader.LuxRate.LASER 
          && refLuxRate.filter == 1) 
      {
        refSourceLuxRate = refLuxRate;
        break;
      }
    }
    // Without a beacon reading (laser source, filter 1) on both lists, nothing is plotted.
    if (sourceLuxRate == null || refSourceLuxRate == null)
      return;

    double ratio = 0.0;
    double ratioUncertainty = 0.0;
   
    double sourceRate      = sourceLuxRate.rate;
    double sourceDarkRate  = luxRateList.darkRate;
    double refRate         = refSourceLuxRate.rate;
    double refDarkRate     = refLuxRateList.darkRate;
    
    // A zero dark-subtracted rate would divide by zero both in the ratio and in its uncertainty
    // formula.
    if (sourceRate - sourceDarkRate == 0.0 || refRate - refDarkRate == 0.0)
      return;
    
    ratio = (sourceRate - sourceDarkRate) / (refRate - refDarkRate);

    double sourceRateUncertainty     = sourceLuxRate.rateUncertainty;
    double sourceDarkRateUncertainty = luxRateList.darkRateUncertainty;
    double refRateUncertainty        = refSourceLuxRate.rateUncertainty;
    double refDarkRateUncertainty    = refLuxRateList.darkRateUncertainty;

    // The relative uncertainties of numerator and denominator add in quadrature, and each one
    // combines a rate's uncertainty with that of its dark rate.
    ratioUncertainty = ratio * Math.sqrt(   
        (sourceRateUncertainty*sourceRateUncertainty 
           + sourceDarkRateUncertainty*sourceDarkRateUncertainty)
               / ((sourceRate - sourceDarkRate) * (sourceRate - sourceDarkRate)) 
      + (refRateUncertainty*refRateUncertainty 
           + refDarkRateUncertainty*refDarkRateUncertainty)
               / ((refRate - refDarkRate) * (refRate - refDarkRate)));
   
    // Cone of 50 degrees (in radians) times the glass radius squared
    double effectiveBeaconArea = 
         (1-Math.cos(50*3.1416/180))
       * 2*3.1416
       * 16.51
       * 16.51;
   
    double relativeRate = 
      TestStationCalibration.getRelativeRate(mbid, date);
    stationName         = 
      TestStationCalibration.getStationName(mbid, date);

    double refPMTSensitivity = 
      TestStationCalibration.getCalibSensitivity(refMBID, date);
    // The area works out to about 0.357 × 6.283 × 272.58 ≈ 612. Dividing the reference's
    // calibrated sensitivity by the station's relative rate and this area turns the DOM/reference
    // rate ratio into an efficiency.
    double sensitivityFactor = refPMTSensitivity
                                 / relativeRate
                                 / effectiveBeaconArea;
    effic400 = ratio * sensitivityFactor;
    effic400Uncertainty = ratioUncertainty * sensitivityFactor;

    // Find which filters were "best" for which wavelengths.
    double softLimit =  10000.0;
    // Only monochromator readings are kept, one per wavelength, and wavelengths are matched by
    // exact double equality.
    bestMeasurementList = new ArrayList();
    for (int i=0; i < luxRateList.size(); i++) {
      luxRate = (MultimonReader.LuxRate)luxRateList.get(i);
      // Only consider lux data taken with tungstens as the source
      if (luxRate.source != MultimonReader.LuxRate.MONOCHROMATOR)
        continue;

      // Check if this wavelength is already in bestMeasurementList
      int j;
      int duplicateIndex = -1;
      Measurement duplicate = null;
      for (j=0; j < bestMeasurementList.size(); j++) {
        duplicate = (Measurement)bestMeasurementList.get(j);
        if (luxRate.wavelength == duplicate.wavelength) {
          duplicateIndex = j;
          break;
        }
      }

      // See if the measurement is soft-limited (above 10,000 cps) 
      if (duplicateIndex >= 0) {
        // Replace the old entry if the new one is soft-limited and
        // has a higher filter number.   OR...
        if ((luxRate.rate >= softLimit
                && luxRate.filter > duplicate.filter)
            // ...if the old entry was not soft-limited and the new one
            // has a lower filter number.
            || (duplicate.rate < softLimit
                && luxRate.filter < duplicate.filter))
        {
          // Old filter 2 at 15000 with new filter 3 at 12000 is replaced, and so is old filter 3
          // at 5000 with new filter 2. Old filter 2 at 5000 with new filter 3 at 4000 keeps the
          // old entry. Removing here and appending below moves that wavelength to the end of the
          // list.
          bestMeasurementList.remove(duplicateIndex);
        } else {
          continue;
        }
      }

      // efficiency stays 0.0 here until a matching reference reading fills it in.
      Measurement measurement = new Measurement();
      measurement.wavelength     = luxRate.wavelength;
      measurement.filter         = luxRate.filter;
      measurement.rate           = luxRate.rate;
      measurement.rateUncertainty  = luxRate.rateUncertainty;
      bestMeasurementList.add(measurement);
    }
    

    // Get corresponding REF PMT data
    for (int i=0; i < bestMeasurementList.size(); i++) {
      Measurement measurement = (Measurement)bestMeasurementList.get(i);
      int j;
      // The first reference reading with the same source, filter and wavelength is used. With no
      // match, or a zero dark-subtracted rate, the efficiency stays 0.0 and the point counts as
      // missing.
      for (j=0; j < refLuxRateList.size(); j++) {
        refLuxRate = (MultimonReader.LuxRate)refLuxRateList.get(j);
        if (refLuxRate.source == MultimonReader.LuxRate.MONOCHROMATOR 
            && refLuxRate.filter == measurement.filter
            && refLuxRate.wavelength == measurement.wavelength)
        {
          double measurementRatio = 0.0;
          double measurementRatioUncertainty = 0.0;

          double measurementRate               = measurement.rate;
          double measurementDarkRate           = luxRateList.darkRate;
          double refMeasurementRate            = refLuxRate.rate;
          double refMeasurementDarkRate        = refLuxRateList.darkRate;

          if (measurementRate - measurementDarkRate == 0.0 
              || refMeasurementRate - refMeasurementDarkRate == 0.0)
            break;

          // This is the same dark-subtracted ratio and quadrature uncertainty as for the beacon,
          // using each list's shared dark rate.
          measurementRatio = 
                (measurementRate - measurementDarkRate) 
              / (refMeasurementRate - refMeasurementDarkRate);

          double measurementRateUncertainty     = measurement.rateUncertainty;
          double measurementDarkRateUncertainty = luxRateList.darkRateUncertainty;
          double refMeasurementRateUncertainty  = refLuxRate.rateUncertainty;
          double refMeasurementDarkRateUncertainty 
                                                = refLuxRateList.darkRateUncertainty;

          measurementRatioUncertainty = measurementRatio * Math.sqrt(
              (measurementRateUncertainty*measurementRateUncertainty 
                + measurementDarkRateUncertainty*measurementDarkRateUncertainty)
                 / ( 
                     (measurementRate - measurementDarkRate) * 
                     (measurementRate - measurementDarkRate)
                   ) 
            + (refMeasurementRateUncertainty*refMeasurementRateUncertainty
                + refMeasurementDarkRateUncertainty*refMeasurementDarkRateUncertainty)
                 / ( 
                     (refMeasurementRate - refMeasurementDarkRate) * 
                     (refMeasurementRate - refMeasurementDarkRate)
                   )
          );

          double refPmtSensitivity = TestStationCalibration.getRefPMTSensitivity(
                                           refMBID, measurement.wavelength);
          // The reference's sensitivity at this wavelength converts the ratio, and the efficiency
          // keeps the ratio's relative uncertainty.
          measurement.efficiency = measurementRatio * refPmtSensitivity; 
          measurement.efficiencyUncertainty = 
                measurement.efficiency * measurementRatioUncertainty / measurementRatio;
          break;
        }
      }
    }

    // Normalize the 400nm "Tungsten-beacon" PMT efficiency measurement to
    // the 400nm "tungsten-only" PMT efficiency measurement.
    // Could there be a better way to do 
    // this, in case we don't always have a value at 400nm?
    scaleFactor = 0.0;
    scaleFactorUncertainty = 0.0;
    
    // Only the first 400 nm entry is used. Because scaleFactor = effic400 / its efficiency, that
    // entry scales to exactly effic400; for example, effic400 0.25 and efficiency 0.20 give a
    // factor of 1.25.
    for (int i=0; i < bestMeasurementList.size(); i++) {
      Measurement measurement = (Measurement)bestMeasurementList.get(i);
      if (measurement.wavelength == 400.0) {
        // A 400 nm point without data ends plotData before paths, points and notations are
        // rebuilt.
        if (measurement.efficiency == 0.0)
          return;
        scaleFactor = effic400 / measurement.efficiency;
        scaleFactorUncertainty = scaleFactor * Math.sqrt(   
               square(effic400Uncertainty / effic400)
           + square(measurement.efficiencyUncertainty / measurement.efficiency));
        break;
      }
    }
    
    // Single path holding all error bars
    Path path = new Path();
    GeneralPath generalPath = new GeneralPath();
    path.generalPath = generalPath;
    path.color = Color.black;
    path.stroke = new BasicStroke();

    // paths, points and notations are replaced as a whole on each call that gets this far.
    paths = new ArrayList();
    paths.add(path);
    
    points = new ArrayList();

    // Plot the 400nm beacon + tungstens "effective efficiency" - from the TestStation
    generalPath.moveTo(400, (float)(100*(effic400 - effic400Uncertainty)));
    generalPath.lineTo(400, (float)(100*(effic400 + effic400Uncertainty)));
    points.add(new SymbolPlacement(400.0, 100.0*effic400, 5.0,
                                   Color.black, VectorGraphics.SYMBOL_BOX));

    // Now plot the "tungstens only" measurements from the REF PMT guys
    for (int i=0; i < bestMeasurementList.size(); i++) {
      Measurement measurement = (Measurement)bestMeasurementList.get(i);

      // 400 nm is skipped because the beacon point already sits there.
      if (measurement.wavelength == 400.0
          || measurement.efficiency == 0.0)
        continue;
      double efficiency = measurement.efficiency  * scaleFactor;
      // scaleFactor is 0.0 only when no 400 nm entry was found; every scaled efficiency is then 0,
      // and this guard avoids dividing by it.
      double efficiencyUncertainty = scaleFactor == 0.0 ? 0.0 : efficiency * Math.sqrt(   
             square(measurement.efficiencyUncertainty / measurement.efficiency)
         + square(scaleFactorUncertainty / scaleFactor));
      
      generalPath.moveTo((float)measurement.wavelength,
                         (float)(100*( efficiency-efficiencyUncertainty)) );
      generalPath.lineTo((float)measurement.wavelength, 
                         (float)(100*( efficiency+efficiencyUncertainty)) );
      points.add(new SymbolPlacement(measurement.wavelength,
                                     100.0*efficiency,
                                     5.0,
                                     Color.black, VectorGraphics.SYMBOL_BOX));
    }
    
    // Use the existing "notations" fields to draw
    // the TestStation date and temperature.
    notations = new ArrayList();
    // Break the date/time/temp measurement into 2 to display on 2 separate lines
    String dateMsg = dateTimeFormatter.format(date);
    String tempMsg = tempFormatter.format(temperature) + "\u00b0C";
    notations.add(new Notation(dateMsg, NORTHEAST_CORNER, 0.0));
    notations.add(new Notation(tempMsg, NORTHEAST_CORNER, 1.2));
  }


  /**
   * These return values from the last plotData call. Before any call, stationName and date are
   * null and temperature is 0.0.
   */
  protected String getStationName() {
    return stationName;
  }
  
  protected Date getDate() {
    return date;
  }

  protected double getTemperature() {
    return temperature;
  }

  /**
   * Returns, in nm, the wavelength at which the scaled efficiency crosses half of effic400. It
   * finds the two points that bracket the crossing and interpolates linearly between them.
   */
  protected double getLambdaHalf() {
    // Is there a better way to do this?
    // Here we assume that efficiency vs wavelength is linear over 
    // the narrow range of points near the 50% point.
    Measurement lowerPoint = null;
    Measurement upperPoint = null;
    for (int i=0; i < bestMeasurementList.size(); i++) {
      Measurement measurement = (Measurement)bestMeasurementList.get(i);
      // Assume sensitivity will always be negligible below 330 nm,
      // so don't consider wavelenths below that point, nor points without data.
      if (measurement.wavelength < 330.0 || measurement.efficiency == 0.0)
        continue;
      // Points below half compete for the longest wavelength and points at or above it for the
      // shortest, giving the nearest point on each side of the crossing.
      if (measurement.efficiency * scaleFactor < 0.5 * effic400) {
        if (lowerPoint == null) {
          lowerPoint = measurement;
        } else {
          if (measurement.wavelength > lowerPoint.wavelength)
            lowerPoint = measurement;
        }
      } else {
        if (measurement.efficiency * scaleFactor >= 0.5 * effic400) {
          if (upperPoint == null) {
            upperPoint = measurement;
          } else {
            if (measurement.wavelength < upperPoint.wavelength)
              upperPoint = measurement;
          }
        }
      }
    }

    // NaN when every usable point is on one side of the half level, or when no point is usable.
    if (lowerPoint == null || upperPoint == null) {
      return Double.NaN;
    }

    // extrapolate/interpolate the lower and upper to the correct value
    double intrapolant = ((0.5*effic400) 
                            - (lowerPoint.efficiency*scaleFactor)) 
                              / (upperPoint.efficiency-lowerPoint.efficiency) 
                                  / scaleFactor;
    // intrapolant is the fraction of the way from the lower scaled efficiency to the upper one at
    // which the half level falls. For example, effic400 0.20 with 340 nm at 0.06 and 350 nm at
    // 0.14 scaled gives (0.10 − 0.06) / 0.08 = 0.5, so 345 nm.
    return (1-intrapolant)*lowerPoint.wavelength 
                          + intrapolant*upperPoint.wavelength;
  }

  /**
   * Before any plotData call the list is empty and this returns NaN.
   */
  protected double getEfficiency(double wavelength) {
    for (int i=0; i < bestMeasurementList.size(); i++) {
      Measurement measurement = (Measurement)bestMeasurementList.get(i);
      double difference = measurement.wavelength - wavelength;
      // Matches any measurement within 1 nm, returning the scaled value in percent, or NaN for a
      // point without data; the first match in list order wins.
      if (difference > -1.0 && difference < 1.0)
        return measurement.efficiency == 0.0 ? Double.NaN : measurement.efficiency * 100.0 * scaleFactor;
    }
    return Double.NaN;
  }

  private double square(double value) {
    return value * value;
  }

}
