/*
 * Prints a summary panel for one DOM: a title built from the chosen name parts, an "Optical
 * Sensitivity" heading, and an eight-column table with one row per plot passed to addPlot. Each
 * row comes from that plot's getters: temperature, date, station, efficiencies at 340, 360, 380
 * and 400 nm, and the half-efficiency wavelength. Each plot's plotData must therefore have run
 * before refreshText for its row to hold values.
 */
package icecube.fat;

import java.awt.Font;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OpticalSensitivityText extends TextPanel {
  private Long mbid;
  private DOMNames domNames;
  private boolean showDOMID = false;
  private boolean showMBID = false;
  private boolean showNickname = false;
  /**
   * Rows appear in the order the plots were added; this panel never runs plotData on them itself.
   */
  private ArrayList opticalSensitivityPlots = new ArrayList();
  private String fontName;

  public OpticalSensitivityText(Long mbid, DOMNames domNames)
  {
    fontName = FontFinder.findLucidaSansRegular();
    this.mbid = mbid;
    this.domNames = domNames;
  }
  
  public void setDOMNamingPreferences(boolean showDOMID, boolean showMBID, boolean showNickname) {
    this.showDOMID = showDOMID;
    this.showMBID = showMBID;
    this.showNickname = showNickname; 
  }

  public void addPlot(OpticalSensitivityPlot plot)
  {
    opticalSensitivityPlots.add(plot);
  }
  
  private DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
  private DecimalFormat oneTenthFormatter = new DecimalFormat("0.0");
  
  /**
   * Prints the title at one and a half times the current font size (12 becomes 18), then restores
   * the base size for the heading and the table.
   */
  protected void refreshText()
  {
    int size = getFont().getSize();
    setFont(new Font(FontFinder.findLucidaSansRegular(), Font.PLAIN, size));
    setFontSize(3*size/2);
    // The title follows the plot's naming rule: enabled parts joined by " / ", falling back to the
    // MBID string alone.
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
    
    print(title, 1);
    processLine();

    setFontSize(size);
    addVerticalSpace(size/2);
    print("Optical Sensitivity", 1);
    processLine();
    addVerticalSpace(size/2);
    setExtraLeading(0.1f * size);

    // Print the summary table
    // Size the columns from sample text, then discard that line
    setColumnWidthsByFraction(new float[] { 0.10f, 0.10f, 0.10f, 0.10f, 0.10f, 0.10f, 0.10f, 0.10f});
    printToNextColumn("Temp (\u00b0C)", 0);
    printToNextColumn("2222.22.22-22:22", 0);
    printToNextColumn("PSL3-3T2.03", 0);
    printToNextColumn("340nm", 0);
    printToNextColumn("360nm", 0);
    printToNextColumn("380nm", 0);
    printToNextColumn("400nm", 0);
    printToNextColumn("\u03bb (\u00bd), nm", 0);
    // Widths are measured from the sample texts above; the sample date has the same shape as
    // dateTimeFormatter output, so real dates fit their column.
    setColumnWidthsFromText(size/4, 1); 
    deleteLine();
    
    // The first header line puts one label across the four wavelength columns (3 to 6); the grid
    // then widens to all eight columns (0 to 7) for the column headings and rows.
    setGridRange(3,6);
    printToRange("Apparent efficiency, %", 3, 6, 0);
    processLine();
    setGridRange(0,7);
    printToNextColumn("Temp (\u00b0C)", 0);
    printToNextColumn("Date/Time", 0);
    printToNextColumn("Test Station", 0);
    printToNextColumn("340nm", 0);
    printToNextColumn("360nm", 0);
    printToNextColumn("380nm", 0);
    printToNextColumn("400nm", 0);
    printToNextColumn("\u03bb (\u00bd), nm", 0);
    processLine();
    // One row per added plot, in the order added; values missing from a plot are formatted from
    // NaN by DecimalFormat, and a missing date (a reference board's plot has none) is left blank.
    for (int i=0; i < opticalSensitivityPlots.size(); i++) {
      OpticalSensitivityPlot plot =
             (OpticalSensitivityPlot) opticalSensitivityPlots.get(i);
      printToNextColumn(oneTenthFormatter.format(plot.getTemperature()),
                        0);
      printToNextColumn(plot.getDate() == null ? "" : dateTimeFormatter.format(plot.getDate()),
                        0);
      printToNextColumn(plot.getStationName(),
                        0);
      printToNextColumn(oneTenthFormatter.format(plot.getEfficiency(340)),
                        0);
      printToNextColumn(oneTenthFormatter.format(plot.getEfficiency(360)),
                        0);
      printToNextColumn(oneTenthFormatter.format(plot.getEfficiency(380)),
                        0);
      printToNextColumn(oneTenthFormatter.format(plot.getEfficiency(400)),
                        0);
      printToNextColumn(oneTenthFormatter.format(plot.getLambdaHalf()),
                        0);
      processLine();
    }
    stopGrid();
  }
}
