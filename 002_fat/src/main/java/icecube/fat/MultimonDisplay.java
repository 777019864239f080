/*
 * Builds the main Swing window for browsing monitoring data: a left column of controls and a
 * scrolling right-hand area that holds pages of plots. The intended flow is to choose a directory,
 * press List to scan it for files in a date interval, then select table rows and press Display,
 * and the default button moves along that chain. List fills the DOM table and builds five plot
 * objects per MBID, kept in maps keyed by MBID, and Display validates every input field, lays the
 * chosen plots onto pages and asks each one to draw. The limit objects, start date, insets and
 * names table are handed to each plot when it is built, and Display rewrites the limits and the
 * date in place rather than replacing them. Export writes the pages to image or document files,
 * and Lux opens a separate sensitivity window.
 */
package icecube.fat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.gif.GIFExportFileType;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.png.PNGExportFileType;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsbase.util.export.ExportFileType;

class MultimonDisplay extends JPanel{
  /**
   * Directory scanned by List; it starts as the working directory and is replaced only by an
   * approved choice in the directory dialog.
   */
  protected File moniDir;
  /**
   * Read from the checkbox only when List runs, so toggling the box has no effect on the scan
   * until List is pressed again.
   */
  protected boolean scanSubdirectories;
  /**
   * Bounds of the List interval in seconds since the epoch, taken from the two date fields divided
   * by 1000.
   */
  protected double minDesiredTime, maxDesiredTime;
  protected DOMNames domNames;
  protected DOMsTableData doms;
  protected MoniFileSearch moniFiles;
  protected JFrame frame;
  /**
   * Axis ranges for each plot kind. The same objects are passed to every plot at List time, and
   * Display overwrites their min and max fields instead of creating new objects.
   */
  private PlotLimits hourLimits = new PlotLimits(), 
    rateLimits = new PlotLimits(), histRateLimits = new PlotLimits(), 
    tempLimits = new PlotLimits(), presLimits = new PlotLimits(), 
    voltLimits = new PlotLimits();
  /**
   * startDate is the plot time origin and is mutated in place by Display; domsStartDate is local
   * midnight of the earliest available data, set by List.
   */
  private Date startDate, domsStartDate;
  /**
   * Hour offsets from domsStartDate that cover the scanned data, rounded outward to quarter hours;
   * they become the default time limits.
   */
  double minHourDOMs, maxHourDOMs;
  /**
   * Each map holds one plot per MBID (a Long key) for one plot kind, and all five are rebuilt
   * together on each List.
   */
  private HashMap ratePlots, histRatePlots, tempPlots, presPlots, voltPlots;
  /**
   * Page grid size and font size, as last accepted by Display's field validation.
   */
  private int displayNRows, displayNCols, fontSize;
  /**
   * Pixel margins around each plot's drawing area, handed to every plot at construction.
   */
  private Insets plotInsets;

  private JTextField moniDirField;
  private JButton moniDirButton, listButton;
  protected JTable domsTable;
  private JScrollPane domsTablePane;
  private JCheckBox scanSubdirectoriesCheckBox;
  private JFormattedTextField
    minDesiredDateField, maxDesiredDateField, startDateField, 
    minHourField, maxHourField, minRateField, maxRateField,
    minHistRateField, maxHistRateField,	minTempField, maxTempField, 
    minPresField, maxPresField, minVoltField, maxVoltField,
    displayNRowsField, displayNColsField, fontSizeField;
  private JCheckBox ratesCheckBox, tempsCheckBox, histRatesCheckBox, 
    pressCheckBox, voltsCheckBox, domIDCheckBox, mbidCheckBox, nicknameCheckBox;
  /**
   * Starting states of the three naming checkboxes; at least one name form starts selected.
   */
  private boolean
    defaultDOMIDCheckBox = true, 
    defaultMBIDCheckBox = false, 
    defaultNicknameCheckBox = true;
  private JButton displayButton, exportButton, luxButton;
  private JPanel allPagesPanel;
  private JScrollPane plotScrollPane;
  OpticalSensitivityDisplay opticalSensitivityDisplay;
  /**
   * Gives inner classes a plain reference to this panel, the same object as MultimonDisplay.this.
   */
  private MultimonDisplay thisMultimonDisplay = this;
  
  /**
   * Builds every control with its default value, lays them out, then points the data directory at
   * the working directory and loads the DOM names table. No scan happens here; the table stays
   * empty until List.
   */
  public MultimonDisplay(JFrame frame){
    super(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    this.frame = frame;
    
    // Create left side GUI elements
    JPanel leftSide = new JPanel();
    // A preferred width of 350 with zero height, vertical fill and zero x-weight keeps the control
    // column at a fixed width while the plot area takes all extra space.
    leftSide.setPreferredSize(new Dimension(350,0));
    leftSide.setLayout(new BoxLayout(leftSide, BoxLayout.Y_AXIS));
    leftSide.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    c.fill = GridBagConstraints.VERTICAL;
    c.weightx = 0;
    c.weighty = 1;
    add(leftSide, c);
    
    // Margins in pixels: a wide left and bottom margin leave room for axis labels and numbers.
    plotInsets = new Insets(0,0,0,0);
    plotInsets.left = 65;
    plotInsets.bottom = 40;
    plotInsets.top = 10;
    plotInsets.right = 25;

    // container for the plot pages
    allPagesPanel = new JPanel();
    // Both scrollbars are always shown, so the viewport size does not change when pages are added;
    // PageList sizes each page from that viewport.
    plotScrollPane = new JScrollPane(allPagesPanel, 
				     ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
				     ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    add(plotScrollPane, c);

    // top left: select monitoring directory
    moniDirField = new JTextField();
    moniDirField.setEditable(false);
    moniDirField.setBackground(Color.WHITE);
    moniDirField.setFont(moniDirField.getFont().deriveFont(10f));
    moniDirButton = new JButton("Change");
    moniDirButton.setFocusable(false);
    moniDirButton.addActionListener(new MoniDirButtonHandler());
    scanSubdirectoriesCheckBox = new JCheckBox("Include subdirectories", true);
    scanSubdirectoriesCheckBox.setFocusable(false);
    scanSubdirectoriesCheckBox.addActionListener(new SubdirButtonHandler());
    scanSubdirectories = true;

    // Make all GUI buttons same size
    Dimension buttonSize = (new JButton("XXXXXXX")).getPreferredSize();
    
    JPanel monidirPanel = new JPanel();
    monidirPanel.setLayout(new BoxLayout(monidirPanel, BoxLayout.Y_AXIS));
    monidirPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), "Monitoring Data Directory"));
    JPanel monidirTextPanel = new JPanel();
    monidirTextPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
    monidirTextPanel.setLayout(new BoxLayout(monidirTextPanel, BoxLayout.X_AXIS));
    monidirTextPanel.add(moniDirField);
    JPanel monidirButtonPanel = new JPanel();
    monidirButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
    monidirButtonPanel.setLayout(new BoxLayout(monidirButtonPanel, BoxLayout.X_AXIS));
    monidirButtonPanel.add(scanSubdirectoriesCheckBox);
    monidirButtonPanel.add(Box.createHorizontalGlue());
    moniDirButton.setPreferredSize(buttonSize);
    monidirButtonPanel.add(moniDirButton);
    monidirPanel.add(monidirTextPanel);
    monidirPanel.add(monidirButtonPanel);
    leftSide.add(monidirPanel);

    // select dates for the list command
    minDesiredDateField = new JFormattedTextField(
                    DateFormat.getDateInstance(DateFormat.SHORT));
    maxDesiredDateField = new JFormattedTextField(
                    DateFormat.getDateInstance(DateFormat.SHORT));
    // Upper bound of the List interval: local midnight today plus seven days, so files written
    // during the coming week still fall inside it.
    Calendar tmpCalendar = setTo0000Hrs(Calendar.getInstance());
    tmpCalendar.set(Calendar.DAY_OF_YEAR, 
		    tmpCalendar.get(Calendar.DAY_OF_YEAR) + 7);
    Date tmp1 = new Date(tmpCalendar.getTimeInMillis());
    maxDesiredDateField.setValue(tmp1);
    maxDesiredTime = tmpCalendar.getTimeInMillis() / 1000.;
    // clear() drops the time fields before set(), so the lower bound is exactly midnight of a
    // fixed early calendar date.
    tmpCalendar.clear();
    tmpCalendar.set(2004, Calendar.AUGUST, 1);
    tmp1 = new Date(tmpCalendar.getTimeInMillis());
    minDesiredDateField.setValue(tmp1);
    minDesiredTime = tmpCalendar.getTimeInMillis() / 1000.;
    listButton = new JButton("List");
    listButton.setFocusable(false);
    listButton.addActionListener(new ListButtonHandler());
    // Height of an ordinary text field, reused so the date fields line up with the List button
    // row.
    int listButtonHeight = (int)(((new JTextField()).getPreferredSize().getHeight()));

    JPanel listDOMsPanel = new JPanel();
    listDOMsPanel.setLayout(new BoxLayout(listDOMsPanel, BoxLayout.Y_AXIS));
    listDOMsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), "List DOMs in Interval"));
    JPanel listDOMsTextPanel = new JPanel();
    listDOMsTextPanel.setLayout(new BoxLayout(listDOMsTextPanel, BoxLayout.X_AXIS));
    listDOMsTextPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
    minDesiredDateField.setPreferredSize(new Dimension(80, listButtonHeight));
    minDesiredDateField.setMaximumSize(new Dimension(80, listButtonHeight));
    listDOMsTextPanel.add(minDesiredDateField);
    listDOMsTextPanel.add(new JLabel(" to "));
    maxDesiredDateField.setPreferredSize(new Dimension(80, listButtonHeight));
    maxDesiredDateField.setMaximumSize(new Dimension(80, listButtonHeight));
    listDOMsTextPanel.add(maxDesiredDateField);
    listDOMsTextPanel.add(Box.createHorizontalGlue());
    listButton.setPreferredSize(buttonSize);
    listDOMsTextPanel.add(listButton);
    listDOMsPanel.add(listDOMsTextPanel);
    leftSide.add(listDOMsPanel);

    // middle left: table of available DOMs
    domsTable = new JTable();
    // A click on a column header re-sorts the table while keeping the selected DOMs selected.
    domsTable.getTableHeader().addMouseListener(new TableHeaderHandler(this));
    domsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    
    JPanel selectDOMsPanel = new JPanel();
    selectDOMsPanel.setLayout(new BoxLayout(selectDOMsPanel, BoxLayout.X_AXIS));
    selectDOMsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), "Select DOMs from List"));
    JPanel selectDOMsTablePanel = new JPanel();
    selectDOMsTablePanel.setLayout(new BoxLayout(selectDOMsTablePanel, BoxLayout.Y_AXIS));
    selectDOMsTablePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
    domsTable.setFocusable(false);
    domsTablePane = new JScrollPane(domsTable);
    domsTablePane.setFocusable(false);
    selectDOMsTablePanel.add(domsTablePane);
    selectDOMsPanel.add(selectDOMsTablePanel);
    selectDOMsPanel.add(Box.createHorizontalGlue());
    leftSide.add(selectDOMsPanel);

    // bottom left: configure display
    // Create line-input fields and default values
    // Time limits
    DecimalFormat editFormat = new DecimalFormat("############.######");
    DecimalFormat displayFormat = new DecimalFormat("###,###,###.######");
    // Factory order is default, display, edit; the first two use the grouping format and only an
    // edited field uses the plain one.
    DefaultFormatterFactory limitFactory = new DefaultFormatterFactory
      (new NumberFormatter(displayFormat), new NumberFormatter(displayFormat),
       new NumberFormatter(editFormat));
    minHourField = new JFormattedTextField(limitFactory);
    hourLimits.min = 0.;
    minHourField.setValue(new Double(hourLimits.min));
    maxHourField = new JFormattedTextField(limitFactory);
    hourLimits.max = 500.;
    maxHourField.setValue(new Double(hourLimits.max));

    // Start date for plots
    startDateField = 
      new JFormattedTextField(DateFormat.getDateInstance(DateFormat.SHORT));
    // The plot start date defaults to local midnight today, until List replaces it with the
    // midnight before the earliest data.
    Calendar tmpCal = setTo0000Hrs(Calendar.getInstance());
    startDate = new Date(tmpCal.getTimeInMillis());
    startDateField.setValue(startDate);

    // Rates
    ratesCheckBox = new JCheckBox("Rate vs. time", true);
    ratesCheckBox.setFocusable(false);
    minRateField = new JFormattedTextField(limitFactory);
    rateLimits.min = 0.;
    minRateField.setValue(new Double(rateLimits.min));
    maxRateField = new JFormattedTextField(limitFactory);
    rateLimits.max = 10.;
    maxRateField.setValue(new Double(rateLimits.max));

    // HistRates
    histRatesCheckBox = new JCheckBox("Rate histogram", false);
    histRatesCheckBox.setFocusable(false);
    minHistRateField = new JFormattedTextField(limitFactory);
    histRateLimits.min = 0.;
    minHistRateField.setValue(new Double(histRateLimits.min));
    maxHistRateField = new JFormattedTextField(limitFactory);
    histRateLimits.max = 10.;
    maxHistRateField.setValue(new Double(histRateLimits.max));

    // Temps
    tempsCheckBox = new JCheckBox("Temperatures", true);
    tempsCheckBox.setFocusable(false);
    minTempField = new JFormattedTextField(limitFactory);
    tempLimits.min = -60.;
    minTempField.setValue(new Double(tempLimits.min));
    maxTempField = new JFormattedTextField(limitFactory);
    tempLimits.max = 40.;
    maxTempField.setValue(new Double(tempLimits.max));

    // Press
    pressCheckBox = new JCheckBox("Pressures", false);
    pressCheckBox.setFocusable(false);
    minPresField = new JFormattedTextField(limitFactory);
    presLimits.min = 0.;
    minPresField.setValue(new Double(presLimits.min));
    maxPresField = new JFormattedTextField(limitFactory);
    presLimits.max = 100.;
    maxPresField.setValue(new Double(presLimits.max));

    // Volts
    voltsCheckBox = new JCheckBox("Voltages", false);
    voltsCheckBox.setFocusable(false);
    minVoltField = new JFormattedTextField(limitFactory);
    voltLimits.min = 0.;
    minVoltField.setValue(new Double(voltLimits.min));
    maxVoltField = new JFormattedTextField(limitFactory);
    voltLimits.max = 2.;
    maxVoltField.setValue(new Double(voltLimits.max));

    // Rows and columns
    displayNRowsField = 
      new JFormattedTextField(limitFactory);
    displayNRows = 2;
    displayNRowsField.setValue(new Integer(displayNRows));
    displayNColsField = 
      new JFormattedTextField(limitFactory);
    displayNCols = 1;
    displayNColsField.setValue(new Integer(displayNCols));

    // Font size
    fontSizeField = 
      new JFormattedTextField(limitFactory);
    fontSize = 12;
    fontSizeField.setValue(new Integer(fontSize));

    // DOM naming convention
    domIDCheckBox = new JCheckBox("DOM ID", defaultDOMIDCheckBox);
    nicknameCheckBox = new JCheckBox("Nickname", defaultNicknameCheckBox);
    mbidCheckBox = new JCheckBox("MBID", defaultMBIDCheckBox);
    domIDCheckBox.setFocusable(false);
    nicknameCheckBox.setFocusable(false);
    mbidCheckBox.setFocusable(false);

    // Execute
    displayButton = new JButton("Display");
    displayButton.addActionListener(new DisplayButtonHandler());
    displayButton.setFocusable(false);
    exportButton = new JButton("Export");
    exportButton.addActionListener(new ExportButtonHandler());
    exportButton.setFocusable(false);
    luxButton = new JButton("Lux");
    luxButton.addActionListener(new LuxButtonHandler());
    luxButton.setFocusable(false);

    // Configure display panel
    JPanel displayPanel = new JPanel();
    displayPanel.setLayout(new GridBagLayout());
    displayPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), "Configure Display"));
    // A single constraints object is reused for every cell, so each add must set every field that
    // differs from the previous cell.
    GridBagConstraints g = new GridBagConstraints();
    g.fill = GridBagConstraints.HORIZONTAL;
    g.anchor = GridBagConstraints.WEST;
    leftSide.add(displayPanel);

    // Row 0 holds only invisible struts of widths 30, 10, 80, 75, 15, 75 and 20 that fix the seven
    // column widths for the rows below.
    g.weightx=1; g.weighty=0;
    g.gridx=0; displayPanel.add(Box.createRigidArea(new Dimension(30,0)), g);
    g.gridx=1; displayPanel.add(Box.createRigidArea(new Dimension(10,0)), g);
    g.gridx=2; displayPanel.add(Box.createRigidArea(new Dimension(80,0)), g);
    g.gridx=3; displayPanel.add(Box.createRigidArea(new Dimension(75,0)), g);
    g.gridx=4; displayPanel.add(Box.createRigidArea(new Dimension(15,0)), g);
    g.gridx=5; displayPanel.add(Box.createRigidArea(new Dimension(75,0)), g);
    g.gridx=6; displayPanel.add(Box.createRigidArea(new Dimension(20,0)), g);
    g.weightx=0; g.weighty=1;
    g.insets = new Insets(3,3,3,3);
    // Rows 1 to 6 share one pattern: a label or plot checkbox spanning the first columns, then
    // minimum field, "to", maximum field and unit.
    g.gridy=1; g.gridx=0; g.gridwidth=2; displayPanel.add(new JLabel(" Times"), g);
    g.gridx=2; g.gridwidth=1; 
    startDateField.setPreferredSize(new Dimension(80, listButtonHeight));
    displayPanel.add(startDateField, g);
    g.gridx=3; displayPanel.add(minHourField, g);
    g.gridx=4; displayPanel.add(new JLabel("to"), g);
    g.gridx=5; displayPanel.add(maxHourField, g);
    g.gridx=6; displayPanel.add(new JLabel("hrs"), g);
    g.gridy=2; g.gridx=0; g.gridwidth=3; displayPanel.add(ratesCheckBox, g);
    g.gridx=3; g.gridwidth=1; displayPanel.add(minRateField, g);
    g.gridx=4; displayPanel.add(new JLabel("to"), g);
    g.gridx=5; displayPanel.add(maxRateField, g);
    g.gridx=6; displayPanel.add(new JLabel("kHz"), g);
    g.gridy=3; g.gridx=0; g.gridwidth=3; displayPanel.add(histRatesCheckBox, g);
    g.gridx=3; g.gridwidth=1; displayPanel.add(minHistRateField, g);
    g.gridx=4; displayPanel.add(new JLabel("to"), g);
    g.gridx=5; displayPanel.add(maxHistRateField, g);
    g.gridx=6; displayPanel.add(new JLabel("kHz"), g);
    g.gridy=4; g.gridx=0; g.gridwidth=3; displayPanel.add(tempsCheckBox, g);
    g.gridx=3; g.gridwidth=1; displayPanel.add(minTempField, g);
    g.gridx=4; displayPanel.add(new JLabel("to"), g);
    g.gridx=5; displayPanel.add(maxTempField, g);
    g.gridx=6; displayPanel.add(new JLabel("C"), g);
    g.gridy=5; g.gridx=0; g.gridwidth=3; displayPanel.add(pressCheckBox, g);
    g.gridx=3; g.gridwidth=1; displayPanel.add(minPresField, g);
    g.gridx=4; displayPanel.add(new JLabel("to"), g);
    g.gridx=5; displayPanel.add(maxPresField, g);
    g.gridx=6; displayPanel.add(new JLabel("kPa"), g);
    g.gridy=6; g.gridx=0; g.gridwidth=3; displayPanel.add(voltsCheckBox, g);
    g.gridx=3; g.gridwidth=1; displayPanel.add(minVoltField, g);
    g.gridx=4; displayPanel.add(new JLabel("to"), g);
    g.gridx=5; displayPanel.add(maxVoltField, g);
    g.gridx=6; displayPanel.add(new JLabel("kV"), g);
    // Rows 7 to 9 put the font, row and column fields in column 0, the naming checkboxes in
    // columns 3 and 4, and the action buttons right-aligned in columns 5 and 6.
    g.gridy=7; g.gridx=0; g.insets = new Insets(4,6,4,3); displayPanel.add(fontSizeField, g);
    g.gridx=1; g.gridwidth=2; g.insets = new Insets(0,3,0,3);  displayPanel.add(new JLabel("pt font"), g);
    g.gridwidth=1; 
    g.gridy=8; g.gridx=0; g.insets = new Insets(0,6,0,3); displayPanel.add(displayNRowsField, g);
    g.gridx=1; g.gridwidth=2; g.insets = new Insets(0,3,0,3);  displayPanel.add(new JLabel("rows"), g);
    g.gridwidth=1; 
    g.gridy=9; g.gridx=0; g.insets = new Insets(0,6,3,3); displayPanel.add(displayNColsField, g);
    g.gridx=1; g.gridwidth=2; g.insets = new Insets(0,3,3,3);  displayPanel.add(new JLabel("columns"), g);
    g.gridx=5; 
    g.gridwidth=2;
    // Buttons are anchored east with no fill so they keep their fixed size instead of stretching
    // across their two columns.
    g.anchor = GridBagConstraints.EAST; 
    g.fill = GridBagConstraints.NONE;
    g.insets = new Insets(0,3,0,6); 
    g.gridy=7;
    displayButton.setMinimumSize(buttonSize); 
    displayButton.setMaximumSize(buttonSize); 
    displayPanel.add(displayButton, g);
    g.gridy=8;
    exportButton.setMinimumSize(buttonSize); 
    exportButton.setMaximumSize(buttonSize); 
    displayPanel.add(exportButton, g);
    g.gridy=9; g.insets = new Insets(0,3,3,6); 
    luxButton.setMinimumSize(buttonSize); 
    luxButton.setMaximumSize(buttonSize); 
    displayPanel.add(luxButton, g);
    // Anchor and fill are restored before the checkboxes are placed, because they would otherwise
    // inherit the button settings.
    g.anchor = GridBagConstraints.WEST; 
    g.fill = GridBagConstraints.HORIZONTAL;
    g.gridx=3; g.gridwidth=2; g.insets = new Insets(0,0,0,0); g.gridy=7; displayPanel.add(domIDCheckBox, g);
    g.gridy=8; displayPanel.add(mbidCheckBox, g);
    g.gridy=9; displayPanel.add(nicknameCheckBox, g);

    moniDir = new File(System.getProperty("user.dir"));
    moniDirField.setText(moniDir.toString());
    // Enter first triggers Change; later handlers move the default button on to List and then
    // Display.
    this.frame.getRootPane().setDefaultButton(moniDirButton);   
    domNames = readDomNames();
  }

  /**
   * Merges DOM names from three sources in a fixed order: a resource next to this class, a
   * resource at the classpath root, and a nicknames.txt file in the working directory. Returns
   * null when none of them exists. Any exception shows a message and returns whatever was gathered
   * before it, which may be null or a partial table.
   */
  private DOMNames readDomNames(){
    DOMNames names = null;
    //  Look for nicknames.txt as class resource, jar root resource and file in working directory
    try{
      InputStream jarStream = MultimonDisplay.class.getResourceAsStream("nicknames.txt");
      // The first source found becomes the base table, and any later sources are merged into it
      // with addAll.
      if(jarStream != null) names = new DOMNames(jarStream);
      InputStream jar2Stream = MultimonDisplay.class.getResourceAsStream("/nicknames.txt");
      if(jar2Stream != null){
	DOMNames domNames2 = new DOMNames(jar2Stream);
	if(names == null) names = domNames2;
	else names.addAll(domNames2);
      }
      File fileSystemStream = new File("nicknames.txt");
      if(fileSystemStream.exists()){
	DOMNames domNames2 = new DOMNames(fileSystemStream);
	if(names == null) names = domNames2;
	else names.addAll(domNames2);
      }
    }
    catch(Exception x){
      JOptionPane.showMessageDialog(frame, "Error while reading nicknames.txt file:\n" + x.getMessage() + "\nWill proceed without it.");
    }
    return names;
  }
  
  /**
   * Clears the time of day in the calendar's own time zone, mutating the argument and returning
   * the same object so calls can be chained.
   */
  private Calendar setTo0000Hrs(Calendar tmpCal){
    tmpCal.set(Calendar.HOUR_OF_DAY, 0);
    tmpCal.set(Calendar.MINUTE, 0);
    tmpCal.set(Calendar.SECOND, 0);
    tmpCal.set(Calendar.MILLISECOND, 0);
    return tmpCal;
  }
  
  /**
   * Resets the plot time window to cover the data found by the last List. domsStartDate must
   * already be set, so this is only valid after List has run.
   */
  private void setDefaultTimeLimits(){
    // Set default time region
    startDate.setTime(domsStartDate.getTime());
    startDateField.setValue(startDate);
    hourLimits.min = minHourDOMs; minHourField.setValue(new Double(hourLimits.min));
    hourLimits.max = maxHourDOMs; maxHourField.setValue(new Double(hourLimits.max));
  }

  /**
   * Thrown inside a field's try block when a parsed value is out of range, so range errors reach
   * the same catch and message as parse errors.
   */
  private class ParameterError extends Exception {}

  /**
   * Distributes plots across page panels in fill order: left to right and top to bottom within a
   * page, then on to the next page.
   */
  private class PageList{
    JPanel[] pages;
    int pageNum = 0,
      position = 0;
    
    /**
     * Discards all previous pages and stacks nPages new ones in a single column. Each page's
     * preferred size is the current viewport size, so one page fills the visible area and the
     * others are reached by scrolling.
     */
    public PageList(int nPages){
      allPagesPanel.removeAll();
      allPagesPanel.setLayout(new GridLayout(nPages, 1));
      pages = new JPanel[nPages];
      for(int i=0; i<nPages; i++){
	pages[i] = new BackgroundPanel(thisMultimonDisplay);
	pages[i].setPreferredSize(plotScrollPane.getViewport().getExtentSize());
	pages[i].setLayout(new GridLayout(displayNRows, displayNCols));
	allPagesPanel.add(pages[i]);
      }
    }

    /**
     * Adds to the current page and moves to the next page once it holds rows times columns plots.
     * With a 2 by 1 grid, the third plot goes to page 1 with position 0.
     */
    public void addPlot(JPanel plot){
      pages[pageNum].add(plot);
      position++;
      // The caller sizes the page array so that the last plot fits; after the final page is
      // filled, pageNum points one past the end but is not used again.
      if(position >= displayNRows * displayNCols){
	pageNum++;
	position = 0;
      }
    }

    /**
     * Pads only a partly filled last page with blank white panels, so GridLayout keeps each plot
     * at the same size as on full pages. An exactly full or empty last page gets no padding.
     */
    public void fillAnyBlankSpaces(){
      if(position > 0) for(; position<displayNRows * displayNCols; position++){
	pages[pageNum].add(new BackgroundPanel(thisMultimonDisplay));
      }
    }
  }

  private class DisplayButtonHandler implements ActionListener {
    /**
     * Order matters: fields are validated first, then pages are rebuilt from the selection, then
     * fonts and naming are pushed to the plots, and only then is each plot drawn. Any failed step
     * returns without touching the existing pages.
     */
    public void actionPerformed(ActionEvent e){
      if(!processTextFields()) return;
      
      // Do we have a DOM selected?
      int[] selectedRows = domsTable.getSelectedRows();
      if (selectedRows.length == 0) {
	JOptionPane.showMessageDialog(frame, "No DOM selected for plot.");
	return;
      }
      if(!checkSelectionAndLayout(selectedRows)) return;
      checkFontSize();
      checkDOMNamingPreferences();

      frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      // Paint all plots

      Component[] plotPages = allPagesPanel.getComponents();
      for(int i=0; i<plotPages.length; i++){
	if(plotPages[i] instanceof JPanel){
	  Component[] plots = ((JPanel)plotPages[i]).getComponents();
	  for(int j=0; j<plots.length; j++){
	    if(plots[j] instanceof MultimonDisplayPlot){
	      ((MultimonDisplayPlot)plots[j]).plotData();
	    }
	  }
	}
      }
      
      frame.setCursor(Cursor.getDefaultCursor());
      
      allPagesPanel.repaint();
    }

    /**
     * Commits and checks each field in turn. The first bad one gets focus and a message, and false
     * is returned. Fields checked before it keep their new values. Each maximum must be strictly
     * above its minimum, the font and row counts must be at least 1, and columns must be from 1 to
     * 4.
     */
    private boolean processTextFields(){
      // Commit and validate all input fields
      try{ minDesiredDateField.commitEdit(); Date tmp1 = (Date)minDesiredDateField.getValue(); minDesiredTime = tmp1.getTime() / 1000.; }
      catch(Exception x){ minDesiredDateField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid start date."); return false; }
      try{ maxDesiredDateField.commitEdit(); Date tmp1 = (Date)maxDesiredDateField.getValue(); maxDesiredTime = tmp1.getTime() / 1000.; }
      catch(Exception x){ maxDesiredDateField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid end date."); return false; }
      
      // Start date for plots
      try{ startDateField.commitEdit(); Date tmp1 = (Date)startDateField.getValue(); startDate.setTime(tmp1.getTime()); }
      catch(Exception x){ startDateField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid start date."); return false; }
      // Time limits
      try{ minHourField.commitEdit(); hourLimits.min = ((Number)minHourField.getValue()).doubleValue(); }
      catch(Exception x){ minHourField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid time limits."); return false; }
      // The max check compares with the minimum just read from the previous field, so min and max
      // are validated as a pair.
      try{ maxHourField.commitEdit(); hourLimits.max = ((Number)maxHourField.getValue()).doubleValue(); if(hourLimits.max <= hourLimits.min) throw new ParameterError(); }
      catch(Exception x){ maxHourField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid time limits."); return false; }
      // Rates
      try{ minRateField.commitEdit(); rateLimits.min = ((Number)minRateField.getValue()).doubleValue(); }
      catch(Exception x){ minRateField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid rate limits."); return false; }
      try{ maxRateField.commitEdit(); rateLimits.max = ((Number)maxRateField.getValue()).doubleValue(); if(rateLimits.max <= rateLimits.min) throw new ParameterError(); }
      catch(Exception x){ maxRateField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid rate limits."); return false; }
      // HistRates
      try{ minHistRateField.commitEdit(); histRateLimits.min = ((Number)minHistRateField.getValue()).doubleValue(); }
      catch(Exception x){ minHistRateField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid rate limits."); return false; }
      try{ maxHistRateField.commitEdit(); histRateLimits.max = ((Number)maxHistRateField.getValue()).doubleValue(); if(histRateLimits.max <= histRateLimits.min) throw new ParameterError(); }
      catch(Exception x){ maxHistRateField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid rate limits."); return false; }
      // Temps
      try{ minTempField.commitEdit(); tempLimits.min = ((Number)minTempField.getValue()).doubleValue(); }
      catch(Exception x){ minTempField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid temperature limits."); return false; }
      try{ maxTempField.commitEdit(); tempLimits.max = ((Number)maxTempField.getValue()).doubleValue(); if(tempLimits.max <= tempLimits.min) throw new ParameterError(); }
      catch(Exception x){ maxTempField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid temperature limits."); return false; }
      // Press
      try{ minPresField.commitEdit(); presLimits.min = ((Number)minPresField.getValue()).doubleValue(); }
      catch(Exception x){ minPresField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid pressure limits."); return false; }
      try{ maxPresField.commitEdit(); presLimits.max = ((Number)maxPresField.getValue()).doubleValue(); if(presLimits.max <= presLimits.min) throw new ParameterError(); }
      catch(Exception x){ maxPresField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid pressure limits."); return false; }
      // Volts
      try{ minVoltField.commitEdit(); voltLimits.min = ((Number)minVoltField.getValue()).doubleValue(); }
      catch(Exception x){ minVoltField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid voltage limits."); return false; }
      try{ maxVoltField.commitEdit(); voltLimits.max = ((Number)maxVoltField.getValue()).doubleValue(); if(voltLimits.max <= voltLimits.min) throw new ParameterError(); }
      catch(Exception x){ maxVoltField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid voltage limits."); return false; }
      // Font size
      try{ fontSizeField.commitEdit(); fontSize = ((Number)fontSizeField.getValue()).intValue(); if(fontSize < 1) throw new ParameterError(); }
      catch(Exception x){ fontSizeField.requestFocus(); JOptionPane.showMessageDialog(frame, "Font size too small."); return false; }
      // Rows and columns
      try{ displayNRowsField.commitEdit(); displayNRows = ((Number)displayNRowsField.getValue()).intValue(); if(displayNRows < 1) throw new ParameterError(); }
      catch(Exception x){ displayNRowsField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid number of rows (must be at least 1)."); return false; }
      try{ displayNColsField.commitEdit(); displayNCols = ((Number)displayNColsField.getValue()).intValue(); if(displayNCols < 1 || displayNCols > 4) throw new ParameterError(); }
      catch(Exception x){ displayNColsField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid number of columns (1-4 allowed)."); return false; }
      return true;
    }

    /**
     * Counts the plots needed as the selected rows times the number of ticked plot kinds, then
     * builds pages and places each DOM's plots together in the order rate, histogram, temperature,
     * pressure, voltage. It always returns true.
     */
    private boolean checkSelectionAndLayout(int[] selectedRows){
      int maxPerPage = displayNRows * displayNCols;
      int nPlots = 0;
      if(ratesCheckBox.isSelected()) nPlots += selectedRows.length;
      if(histRatesCheckBox.isSelected()) nPlots += selectedRows.length;
      if(tempsCheckBox.isSelected()) nPlots += selectedRows.length;
      if(pressCheckBox.isSelected()) nPlots += selectedRows.length;
      if(voltsCheckBox.isSelected()) nPlots += selectedRows.length;
      // Integer ceiling division: 5 plots with 2 per page gives (5 + 1) / 2 = 3 pages, the last
      // holding one plot and one blank filler.
      int nPages = (nPlots + maxPerPage - 1) / maxPerPage;
      PageList pages = new PageList(nPages);
      for(int i=0; i<selectedRows.length; i++){
	// Column 3 of the table model holds the MBID as text, which is converted back to the Long key
	// used by the plot maps.
	Long mbid = DOMNames.stringToLong((String)doms.getValueAt(selectedRows[i], 3));
	if(ratesCheckBox.isSelected()) pages.addPlot((MultimonDisplayPlot)ratePlots.get(mbid));
	if(histRatesCheckBox.isSelected()) pages.addPlot((MultimonDisplayPlot)histRatePlots.get(mbid));
	if(tempsCheckBox.isSelected()) pages.addPlot((MultimonDisplayPlot)tempPlots.get(mbid));
	if(pressCheckBox.isSelected()) pages.addPlot((MultimonDisplayPlot)presPlots.get(mbid));
	if(voltsCheckBox.isSelected()) pages.addPlot((MultimonDisplayPlot)voltPlots.get(mbid));
      }
      pages.fillAnyBlankSpaces();
      allPagesPanel.validate();
      plotScrollPane.validate();
      return true;
    }
    
    private int lastFontSize = -1;
    /**
     * Compared by identity: each List creates a new rate map, so a changed map means there are new
     * plots that have not had a font set yet.
     */
    private HashMap lastRatePlots = null;
    private void checkFontSize(){
      // Skips the pass over every plot when neither the size nor the plots, which List makes anew,
      // have changed since the last Display. The starting value of -1 forces the first call to apply.
      if(fontSize == lastFontSize && ratePlots == lastRatePlots) return;
      lastFontSize = fontSize;
      lastRatePlots = ratePlots;
      // Sets the font on the plots of every DOM in the table, not just the selected ones, so plots
      // shown later already have the right size.
      Long[] mbidList = doms.getMBIDList();
      for(int i=0; i<mbidList.length; i++){
	((PlotPanel)ratePlots.get(mbidList[i])).setFontSize(fontSize);
	((PlotPanel)histRatePlots.get(mbidList[i])).setFontSize(fontSize);
	((PlotPanel)tempPlots.get(mbidList[i])).setFontSize(fontSize);
	((PlotPanel)presPlots.get(mbidList[i])).setFontSize(fontSize);
	((PlotPanel)voltPlots.get(mbidList[i])).setFontSize(fontSize);
      }
    }
    
    /**
     * Unlike the font, naming choices are pushed to all plots of every DOM on each Display, with
     * no check for a change.
     */
    private void checkDOMNamingPreferences(){
      boolean bDomID = domIDCheckBox.isSelected(), 
	bMBID = mbidCheckBox.isSelected(), 
	bNickname = nicknameCheckBox.isSelected();
      Long[] mbidList = doms.getMBIDList();
      for(int i=0; i<mbidList.length; i++){
	((MultimonDisplayPlot)ratePlots.get(mbidList[i])).setDOMNamingPreferences(bDomID, bMBID, bNickname);
	((MultimonDisplayPlot)histRatePlots.get(mbidList[i])).setDOMNamingPreferences(bDomID, bMBID, bNickname);
	((MultimonDisplayPlot)tempPlots.get(mbidList[i])).setDOMNamingPreferences(bDomID, bMBID, bNickname);
	((MultimonDisplayPlot)presPlots.get(mbidList[i])).setDOMNamingPreferences(bDomID, bMBID, bNickname);
	((MultimonDisplayPlot)voltPlots.get(mbidList[i])).setDOMNamingPreferences(bDomID, bMBID, bNickname);
      }    
    }
  }
  
  /**
   * Creates the sensitivity window on first use, after reading calibration files. If reading
   * fails, nothing is created and the next click tries again; once the window exists, later clicks
   * only make its frame visible.
   */
  private class LuxButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e){
      if(opticalSensitivityDisplay == null){
	try{ TestStationCalibration.readFiles(); }
	catch(IOException x){ JOptionPane.showMessageDialog(frame, "Error reading calibration files:\n" + x.getMessage()); return; }
	opticalSensitivityDisplay = new OpticalSensitivityDisplay(thisMultimonDisplay);
      }
      else opticalSensitivityDisplay.frame.setVisible(true);
    }
  }
  
  /**
   * A white, opaque panel used both as a plot page and as a blank filler cell.
   */
  protected static class BackgroundPanel extends JPanel{
    private final MultimonDisplay multimonDisplay;

    public BackgroundPanel(MultimonDisplay multimonDisplay){
      this.multimonDisplay = multimonDisplay;
      setBackground(Color.white);
      setOpaque(true);
    }
    
    /**
     * Fills the whole area with the background colour before normal painting, so empty grid cells
     * and margins are white, including when a page is printed for export.
     */
    public void paint(Graphics g){
	g.setColor(getBackground());
	g.fillRect(0, 0, getWidth(), getHeight());
	super.paint(g);
    }
  }
  
  /**
   * The name of a DOM in an export file name: its nickname, else its DOM ID, else its MBID text.
   */
  String exportName(Long mbid){
    String name = null;
    if(domNames != null){
      name = domNames.nickname(mbid);
      if(name == null) name = domNames.domID(mbid);
    }
    if(name == null) name = DOMNames.longToString(mbid);
    return name;
  }

  /**
   * Exports the current pages after a save dialog, remembering the chosen directory and extension
   * for the next export. The file type is picked from the extension of the chosen name alone.
   */
  private class ExportButtonHandler implements ActionListener {
    JPanel fileFormatPanel = new JPanel();
    JCheckBox separateFilesCheckBox;
    JFileChooser fileChooser;
    String exportDirectory, exportExtension;

    private ExportButtonHandler(){
      fileFormatPanel.setLayout(new BoxLayout(fileFormatPanel, BoxLayout.Y_AXIS));
      fileFormatPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), "File format"));
      separateFilesCheckBox = new JCheckBox("One file per plot");
      separateFilesCheckBox.setFocusable(false);
      fileFormatPanel.add(separateFilesCheckBox);
      fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Export as pdf, ps, eps, gif, png");
      // An empty path made absolute gives the working directory as the first suggested location.
      exportDirectory = (new File("")).getAbsolutePath();
      exportExtension = ".png";
    }
    
    public void actionPerformed(ActionEvent e){
      // The pages are walked in layout order, so mbid1 is the DOM of the first plot and mbid2 the
      // DOM of the last one.
      Long mbid1 = null, mbid2 = null;
      Component[] plotPages = allPagesPanel.getComponents();
      for(int i=0; i<plotPages.length; i++){
	if(plotPages[i] instanceof JPanel){
	  Component[] plots = ((JPanel)plotPages[i]).getComponents();
	  for(int j=0; j<plots.length; j++){
	    if(plots[j] instanceof MultimonDisplayPlot){
	      Long mbid = ((MultimonDisplayPlot)plots[j]).getMBID();
	      if(mbid1 == null) mbid1 = mbid;
	      mbid2 = mbid;
	    }
	  }
	}
      }
      // An empty page area, whether before any Display or after List or a directory change, is
      // caught here before plotPages[0] is used.
      if(mbid1 == null){ JOptionPane.showMessageDialog(frame, "No plot to export."); return; }
      // The name prefers the nickname, then the DOM ID, then the MBID text. Two different DOMs
      // give a name of the form first-last. Without a names table only the MBID text is left.
      String baseName = exportName(mbid1);
      if(!mbid1.equals(mbid2)) baseName += "-" + exportName(mbid2);
      fileChooser.setSelectedFile(new File(exportDirectory, baseName + exportExtension));
      if(fileChooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
      File selectedFile = fileChooser.getSelectedFile();
      // Remembered so the next export starts in the same directory with the same extension.
      exportDirectory = selectedFile.getParent();
      String fileName = selectedFile.getName();
      String extension = "";
      // Only the last dot splits the name: "run.a.pdf" gives base "run.a" and extension ".pdf". A
      // name with no dot keeps an empty extension and later gets the unknown format message.
      int dotPosition = fileName.lastIndexOf('.');
      if(dotPosition >= 0) extension = fileName.substring(dotPosition);
      if(dotPosition >= 0) baseName = fileName.substring(0, dotPosition);
      else baseName = fileName;
      exportExtension = extension;
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      VectorGraphics g = null;
      ExportFileType exportFileType = null;
      Properties properties = new Properties();
      // Every page was given the same preferred size by PageList, so the first page's current size
      // serves as the page size for document output.
      Dimension plotPageSize = plotPages[0].getSize(new Dimension());
      
      try{
	// Extensions match in any case. PDF and PS get a vector graphics object that writes straight
	// to the file; EPS, GIF and PNG get an export file type used once per page.
	if(extension.toLowerCase().equals(".pdf"))
	  g = new PDFGraphics2D(selectedFile, plotPageSize);
	else if(extension.toLowerCase().equals(".ps"))
	  g = new PSGraphics2D(selectedFile, plotPageSize);
	else if(extension.toLowerCase().equals(".eps"))
	  exportFileType = new EPSExportFileType();
	else if(extension.toLowerCase().equals(".gif"))
	  exportFileType = new GIFExportFileType();
	else if(extension.toLowerCase().equals(".png"))
	  exportFileType = new PNGExportFileType();
	else{
	  JOptionPane.showMessageDialog(frame, "Unknown graphics format.  Use pdf, ps, eps, gif, or png.");
	  frame.setCursor(Cursor.getDefaultCursor());
	  return;
	}
      }catch(FileNotFoundException x){
	JOptionPane.showMessageDialog(frame, "Graphics file could not be written, FileNotFoundException.");
	frame.setCursor(Cursor.getDefaultCursor());
	return;
      }
      
      try{
	if(g == null){
	  // Export to .gif, .png etc., one file per page
	  for(int i=0; i<plotPages.length; i++){
	    // With more than one page, each page goes to its own numbered file: base "plots" and
	    // ".png" with three pages give plots-1.png, plots-2.png and plots-3.png. A single page
	    // uses the chosen file itself.
	    if(plotPages.length > 1) selectedFile = new File(exportDirectory, baseName + "-" + (i+1) + extension);
	    exportFileType.exportToFile(selectedFile, plotPages[i], frame, properties, null);
	  }
	}
	else{
	  // Export to .ps, .pdf etc. as multi-page document
	  MultiPageDocument document = (MultiPageDocument)g;
	  // Each plot page becomes one page of the document, all written into the single chosen file.
	  document.setMultiPage(true);
	  g.startExport();
	  for(int i=0; i<plotPages.length; i++){
	    document.openPage(plotPages[i]);
	    // print() draws the page and its child plots into the vector graphics between openPage and
	    // closePage.
	    plotPages[i].print(g);
	    document.closePage();
	  }
	  g.endExport();
	}
      }
      catch(IOException x){
	// The document is ended, so its file is closed.
	if(g != null) g.endExport();
	JOptionPane.showMessageDialog(frame, "Error while writing graphics.");
      }
      
      frame.setCursor(Cursor.getDefaultCursor());
    }
  }

  /**
   * Rescans the directory for the requested interval and replaces the table model, all five plot
   * maps and the default time window. Old pages are removed first, so nothing shown refers to the
   * old plots.
   */
  private class ListButtonHandler implements ActionListener {
    public void actionPerformed(ActionEvent e){
      // Returns early with the earlier table and plots untouched when a date field is invalid.
      if(!processParameterFields()) return;
      
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // Re-scan for moni files and create new DOMsTableData and plots
      moniFiles = new MoniFileSearch(moniDir, scanSubdirectories, 
				     minDesiredTime, maxDesiredTime, frame);
      doms = new DOMsTableData();
      
      // Clear old plots
      allPagesPanel.removeAll();
      allPagesPanel.repaint();
      if (opticalSensitivityDisplay != null)
        opticalSensitivityDisplay.clearDisplay();
      
      // Fill domTable
      Long[] mbidList = moniFiles.getMBIDList();
      // Sorted MBIDs give the table a stable starting order before it is also sorted by column 0.
      Arrays.sort(mbidList);
      doms.fill(mbidList, domNames);
      doms.sort(0);
      domsTable.setModel(doms);

      // Select first DOM only, if there is any DOM;
      if (doms.getRowCount() > 0)
      	domsTable.setRowSelectionInterval(0, 0);
      
      // Create plots
      ratePlots = new HashMap();
      histRatePlots = new HashMap();
      tempPlots = new HashMap();
      presPlots = new HashMap();
      voltPlots = new HashMap();
      // Five plots are made for every MBID, including kinds not ticked, so Display can switch plot
      // kinds without another scan.
      for(int i=0; i<mbidList.length; i++){
	ratePlots.put(mbidList[i],
	  new MultimonDisplayPlot(MultimonDisplayPlot.RATE_PLOT_TYPE, 
	    hourLimits, rateLimits, startDate, mbidList[i], domNames, 
	    moniFiles, frame, plotInsets));
	histRatePlots.put(mbidList[i],
	  new MultimonDisplayPlot(MultimonDisplayPlot.RATE_HISTOGRAM_TYPE, 
	    hourLimits, histRateLimits, startDate, mbidList[i], domNames, 
	    moniFiles, frame, plotInsets));
	tempPlots.put(mbidList[i], 
	  new MultimonDisplayPlot(MultimonDisplayPlot.TEMPERATURE_PLOT_TYPE, 
	    hourLimits, tempLimits, startDate, mbidList[i], domNames, 
	    moniFiles, frame, plotInsets));
	presPlots.put(mbidList[i], 
	  new MultimonDisplayPlot(MultimonDisplayPlot.PRESSURE_PLOT_TYPE, 
	    hourLimits, presLimits, startDate, mbidList[i], domNames, 
	    moniFiles, frame, plotInsets));
	voltPlots.put(mbidList[i], 
	  new MultimonDisplayPlot(MultimonDisplayPlot.VOLTAGE_PLOT_TYPE, 
	    hourLimits, voltLimits, startDate, mbidList[i], domNames, 
	    moniFiles, frame, plotInsets));
      }
      
      // Set default time limits
      double minDOMsTime, maxDOMsTime;
      // If the scan found no usable time span (maximum not above minimum), the requested List
      // interval is used as the data range instead.
      if (moniFiles.maxTimeAvailable > moniFiles.minTimeAvailable) {
	  minDOMsTime = moniFiles.minTimeAvailable;
	  maxDOMsTime = moniFiles.maxTimeAvailable;
      } else {
	  minDOMsTime = minDesiredTime;
	  maxDOMsTime = maxDesiredTime;
      }
      Calendar tmpCal = Calendar.getInstance();
      tmpCal.setTimeInMillis((long)(minDOMsTime * 1000.));
      tmpCal = setTo0000Hrs(tmpCal);
      domsStartDate = tmpCal.getTime();
      // Midnight of the first data day, in seconds, is the origin for the default hour limits.
      double time0 = tmpCal.getTimeInMillis() / 1000.;
      // Rounds outward to quarter hours: data from time0 + 5000 s to time0 + 100000 s gives
      // floor(5.56) = 5 and ceil(111.1) = 112 quarters, so 1.25 to 28 hours.
      double minQuarterHours = Math.floor((minDOMsTime - time0) / 900.);
      minHourDOMs = minQuarterHours / 4;
      double maxQuarterHours = Math.ceil((maxDOMsTime - time0) / 900.);
      maxHourDOMs = maxQuarterHours / 4;
      setDefaultTimeLimits();
      
      frame.setCursor(Cursor.getDefaultCursor());
      
      // After a successful List, Enter triggers Display.
      frame.getRootPane().setDefaultButton(displayButton);
    }

    /**
     * Reads the checkbox, then commits the two List date fields; the first invalid one takes focus
     * and stops the List.
     */
    private boolean processParameterFields(){
      scanSubdirectories = scanSubdirectoriesCheckBox.isSelected();
      
      try{ minDesiredDateField.commitEdit(); Date tmp1 = (Date)minDesiredDateField.getValue(); minDesiredTime = tmp1.getTime() / 1000.; }
      catch(Exception x){ minDesiredDateField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid start date."); return false; }
      try{ maxDesiredDateField.commitEdit(); Date tmp1 = (Date)maxDesiredDateField.getValue(); maxDesiredTime = tmp1.getTime() / 1000.; }
      catch(Exception x){ maxDesiredDateField.requestFocus(); JOptionPane.showMessageDialog(frame, "Invalid end date."); return false; }
      return true;
    }
  }
  
  private class SubdirButtonHandler implements ActionListener {
    /**
     * Changing the subdirectory option makes the current list out of date, so the table and plots
     * are cleared and Enter goes back to the directory button. The new setting is read at the next
     * List.
     */
    public void actionPerformed(ActionEvent e){
      doms = new DOMsTableData();
      domsTable.setModel(doms);
      allPagesPanel.removeAll();
      allPagesPanel.repaint();
      if (opticalSensitivityDisplay != null)
        opticalSensitivityDisplay.clearDisplay();
      frame.getRootPane().setDefaultButton(moniDirButton);
    }
  }

  private class MoniDirButtonHandler implements ActionListener {
    JFileChooser moniDirChooser;
    
    private MoniDirButtonHandler(){
      moniDirChooser = new JFileChooser();
      moniDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      moniDirChooser.setDialogTitle("Multimon data file directory");
    }

    /**
     * Opening at the parent of the current directory shows the current directory as a selectable
     * entry. Cancelling keeps the current table and plots, but Enter still moves on to List.
     */
    public void actionPerformed(ActionEvent e){
      moniDirChooser.setCurrentDirectory(moniDir);
      moniDirChooser.changeToParentDirectory();
      if(moniDirChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION){
	moniDir = moniDirChooser.getSelectedFile();
	moniDirField.setText(moniDir.toString());
	
	// Clear table, plots etc.
	doms = new DOMsTableData();
	domsTable.setModel(doms);
	allPagesPanel.removeAll();
	allPagesPanel.repaint();
	if (opticalSensitivityDisplay != null)
	  opticalSensitivityDisplay.clearDisplay();
      }
      frame.getRootPane().setDefaultButton(listButton);
    }
  }
  
  /**
   * Re-sorts the DOM table on a header click while keeping the same DOMs selected.
   */
  private static class TableHeaderHandler extends MouseAdapter{
    private final MultimonDisplay multimonDisplay;

    private TableHeaderHandler(MultimonDisplay multimonDisplay){
      this.multimonDisplay = multimonDisplay;
    }
    
    public void mouseClicked(MouseEvent e){
      TableColumnModel colModel = multimonDisplay.domsTable.getColumnModel();
      // -1 means the click was not over any column, for example to the right of the last one.
      int colNum = colModel.getColumnIndexAtX(e.getX());
      if(colNum == -1) return;
      // Converts the view column to the model column, so sorting stays correct after the user
      // drags columns into another order.
      int sortByColumn = colModel.getColumn(colNum).getModelIndex();
      if(sortByColumn == -1) return;
      // The table model sorts and returns the new row positions of the rows that were selected,
      // which are then reselected one by one.
      int[] selection = multimonDisplay.doms.sort(sortByColumn, multimonDisplay.domsTable.getSelectedRows());
      multimonDisplay.domsTable.clearSelection();

      for(int i=0; i<selection.length; i++) multimonDisplay.domsTable.addRowSelectionInterval(selection[i], selection[i]);
      JScrollBar vertScrollingPane = multimonDisplay.domsTablePane.getVerticalScrollBar();
      // Scrolls back to the top after the reorder.
      if(vertScrollingPane != null) vertScrollingPane.setValue(0);
    }
  }
  
  /**
   * Builds the frame with the panel as its content pane. Closing the window exits the program.
   */
  private static void createAndShowGUI(){

    //Make sure we have nice window decorations.
    JFrame.setDefaultLookAndFeelDecorated(true);
    JDialog.setDefaultLookAndFeelDecorated(true);

    //Create and set up the window.
    JFrame frame = new JFrame("MultimonDisplay");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    //Create and set up the content pane.
    JComponent newContentPane = new MultimonDisplay(frame);
    newContentPane.setOpaque(true); //content panes must be opaque
    frame.setContentPane(newContentPane);

    //Display the window.
    frame.setSize(875, 750);
    frame.setVisible(true);
  }

  /**
   * Frame creation is handed to the event dispatch thread with invokeLater, as Swing requires for
   * building components.
   */
  public static void main(String[] args){
    //Schedule a job for the event-dispatching thread:
    //creating and showing this application's GUI.
    SwingUtilities.invokeLater(new Runnable(){
	public void run(){
	  createAndShowGUI();
	}
      });
  }
}
