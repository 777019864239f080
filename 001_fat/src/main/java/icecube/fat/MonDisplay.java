/*
 * Builds a Swing window that plots DOM monitoring rates, temperatures, pressures and voltages
 * while the data are still being collected. A fixed-width control column sits on the left and a
 * grid of plots fills the rest. Pressing Start checks the text fields, creates or resumes a
 * MonTracker over the chosen directory and time window, and lays out one MonDisplayPlot per
 * selected DOM and ticked quantity. A two-second Swing timer then asks each plot to rebuild its
 * path from the tracker's listener list and repaints the grid, sliding the window forward in
 * tracking mode. A shared Pauser pauses the tracker as soon as a setting or the selection changes,
 * and the Export button pauses and hands the plot grid to a FreeHEP export dialog.
 */
package icecube.fat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.freehep.graphicsbase.util.export.ExportDialog;

/**
 * Class MonDisplay is a graphical user interface (GUI) for viewing monitoring data
 * from IceCube DOMs while it is being collected.
 */

public class MonDisplay extends JPanel
{

//======================================================================================================
// Variable declarations
//======================================================================================================

    private int labelSize;
    /**
     * Label-size levels that checkSelectionAndLayout picks from the grid size; plot titles and
     * vertical axis labels get shorter as the level rises, so denser grids still fit their text.
     */
    private static final int REGULAR_SIZE = 1;
    private static final int SHORT_SIZE = 2;
    private static final int SHORTER_SIZE = 3;

    /**
     * Read-only view of monDir; the directory changes only through the chooser opened by
     * MonDirButtonHandler.
     */
    JTextField monDirField;
    JFileChooser monDirChooser;
    JButton monDirButton;

    JButton listButton;

    /**
     * Table model filled once at construction; checkSelectionAndLayout reads each selected row's
     * main-board id from model column 3, and header clicks re-sort the model in place.
     */
    DOMsTableData doms;
    JTable domsTable;
    JScrollPane domsTablePane;

    /**
     * Root directory handed to each new MonTracker; it starts as the process working directory.
     */
    File monDir;
    boolean scanSubdirectories;
    JCheckBox scanSubdirectoriesCheckBox;
    double minDesiredTime, maxDesiredTime;
    JFormattedTextField minDesiredDateField, maxDesiredDateField;

    /**
     * Name and position lookups read from class-path resources; either is null when reading failed
     * or no resource was found.
     */
    DOMNames domNames;
    DOMPositions domPositions;

    /**
     * Time-window inputs: in fixed-start mode a date plus an hour offset give the start, and the
     * width is always entered in hours.
     */
    JFormattedTextField startDateField, startHourField, intervalWidthField;
    JLabel startHourLabel;
    /**
     * Window start in epoch seconds and window width in seconds; plots cover startTime up to
     * startTime plus intervalWidthSecs.
     */
    double startTime, intervalWidthSecs;
    JRadioButton fixedStartButton, slidingModeButton;
    /**
     * Copied from the radio button only in processTextFields, so it holds the mode of the last
     * Start attempt, not necessarily the button now selected.
     */
    boolean slidingMode;
    /**
     * Epoch seconds of the start of the start day, with d0 the same instant as a Date; plot x
     * values are hours counted from t0.
     */
    double t0;
    Date d0;
    DateFormat dateFormatter;

    /**
     * Reader of the monitoring data: created on the first Start or after a setting change that
     * makes it unusable, paused and resumed otherwise, and discarded by setNewState.
     */
    MonTracker monTracker;

    /**
     * Per-DOM listeners taken from the current tracker; each plot finds its data source here by
     * main-board id.
     */
    MonListenerList monListenerList;
    /**
     * Last processing time seen from the tracker; updatePlots redraws only when this changes, and
     * Start resets it to 0 to force one redraw.
     */
    double oldLastTimeProcessed;

    /**
     * Each quantity has a tick box that puts its plots into the grid and a min/max pair that fixes
     * the vertical range; processTextFields requires max to be above min.
     */
    JCheckBox ratesCheckBox;
    JFormattedTextField minRateField;
    double minRate;
    JFormattedTextField maxRateField;
    double maxRate;

    JCheckBox tempsCheckBox;
    JFormattedTextField minTempField;
    double minTemp;
    JFormattedTextField maxTempField;
    double maxTemp;

    JCheckBox pressCheckBox;
    JFormattedTextField minPresField;
    double minPres;
    JFormattedTextField maxPresField;
    double maxPres;

    JCheckBox voltsCheckBox;
    JFormattedTextField minVoltField;
    double minVolt;
    JFormattedTextField maxVoltField;
    double maxVolt;

    /**
     * Grid size for the plots, accepted only in the range 1-12 rows and 1-5 columns when read.
     */
    JFormattedTextField displayNRowsField;
    int displayNRows;
    int displayNRowsLast;
    JFormattedTextField displayNColsField;
    int displayNCols;
    int displayNColsLast;

    JButton startButton;
    StartButtonHandler startButtonHandler;

    JLabel runStateField;
    /**
     * Holds one of the three state constants below: NEW means no tracker exists, PAUSED means a
     * tracker exists but is paused, RUNNING means the timer is refreshing plots.
     */
    int runState;
    final static int NEW_STATE = 1;
    final static int RUNNING_STATE = 2;
    final static int PAUSED_STATE = 3;

    JButton exportButton;

    JFrame frame;

    /**
     * Right-hand area that checkSelectionAndLayout empties and refills with plots, filler panels
     * and axis strips on each Start; Export draws this panel.
     */
    BackgroundPanel plotGrid;

    /**
     * Started once in the constructor and firing whatever the state; updatePlots itself returns at
     * once unless the display is running.
     */
    Timer updatePlotsTimer;

//======================================================================================================
// Code for the constructor method
//======================================================================================================

    public MonDisplay(JFrame topFrame)
    {
        // GridBag lets the control column keep its width (weightx 0) while the plot grid takes all
        // spare width (weightx 1); both stretch vertically because weighty 1 carries over to the
        // second add through the reused constraints.
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        frame = topFrame;

        // Preferred width fixed at 350 pixels; the zero height is overridden by the vertical fill.
        JPanel leftSidePanelA = new JPanel();
        leftSidePanelA.setPreferredSize(new Dimension(350,0));
        leftSidePanelA.setLayout(new BoxLayout(leftSidePanelA,BoxLayout.Y_AXIS));
        leftSidePanelA.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 0;
        c.weighty = 1;
        add(leftSidePanelA,c);

        plotGrid = new BackgroundPanel(this);
        plotGrid.setLayout(new GridBagLayout());
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        add(plotGrid,c);

        monDirChooser = new JFileChooser();
        monDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        monDirChooser.setDialogTitle("Multimon data file directory");

        monDirField = new JTextField();
        monDirField.setEditable(false);
        monDirField.setBackground(Color.WHITE);
        Font f = monDirField.getFont();
        monDirField.setFont(f.deriveFont(10.0f));

        monDirButton = new JButton("Change");
        monDirButton.setFocusable(false);
        monDirButton.addActionListener(new MonDirButtonHandler());

        scanSubdirectoriesCheckBox = new JCheckBox("Include subdirectories",true);
        scanSubdirectoriesCheckBox.setFocusable(false);
        scanSubdirectoriesCheckBox.addActionListener(new SubdirButtonHandler());
        scanSubdirectories = true;
        // The box starts checked and disabled, so the user cannot move scanSubdirectories off its
        // initial true value.
        scanSubdirectoriesCheckBox.setEnabled(false);

        // A button that is never shown; its preferred size for seven capitals gives Change, Start
        // and Export one common width.
        JButton dummyButton = new JButton("XXXXXXX");
        Dimension buttonSize = dummyButton.getPreferredSize();

//  Lay out the panel that displays the Multimon directory:

        JPanel monDirPanel = new JPanel();
        monDirPanel.setLayout(new BoxLayout(monDirPanel,BoxLayout.Y_AXIS));
        monDirPanel.setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createLineBorder(Color.GRAY),"Data Root Directory"));

            JPanel panelForTextField = new JPanel();
            panelForTextField.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
            panelForTextField.setLayout(new BoxLayout(panelForTextField,BoxLayout.X_AXIS));
            panelForTextField.add(monDirField);

            JPanel panelForDirButton = new JPanel();
            panelForDirButton.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
            panelForDirButton.setLayout(new BoxLayout(panelForDirButton,BoxLayout.X_AXIS));
            panelForDirButton.add(scanSubdirectoriesCheckBox);
            panelForDirButton.add(Box.createHorizontalGlue());

            monDirButton.setPreferredSize(buttonSize);
            panelForDirButton.add(monDirButton);

            monDirPanel.add(panelForTextField);
            monDirPanel.add(panelForDirButton);

        leftSidePanelA.add(monDirPanel);

        // Height of an empty default text field, used below as the fixed height of the 75-pixel
        // date, hour and width fields.
        int monDirFieldHeight = (int) (new JTextField()).getPreferredSize().getHeight();

        domsTable = new JTable();
        domsTable.getTableHeader().addMouseListener(new TableHeaderHandler(this));
        domsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

//  Lay out the panel that lists the DOMs:

        JPanel domListPanel = new JPanel();
        domListPanel.setLayout(new BoxLayout(domListPanel,BoxLayout.X_AXIS));
        domListPanel.setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createLineBorder(Color.GRAY),"Select DOMs from List"));

            JPanel panelForList = new JPanel();
            panelForList.setLayout(new BoxLayout(panelForList,BoxLayout.Y_AXIS));
            panelForList.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));

            domsTable.setFocusable(false);
            domsTablePane = new JScrollPane(domsTable);
            domsTablePane.setFocusable(false);

            panelForList.add(domsTablePane);
            domListPanel.add(panelForList);
            domListPanel.add(Box.createHorizontalGlue());
        leftSidePanelA.add(domListPanel);

        // Both patterns allow up to three decimals; the factory below uses the wide formatter as
        // default and display formatter and the narrow one while a field is being edited.
        DecimalFormat narrowFormat = new DecimalFormat("############.###");
        DecimalFormat wideFormat = new DecimalFormat("#########.###");

        NumberFormatter narrowFormatter = new NumberFormatter(narrowFormat);
        NumberFormatter wideFormatter = new NumberFormatter(wideFormat);
        DefaultFormatterFactory narrowFormatterFactory =
         new DefaultFormatterFactory(wideFormatter,wideFormatter,narrowFormatter);

        fixedStartButton = new JRadioButton("Set Start Time  ");
        fixedStartButton.setFocusable(false);
        fixedStartButton.addActionListener(new FixedStartButtonChecker());

        slidingModeButton = new JRadioButton("Track Most Recent Data");
        slidingModeButton.setFocusable(false);
        slidingModeButton.addActionListener(new FixedStartButtonChecker());

        ButtonGroup startModeGroup = new ButtonGroup();
        startModeGroup.add(fixedStartButton);
        startModeGroup.add(slidingModeButton);

        // Hour offset from the start of the chosen day; fractions are allowed, so 14.5 means
        // 14:30.
        startHourField = new JFormattedTextField(narrowFormatterFactory);
        startHourLabel = new JLabel(" Hrs");

        intervalWidthField = new JFormattedTextField(narrowFormatterFactory);

        // Parses and shows dates in the locale's short date format; commitEdit in
        // processTextFields throws when the typed text does not parse.
        startDateField = new JFormattedTextField(DateFormat.getDateInstance(DateFormat.SHORT));

        // Tracking mode is the default, so the fixed-start inputs begin hidden;
        // FixedStartButtonChecker shows them when the other button is chosen.
        slidingModeButton.setSelected(true);
        startDateField.setVisible(false);
        startHourField.setVisible(false);
        startHourLabel.setVisible(false);

        // Default window width of ten hours, 36000 seconds, shown in the field as 10 hours.
        intervalWidthSecs = 10.0 * 3600.0;
        intervalWidthField.setValue(new Double(intervalWidthSecs/3600.0));

        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        // The initial window ends now: if it is 08:00, the start is 22:00 the previous day, and
        // updateTimeWindow shows yesterday's date with 22 in the hour field.
        startTime = currentTimeMillis/1000.0 - intervalWidthSecs;
        updateTimeWindow(startTime);

        // Used for the date in the horizontal axis label; assigning it after the updateTimeWindow
        // call above is enough because that method does not read it.
        dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

        ratesCheckBox = new JCheckBox("Rates",true);
        ratesCheckBox.setFocusable(false);
        minRateField = new JFormattedTextField(narrowFormatterFactory);
        minRate = 0.0;
        minRateField.setValue(new Double(minRate));
        maxRateField = new JFormattedTextField(narrowFormatterFactory);
        maxRate = 10.0;
        maxRateField.setValue(new Double(maxRate));

        tempsCheckBox = new JCheckBox("Temperatures",true);
        tempsCheckBox.setFocusable(false);
        minTempField = new JFormattedTextField(narrowFormatterFactory);
        minTemp = -60.0;
        minTempField.setValue(new Double(minTemp));
        maxTempField = new JFormattedTextField(narrowFormatterFactory);
        maxTemp = 40.0;
        maxTempField.setValue(new Double(maxTemp));

        pressCheckBox = new JCheckBox("Pressures",false);
        pressCheckBox.setFocusable(false);
        minPresField = new JFormattedTextField(narrowFormatterFactory);
        minPres = 0.0;
        minPresField.setValue(new Double(minPres));
        maxPresField = new JFormattedTextField(narrowFormatterFactory);
        maxPres = 100.0;
        maxPresField.setValue(new Double(maxPres));

        voltsCheckBox = new JCheckBox("Voltages",false);
        voltsCheckBox.setFocusable(false);
        minVoltField = new JFormattedTextField(narrowFormatterFactory);
        minVolt = 0.0;
        minVoltField.setValue(new Double(minVolt));
        maxVoltField = new JFormattedTextField(narrowFormatterFactory);
        maxVolt = 2.0;
        maxVoltField.setValue(new Double(maxVolt));

        // Row and column counts also use the decimal formatter; processTextFields truncates them
        // to whole numbers.
        displayNRowsField = new JFormattedTextField(narrowFormatterFactory);
        displayNRows = 2;
        displayNRowsLast = displayNRows;
        displayNRowsField.setValue(new Integer(displayNRows));

        displayNColsField = new JFormattedTextField(narrowFormatterFactory);
        displayNCols = 1;
        displayNColsLast = displayNCols;
        displayNColsField.setValue(new Integer(displayNCols));

        // Initial state before any tracker exists, so the first Start builds a new one.
        runStateField = new JLabel("Ready");
        runState = NEW_STATE;

        startButton = new JButton("Start");
        startButtonHandler = new StartButtonHandler();
        startButton.addActionListener(startButtonHandler);
        startButton.setFocusable(false);

        exportButton = new JButton("Export");
        exportButton.addActionListener(new ExportButtonHandler());
        exportButton.setFocusable(false);

//  Tie the pausing code to objects whose manipulation could possibly cause the
//  displayed plots to turn obsolete, so that the plots stop updating as soon
//  as you play with anything that could make them obsolete.

        Pauser pauser = new Pauser();
        // Pauser acts only while running, so the row-0 selections made at startup do nothing,
        // while a header sort or selection change during a run pauses it.
        scanSubdirectoriesCheckBox.addActionListener(pauser);
        domsTable.getSelectionModel().addListSelectionListener(pauser);
        fixedStartButton.addActionListener(pauser);
        slidingModeButton.addActionListener(pauser);
        startHourField.addKeyListener(pauser);
        intervalWidthField.addKeyListener(pauser);
        startDateField.addKeyListener(pauser);
        ratesCheckBox.addActionListener(pauser);
        minRateField.addKeyListener(pauser);
        maxRateField.addKeyListener(pauser);
        tempsCheckBox.addActionListener(pauser);
        minTempField.addKeyListener(pauser);
        maxTempField.addKeyListener(pauser);
        pressCheckBox.addActionListener(pauser);
        minPresField.addKeyListener(pauser);
        maxPresField.addKeyListener(pauser);
        voltsCheckBox.addActionListener(pauser);
        minVoltField.addKeyListener(pauser);
        maxVoltField.addKeyListener(pauser);
        displayNRowsField.addKeyListener(pauser);
        displayNColsField.addKeyListener(pauser);
        exportButton.addActionListener(pauser);

//  Lay out the panel that displays the time interval:

        JPanel timeIntervalPanel = new JPanel();
        timeIntervalPanel.setLayout(new BoxLayout(timeIntervalPanel,BoxLayout.Y_AXIS));
        timeIntervalPanel.setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createLineBorder(Color.GRAY),"Time Interval"));

            JPanel panelForStartTime = new JPanel();
            panelForStartTime.setLayout(new BoxLayout(panelForStartTime,BoxLayout.X_AXIS));
            panelForStartTime.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));

            startDateField.setPreferredSize(new Dimension(75,monDirFieldHeight));
            startDateField.setMaximumSize(new Dimension(75,monDirFieldHeight));
            startHourField.setPreferredSize(new Dimension(75,monDirFieldHeight));
            startHourField.setMaximumSize(new Dimension(75,monDirFieldHeight));

            panelForStartTime.add(fixedStartButton);
            panelForStartTime.add(startDateField);
            panelForStartTime.add(new JLabel("  "));
            panelForStartTime.add(startHourField);
            panelForStartTime.add(startHourLabel);
            panelForStartTime.add(Box.createHorizontalGlue());
            timeIntervalPanel.add(panelForStartTime);

            JPanel panelForSliding = new JPanel();
            panelForSliding.setLayout(new BoxLayout(panelForSliding,BoxLayout.X_AXIS));
            panelForSliding.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));

            panelForSliding.add(slidingModeButton);
            panelForSliding.add(Box.createHorizontalGlue());
            timeIntervalPanel.add(panelForSliding);

            JPanel panelForWidth = new JPanel();
            panelForWidth.setLayout(new BoxLayout(panelForWidth,BoxLayout.X_AXIS));
            panelForWidth.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));

            panelForWidth.add(new JLabel(" Width "));
            intervalWidthField.setPreferredSize(new Dimension(75,monDirFieldHeight));
            intervalWidthField.setMaximumSize(new Dimension(75,monDirFieldHeight));
            panelForWidth.add(intervalWidthField);
            panelForWidth.add(new JLabel(" Hrs"));
            panelForWidth.add(Box.createHorizontalGlue());
            timeIntervalPanel.add(panelForWidth);

        leftSidePanelA.add(timeIntervalPanel);

        // Seven-column grid: row 0 holds rigid spacers that set minimum column widths, rows 1-4
        // hold one quantity each (tick box, min, "to", max, unit), and rows 5-6 hold the row and
        // column counts, the state label and the Start and Export buttons.
        JPanel configurePanel = new JPanel();
        configurePanel.setLayout(new GridBagLayout());
        configurePanel.setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createLineBorder(Color.GRAY),"Configure Display"));

        GridBagConstraints panelC = new GridBagConstraints();
        panelC.fill = GridBagConstraints.HORIZONTAL;
        panelC.anchor = GridBagConstraints.WEST;

        leftSidePanelA.add(configurePanel);

        // Spacers get weight 1 so spare width is shared across the columns; weightx drops back to
        // 0 for the controls that follow.
        panelC.weightx = 1;
        panelC.weighty = 0;
        panelC.gridx = 0;
        configurePanel.add(Box.createRigidArea(new Dimension(35,0)),panelC);
        panelC.gridx = 1;
        configurePanel.add(Box.createRigidArea(new Dimension(5,0)),panelC);
        panelC.gridx = 2;
        configurePanel.add(Box.createRigidArea(new Dimension(70,0)),panelC);
        panelC.gridx = 3;
        configurePanel.add(Box.createRigidArea(new Dimension(80,0)),panelC);
        panelC.gridx = 4;
        configurePanel.add(Box.createRigidArea(new Dimension(15,0)),panelC);
        panelC.gridx = 5;
        configurePanel.add(Box.createRigidArea(new Dimension(80,0)),panelC);
        panelC.gridx = 6;
        configurePanel.add(Box.createRigidArea(new Dimension(20,0)),panelC);
        panelC.weightx = 0;
        panelC.weighty = 1;
        panelC.insets = new Insets(3,3,3,3);
        panelC.gridy = 1;
        panelC.gridx = 0;
        panelC.gridwidth = 3;
        configurePanel.add(ratesCheckBox,panelC);
        panelC.gridx = 3;
        panelC.gridwidth = 1;
        configurePanel.add(minRateField,panelC);
        panelC.gridx = 4;
        configurePanel.add(new JLabel("to"),panelC);
        panelC.gridx = 5;
        configurePanel.add(maxRateField,panelC);
        panelC.gridx = 6;
        configurePanel.add(new JLabel("kHz"),panelC);
        panelC.gridy = 2;
        panelC.gridx = 0;
        panelC.gridwidth = 3;
        configurePanel.add(tempsCheckBox,panelC);
        panelC.gridx = 3;
        panelC.gridwidth = 1;
        configurePanel.add(minTempField,panelC);
        panelC.gridx = 4;
        configurePanel.add(new JLabel("to"),panelC);
        panelC.gridx = 5;
        configurePanel.add(maxTempField,panelC);
        panelC.gridx = 6;
        configurePanel.add(new JLabel("C"),panelC);
        panelC.gridy = 3;
        panelC.gridx = 0;
        panelC.gridwidth = 3;
        configurePanel.add(pressCheckBox,panelC);
        panelC.gridx = 3;
        panelC.gridwidth = 1;
        configurePanel.add(minPresField,panelC);
        panelC.gridx = 4;
        configurePanel.add(new JLabel("to"),panelC);
        panelC.gridx = 5;
        configurePanel.add(maxPresField,panelC);
        panelC.gridx = 6;
        configurePanel.add(new JLabel("kPa"),panelC);
        panelC.gridy = 4;
        panelC.gridx = 0;
        panelC.gridwidth = 3;
        configurePanel.add(voltsCheckBox,panelC);
        panelC.gridx = 3;
        panelC.gridwidth = 1;
        configurePanel.add(minVoltField,panelC);
        panelC.gridx = 4;
        configurePanel.add(new JLabel("to"),panelC);
        panelC.gridx = 5;
        configurePanel.add(maxVoltField,panelC);
        panelC.gridx = 6;
        configurePanel.add(new JLabel("kV"),panelC);
        // From here the anchor, fill and insets change cell by cell and are restored after the
        // Start button, because one constraints object is reused for every add.
        panelC.gridy = 5;
        panelC.gridx = 0;
        panelC.insets = new Insets(0,6,0,3);
        configurePanel.add(displayNRowsField,panelC);
        panelC.gridx = 1;
        panelC.gridwidth = 2;
        panelC.insets = new Insets(0,3,0,3);
        configurePanel.add(new JLabel("rows"),panelC);
        panelC.gridx = 3;
        panelC.gridwidth = 2;
        panelC.anchor = GridBagConstraints.EAST;
        panelC.fill = GridBagConstraints.NONE;
        configurePanel.add(runStateField,panelC);
        panelC.gridx = 5;
        panelC.gridwidth = 2;
        panelC.insets = new Insets(0,3,0,6);
        startButton.setMinimumSize(buttonSize);
        startButton.setMaximumSize(buttonSize);
        configurePanel.add(startButton,panelC);
        panelC.anchor = GridBagConstraints.WEST;
        panelC.fill = GridBagConstraints.HORIZONTAL;
        panelC.gridwidth = 1;
        panelC.gridy = 6;
        panelC.gridx = 0;
        panelC.insets = new Insets(0,6,3,3);
        configurePanel.add(displayNColsField,panelC);
        panelC.gridx = 1;
        panelC.gridwidth = 2;
        panelC.insets = new Insets(0,3,3,3);
        configurePanel.add(new JLabel("columns"),panelC);
        panelC.gridx = 3;
        panelC.gridwidth = 4;
        panelC.anchor = GridBagConstraints.EAST;
        panelC.fill = GridBagConstraints.NONE;
        panelC.insets = new Insets(0,3,3,6);
        exportButton.setMinimumSize(buttonSize);
        exportButton.setMaximumSize(buttonSize);
        configurePanel.add(exportButton,panelC);

        // The default data directory is the working directory; the chooser opens on its parent, so
        // that directory shows up as an entry that can be picked.
        monDir = new File(System.getProperty("user.dir"));
        monDirField.setText(monDir.toString());
        monDirChooser.setCurrentDirectory(monDir);
        monDirChooser.changeToParentDirectory();

        // Enter activates Change until a directory is picked, after which MonDirButtonHandler
        // makes Start the default button.
        frame.getRootPane().setDefaultButton(monDirButton);

        // Names and positions must be loaded before the table is filled, since the table rows come
        // from domNames.mbidList with the positions attached.
        domNames = readDomNames();
        domPositions = readDomPositions();

        doms = new DOMsTableData();
        // Without a names table the list of DOMs is empty.
        doms.fill(domNames == null ? new ArrayList() : domNames.mbidList,domNames,domPositions);
        // Initial sort by model column 0, then the first row is preselected so Start works without
        // a manual choice.
        doms.sort(0);
        domsTable.setModel(doms);
        if (doms.getRowCount() > 0) domsTable.setRowSelectionInterval(0,0);

//  The following timer calls the updatePlots() method every 2 seconds to keep plots current.

        updatePlotsTimer = new Timer(2000, new ActionListener() {
            // Swing timers fire on the event-dispatch thread, so updatePlots runs between the
            // button and field handlers, not alongside them.
            public void actionPerformed(ActionEvent e) { updatePlots(); }});
        updatePlotsTimer.start();
    }

//======================================================================================================
// Code called from the constructor method
//======================================================================================================

    private DOMNames readDomNames()
    {
        // Reads a nicknames.txt resource next to this class and one at the class-path root,
        // merging the root copy into the first when both exist. Any exception shows a message and
        // discards both, so the result is null on error or when neither resource is found.
        DOMNames myDOMNames = null;
        try {
            InputStream is1 = MonDisplay.class.getResourceAsStream("nicknames.txt");
            if (is1 != null) myDOMNames = new DOMNames(is1);

            InputStream is2 = MonDisplay.class.getResourceAsStream("/nicknames.txt");
            if (is2 != null) {
                DOMNames temp = new DOMNames(is2);
                if (myDOMNames == null)
                    myDOMNames = temp;
                else
                    myDOMNames.addAll(temp);
            }
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(frame,"Error while reading nicknames.txt file, will proceed without it.");
            myDOMNames = null;
        }
        return myDOMNames;
    }

    /**
     * Same two-resource lookup and merge as readDomNames, applied to positions.txt; null on any
     * failure or when neither resource exists.
     */
    private DOMPositions readDomPositions()
    {
        DOMPositions myDOMPositions = null;
        try {
            InputStream is1 = MonDisplay.class.getResourceAsStream("positions.txt");
            if (is1 != null) myDOMPositions = new DOMPositions(is1);

            InputStream is2 = MonDisplay.class.getResourceAsStream("/positions.txt");
            if (is2 != null) {
                DOMPositions temp = new DOMPositions(is2);
                if (myDOMPositions == null)
                    myDOMPositions = temp;
                else
                    myDOMPositions.addAll(temp);
            }
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(frame,"Error while reading positions.txt file, will proceed without it.");
            myDOMPositions = null;
        }
        return myDOMPositions;
    }

    /**
     * Truncates the calendar in place to local midnight of its day and returns the same object.
     */
    private Calendar setTo0000Hrs(Calendar c)
    {
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        return c;
    }

    /**
     * Sets startTime and derives t0, d0 and both time fields from it. Example: a start at 14:30
     * local time gives t0 at that day's midnight, the date field showing that day, and an hour
     * field of 52200 s / 3600 = 14.5.
     */
    public void updateTimeWindow(double newStartTime)
    {
        startTime = newStartTime;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long) (startTime*1000.0));
        c = setTo0000Hrs(c);
        d0 = new Date(c.getTimeInMillis());
        startDateField.setValue(d0);
        t0 = c.getTimeInMillis()/1000.0;
        startHourField.setValue(new Double((startTime - t0)/3600.0));
    }

    /**
     * Redraws only while running and only when the tracker reports a new last-processed time. In
     * tracking mode the start becomes that time minus the width but only moves forward: with a
     * width of 36000 s and a last time T, the start becomes T - 36000 if that is later than the
     * current start. Every plot then rebuilds its title, axes and path before one repaint.
     */
    public void updatePlots()
    {
        if (runState != RUNNING_STATE) return;
        double newLastTimeProcessed = monTracker.getLastTimeProcessed();
        if (newLastTimeProcessed == oldLastTimeProcessed) return;
        oldLastTimeProcessed = newLastTimeProcessed;
        if (slidingMode) {
            double newStartTime = newLastTimeProcessed - intervalWidthSecs;
            if (newStartTime > startTime) {
                updateTimeWindow(newStartTime);
            }
        }
//  Here is the place to code anything else that needs to be updated:
        Component[] gridContents = plotGrid.getComponents();
        // Filler BackgroundPanels and rigid areas are skipped; text-only label and axis cells
        // still run plotData, which stops after their titles and axes.
        for (int j = 0; j < gridContents.length; j++) {
            if (gridContents[j] instanceof MonDisplayPlot) {
                ((MonDisplayPlot) gridContents[j]).plotData();
            }
        }
        plotGrid.repaint();
    }

//======================================================================================================
// The createAndShowGUI() method needs to be invoked on the EDT.
//======================================================================================================

    private static void createAndShowGUI()
    {

// Create and set up the window:

        JFrame.setDefaultLookAndFeelDecorated(true);
        // Decorations must be requested before the frame and any dialog are created, since the
        // setting applies only to windows made afterwards.
        JDialog.setDefaultLookAndFeelDecorated(true);
        JFrame frame = new JFrame("MonDisplay");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

// Create and set up the content pane:

        JComponent newContentPane = new MonDisplay(frame);
        // Swing expects a content pane to be opaque so that its background gets painted.
        newContentPane.setOpaque(true);
        frame.setContentPane(newContentPane);

// Display the window:

        frame.setSize(850,700);
        frame.setVisible(true);
    }

//======================================================================================================
// Here's our "main" method:
//======================================================================================================

    public static void main(String[] args)
    {

// Schedule a job for the event-dispatching thread:
// creating and showing this application's GUI:

        SwingUtilities.invokeLater(new Runnable()
        {
            // Building the GUI inside invokeLater keeps every Swing call made during construction
            // on the event-dispatch thread.
            public void run()
            {
                createAndShowGUI();
            }
        });
    }

//==========================================================================
// Here begins the definition of auxiliary classes and their methods
//==========================================================================

//======================================================================================================
// Class for making an instance of a plot:
//======================================================================================================

    protected static class MonDisplayPlot extends PlotPanel
    {
        /**
         * A plot cell that reads the time window, vertical ranges and label level from its owning
         * MonDisplay at every refresh, so one set of owner fields drives all plots in the grid.
         */
        private final MonDisplay owner;

        /**
         * Lower-case id used for listener, name and position lookups; empty for filler and
         * axis-strip cells.
         */
        protected String mbid;
        protected int plotType=-1;

        /**
         * Both constructors start with an empty path list and null points, which plotData later
         * replaces.
         */
        public MonDisplayPlot(MonDisplay owner, String id, Insets insets, int type)
        {
            super(insets);
            this.owner = owner;
            mbid = id;
            plotType = type;
            paths = new ArrayList();
            points = null;
        }

        /**
         * Form used by the grid builder, passing title placement, whether x tick labels and axis
         * labels are drawn, and the label font size on to PlotPanel.
         */
        public MonDisplayPlot(MonDisplay owner, String id, Insets insets, int type, int plotTitlePosition,
         boolean showXTickLabels, boolean showAxisLabels, int labelFontSize)
        {
            super(insets,plotTitlePosition,showXTickLabels,showAxisLabels,labelFontSize);
            this.owner = owner;
            mbid = id;
            plotType = type;
            paths = new ArrayList();
            points = null;
        }

        public String getMBID()
        {
            return mbid;
        }

        /**
         * Titles and axes are recomputed first so text-only cells also follow window and
         * label-size changes. A plot whose id has no listener keeps an empty path list and shows
         * axes only. The listener builds the black path from t0, the window start and end, and the
         * plot type.
         */
        public void plotData()
        {
            setupTitle();
            setupAxes();

            if (isTextOnlyMode()) return;

            paths = new ArrayList();  // Remove obsolete paths if any
            Path path = new Path();
            path.color = Color.black;
            path.stroke = new BasicStroke();
            MonListener monListener = owner.monListenerList.get(mbid);
            if (monListener != null) {
                path.generalPath = monListener.makePath(owner.t0,owner.startTime,
                  owner.startTime+owner.intervalWidthSecs,plotType);
                paths.add(path);
            }
        }

        /**
         * Looks up the id and nickname by mbid, then by mbid plus "-x" when the plain lookup
         * fails; a position needs a known id. Empty strings count as absent. Parts join with " / "
         * in the order position, nickname, id: REGULAR keeps all three, SHORT drops the id,
         * SHORTER keeps the nickname only without a position. Example: SHORT with position P and
         * nickname N gives "P / N". With nothing found the bare mbid is the title.
         */
        private void setupTitle()
        {
            String titleString = null;
            String DOMid = owner.domNames.domID(mbid);
            if (DOMid == null) DOMid = owner.domNames.domID(mbid+"-x");
            String DOMnickname = owner.domNames.nickname(mbid);
            if (DOMnickname == null) DOMnickname = owner.domNames.nickname(mbid+"-x");
            String DOMposition = null;
            if (DOMid != null && owner.domPositions != null) DOMposition = owner.domPositions.position(DOMid);
            if (DOMposition != null && !DOMposition.equals("")) titleString = DOMposition;
            if (DOMnickname != null && !DOMnickname.equals("")) {
                if (owner.labelSize == REGULAR_SIZE || owner.labelSize == SHORT_SIZE || titleString == null) {
                    if (titleString == null)
                        titleString = DOMnickname;
                    else
                        titleString = titleString + " / " + DOMnickname;
                }
            }
            if (DOMid != null && !DOMid.equals("")) {
                if (owner.labelSize == REGULAR_SIZE) {
                    if (titleString == null)
                        titleString = DOMid;
                    else
                        titleString = titleString + " / " + DOMid;
                }
            }
            if (titleString == null) titleString = mbid;
            setPlotTitle(titleString);
        }

        /**
         * The horizontal range is in hours since t0: a start at 14:30 with a 10-hour width gives
         * 14.5 to 24.5, so windows crossing midnight run past 24 instead of wrapping. The vertical
         * range comes from the owner's min and max for this plot type, and the vertical label
         * shortens with the label level.
         */
        public void setupAxes()
        {
            double t1 = (owner.startTime - owner.t0)/3600.0;
            double t2 = (owner.startTime - owner.t0 + owner.intervalWidthSecs)/3600.0;
            // The date shown is d0, the start day in the short date format.
            String horAxisLabel = "Hours starting "+owner.dateFormatter.format(owner.d0);
            String verAxisLabel = "";
            // The empty type is used for blank and axis-only plots: a fixed 0 to 1 range with no
            // vertical label. Any other type leaves the limits untouched.
            if (plotType == PlotTypes.EMPTY_PLOT_TYPE) {
                double y1 = 0.0;
                double y2 = 1.0;
                setLimits(t1,t2,y1,y2);
            }
            else if (plotType == PlotTypes.RATE_PLOT_TYPE) {
                if (owner.labelSize == REGULAR_SIZE)
                    verAxisLabel = "Rate (kHz)";
                else if (owner.labelSize == SHORT_SIZE)
                    verAxisLabel = "Rate, kHz";
                else if (owner.labelSize == SHORTER_SIZE)
                    verAxisLabel = "kHz";
                double y1 = owner.minRate;
                double y2 = owner.maxRate;
                setLimits(t1,t2,y1,y2);
            }
            else if (plotType == PlotTypes.TEMPERATURE_PLOT_TYPE) {
                if (owner.labelSize == REGULAR_SIZE)
                    verAxisLabel = "Temp (C)";
                else if (owner.labelSize == SHORT_SIZE)
                    verAxisLabel = "Temp, C";
                else if (owner.labelSize == SHORTER_SIZE)
                    verAxisLabel = "deg C";
                double y1 = owner.minTemp;
                double y2 = owner.maxTemp;
                setLimits(t1,t2,y1,y2);
            }
            else if (plotType == PlotTypes.PRESSURE_PLOT_TYPE) {
                if (owner.labelSize == REGULAR_SIZE)
                    verAxisLabel = "Pressure (kPa)";
                else if (owner.labelSize == SHORT_SIZE)
                    verAxisLabel = "Pres, kPa";
                else if (owner.labelSize == SHORTER_SIZE)
                    verAxisLabel = "kPa";
                double y1 = owner.minPres;
                double y2 = owner.maxPres;
                setLimits(t1,t2,y1,y2);
            }
            else if (plotType == PlotTypes.VOLTAGE_PLOT_TYPE) {
                if (owner.labelSize == REGULAR_SIZE)
                    verAxisLabel = "Voltage (kV)";
                else if (owner.labelSize == SHORT_SIZE)
                    verAxisLabel = "HV, kV";
                else if (owner.labelSize == SHORTER_SIZE)
                    verAxisLabel = "kV";
                double y1 = owner.minVolt;
                double y2 = owner.maxVolt;
                setLimits(t1,t2,y1,y2);
            }
            setAxisLabels(horAxisLabel,verAxisLabel);
        }
    }

//======================================================================================================
// Panel that fills its background before painting its contents:
//======================================================================================================

    protected static class BackgroundPanel extends JPanel {
        private final MonDisplay owner;

        /**
         * White by default; the plot grid itself and its blank filler cells use this form.
         */
        public BackgroundPanel(MonDisplay owner) {
            this.owner = owner;
            setBackground(Color.white);
            setOpaque(true);
        }

        public BackgroundPanel(MonDisplay owner, Color c) {
            this.owner = owner;
            setBackground(c);
            setOpaque(true);
        }

        /**
         * Fills the full bounds with the background colour first and then lets JPanel paint as
         * usual, so the area under and between children is covered.
         */
        public void paint(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paint(g);
        }
    }

//======================================================================================================
// Class for handling a click in the table's header:
//======================================================================================================

    private static class TableHeaderHandler extends MouseAdapter
    {
        private final MonDisplay owner;

        private TableHeaderHandler(MonDisplay owner)
        {
            this.owner = owner;
        }
        /**
         * Maps the click's x position to a view column and then to its model index, so sorting
         * stays correct after columns are dragged; -1 means the click hit no column. After
         * sorting, row 0 is selected and the list scrolls to the top, and that selection change
         * reaches Pauser.
         */
        public void mouseClicked(MouseEvent e)
        {
            TableColumnModel colModel = ((JTableHeader)e.getSource()).getColumnModel();
            int tableColumn = colModel.getColumnIndexAtX(e.getX());
            int dataColumn = tableColumn == -1 ? -1 : colModel.getColumn(tableColumn).getModelIndex();
            if (dataColumn != -1) {
                owner.doms.sort(dataColumn);
                if (owner.doms.getRowCount() > 0) owner.domsTable.setRowSelectionInterval(0,0);
                JScrollBar vertSB = owner.domsTablePane.getVerticalScrollBar();
                if (vertSB != null) vertSB.setValue(0);
            }
        }
    }

//======================================================================================================
// Class for handling the "Start"/"Pause" button:
//======================================================================================================

    class StartButtonHandler implements ActionListener
    {
        /**
         * Acts only from RUNNING and does nothing from NEW or PAUSED, so Pauser and Export can
         * call it at any time. The button label reverts to Start so the next press resumes.
         */
        public void doPause() {
            if (runState == RUNNING_STATE) {
                monTracker.pause();
                runStateField.setText("Paused");
                runStateField.setForeground(Color.RED);
                startButton.setText("Start");
                runState = PAUSED_STATE;
            }
        }
        /**
         * Toggles between running and paused. From NEW or PAUSED it checks the fields, then reuses
         * the paused tracker only if the mode, the width and, for a fixed start, the start time
         * all still match; otherwise the old tracker exits and a new one starts. Example: pausing
         * and changing the width from 10 to 12 hours gives a new tracker, while changing only a
         * rate range resumes the old one and just rebuilds the grid.
         */
        public void actionPerformed(ActionEvent e)
        {
            boolean trackerStillValid;
            if (runState == RUNNING_STATE) {
                doPause();
            }
            else if (runState == NEW_STATE || runState == PAUSED_STATE) {
                // A rejected field leaves the run state as it was; fields committed before the
                // failing one keep their new values.
                if (!processTextFields()) return;
                int[] selectedRows = domsTable.getSelectedRows();
                if (selectedRows.length == 0) {
                    JOptionPane.showMessageDialog(frame,"No DOM selected for plot.");
                    return; }
                trackerStillValid = true;
                if (runState == NEW_STATE)
                    trackerStillValid = false;
                else {
                    if (slidingMode != monTracker.getSlidingMode() ||
                      intervalWidthSecs != monTracker.getIntervalWidth() ||
                      (!slidingMode && startTime != monTracker.getStartTime())) {
                        monTracker.exit();
                        trackerStillValid = false;
                    }
                }
                if (!trackerStillValid) {
//  If the settings for graphical interval changed, graphical interval must be recomputed:
                    if (slidingMode) {
                        // A fresh tracking-mode tracker starts one width before now, the same rule
                        // the constructor uses for the initial window.
                        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                        double newStartTime = currentTimeMillis/1000.0 - intervalWidthSecs;
                        updateTimeWindow(newStartTime);
                    }
                    // The listener list is refreshed with every new tracker, because plots find
                    // their data through it.
                    monTracker = new MonTracker(monDir,startTime,intervalWidthSecs,slidingMode);
                    monListenerList = monTracker.getMonListenerList();
                    monTracker.start();
                }
                else {
                    monTracker.unpause();
                }
                runStateField.setText("Running");
                runStateField.setForeground(Color.BLACK);
                startButton.setText("Pause");
                runState = RUNNING_STATE;
                // The grid is rebuilt only after the tracker runs; when the selection needs more
                // cells than rows times columns a message appears and the previous grid stays in
                // place.
                if (!checkSelectionAndLayout(selectedRows)) return;
                // Resetting the last-seen time makes the next updatePlots redraw even if the
                // tracker has not advanced.
                oldLastTimeProcessed = 0.0;
                updatePlots();
            }
        }
        /**
         * Drops the tracker completely so the next Start builds one from the current directory;
         * called when the directory or the subdirectory option changes.
         */
        public void setNewState()
        {
            runState = NEW_STATE;
            if (monTracker != null) monTracker.exit();
            monTracker = null;
            monListenerList = null;
            runStateField.setText("Ready");
            runStateField.setForeground(Color.BLACK);
            startButton.setText("Start");
        }
        /**
         * Reads every input in a fixed order and stops at the first bad one, focusing it and
         * naming it in a message. commitEdit throws when text does not parse, and ParameterError
         * is thrown for values that parse but break a rule, such as a width that is not positive
         * or a max not above its min; both land in the same catch. The date and hour are read only
         * in fixed-start mode.
         */
        private boolean processTextFields()
        {
            slidingMode = slidingModeButton.isSelected();
            try {
                intervalWidthField.commitEdit();
                intervalWidthSecs = 3600.0 * ((Number) intervalWidthField.getValue()).doubleValue();
                if (intervalWidthSecs <= 0.0) throw new ParameterError(MonDisplay.this);
            }
            catch (Exception ee) {
                intervalWidthField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid interval width.");
                return false;
            }
            if (!slidingMode) {
                try {
                    startDateField.commitEdit();
                    // The parsed date gives the start day, and t0 is its instant in epoch seconds.
                    d0 = (Date) startDateField.getValue();
                    Calendar c = Calendar.getInstance();
                    c.setTime(d0);
                    t0 = c.getTimeInMillis()/1000.0;
                } catch (Exception ee) {
                    startDateField.requestFocus();
                    JOptionPane.showMessageDialog(frame,"Invalid start date.");
                    return false;
                }
                try {
                    startHourField.commitEdit();
                    // The hour is not limited to 0-24: 30 on a given date starts the window at
                    // 06:00 the next day, and a negative value reaches back before that midnight.
                    startTime = t0 + 3600.0*((Number) startHourField.getValue()).doubleValue();
                } catch (Exception ee) {
                    startHourField.requestFocus();
                    JOptionPane.showMessageDialog(frame,"Invalid start hour.");
                    return false;
                }
            }
            try {
                minRateField.commitEdit();
                minRate = ((Number) minRateField.getValue()).doubleValue();
            }
            catch (Exception ee) {
                minRateField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid rate limits.");
                return false;
            }
            try {
                maxRateField.commitEdit();
                maxRate = ((Number) maxRateField.getValue()).doubleValue();
                if (maxRate <= minRate) throw new ParameterError(MonDisplay.this);
            }
            catch (Exception ee) {
                maxRateField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid rate limits.");
                return false;
            }
            try {
                minTempField.commitEdit();
                minTemp = ((Number) minTempField.getValue()).doubleValue();
            }
            catch (Exception ee) {
                minTempField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid temperature limits.");
                return false;
            }
            try {
                maxTempField.commitEdit();
                maxTemp = ((Number) maxTempField.getValue()).doubleValue();
                if (maxTemp <= minTemp) throw new ParameterError(MonDisplay.this);
            }
            catch (Exception ee) {
                maxTempField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid temperature limits.");
                return false;
            }
            try {
                minPresField.commitEdit();
                minPres = ((Number) minPresField.getValue()).doubleValue();
            }
            catch (Exception ee) {
                minPresField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid pressure limits.");
                return false;
            }
            try {
                maxPresField.commitEdit();
                maxPres = ((Number) maxPresField.getValue()).doubleValue();
                if (maxPres <= minPres) throw new ParameterError(MonDisplay.this);
            }
            catch (Exception ee) {
                maxPresField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid pressure limits.");
                return false;
            }
            try {
                minVoltField.commitEdit();
                minVolt = ((Number) minVoltField.getValue()).doubleValue();
            }
            catch (Exception ee) {
                minVoltField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid voltage limits.");
                return false;
            }
            try {
                maxVoltField.commitEdit();
                maxVolt = ((Number) maxVoltField.getValue()).doubleValue();
                if (maxVolt <= minVolt) throw new ParameterError(MonDisplay.this);
            }
            catch (Exception ee) {
                maxVoltField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid voltage limits.");
                return false;
            }
            try {
                displayNRowsField.commitEdit();
                // intValue truncates, so 2.9 rows becomes 2 before the range check.
                displayNRows = ((Number) displayNRowsField.getValue()).intValue();
                if (displayNRows < 1 || displayNRows > 12) throw new ParameterError(MonDisplay.this);
            }
            catch (Exception ee) {
                displayNRowsField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid number of rows (1-12 allowed).");
                return false;
            }
            try {
                displayNColsField.commitEdit();
                displayNCols = ((Number) displayNColsField.getValue()).intValue();
                if (displayNCols < 1 || displayNCols > 5) throw new ParameterError(MonDisplay.this);
            }
            catch (Exception ee) {
                displayNColsField.requestFocus();
                JOptionPane.showMessageDialog(frame,"Invalid number of columns (1-5 allowed).");
                return false;
            }
            return true;
        }
        /**
         * Rebuilds plotGrid for the selected DOMs. Grid column 0 is kept for DOM label cells or a
         * spacer, so plots occupy columns 1 to displayNCols. When the number of ticked quantities
         * equals the column count, each DOM gets one row with a label cell and one plot per
         * quantity across it; otherwise plots fill downward column by column. Grids of more than
         * two rows get a shared time-axis strip below instead of tick labels on each plot.
         */
        private boolean checkSelectionAndLayout(int[] selectedRows)
        {
            int totalNPlots = displayNRows*displayNCols;
            int nDisplayQuantities = 0;
            if (ratesCheckBox.isSelected()) nDisplayQuantities += 1;
            if (tempsCheckBox.isSelected()) nDisplayQuantities += 1;
            if (pressCheckBox.isSelected()) nDisplayQuantities += 1;
            if (voltsCheckBox.isSelected()) nDisplayQuantities += 1;
            // Example: rates and temperatures ticked with three DOMs need 6 cells, so 2 rows by 2
            // columns is rejected while 3 rows by 2 columns passes.
            if (nDisplayQuantities*selectedRows.length > totalNPlots) {
                JOptionPane.showMessageDialog(frame,"Not enough rows & columns for selected DOMs.");
                return false;
            }
            // Row-per-DOM layout is used exactly when the ticked quantity count equals the column
            // count.
            boolean labelColumns = false;
            if (nDisplayQuantities == displayNCols) labelColumns = true;
            // With more than two rows the per-plot x tick labels are turned off (verticalAxes
            // false) and a shared axis strip is added below instead.
            boolean horizontalAxes = false;
            if (displayNRows > 2) horizontalAxes = true;
            // In the row-per-DOM layout the label cell already names the DOM, so the plot titles
            // are switched off.
            int plotTitlePosition = PlotPanel.LEFT_POSITION;
            if (labelColumns) plotTitlePosition = PlotPanel.OFF_POSITION;
            labelSize = REGULAR_SIZE;
            int labelFontSize = 12;
            // Font and label level shrink in two steps: more than 3 rows or 2 columns gives 10
            // points and SHORT labels, more than 8 rows or 3 columns gives 9 points and SHORTER
            // labels.
            if (displayNRows > 3 || displayNCols > 2) {
                labelFontSize = 10;
                labelSize = SHORT_SIZE;
            }
            if (displayNRows > 8 || displayNCols > 3) {
                labelFontSize = 9;
                labelSize = SHORTER_SIZE; 
            }
            // Margins scale with the font size: at 12 points they are top 6, left 66, bottom 48,
            // right 30, and at 9 points integer division gives 4, 49, 36, 22. in2 keeps the full
            // left margin for label cells, in1 loses extraInsetLeft, both lose extraInsetBottom,
            // and in3, cloned before the bottom change, keeps the full bottom for the axis strip.
            Insets in1 = new Insets(labelFontSize/2,11*labelFontSize/2,4*labelFontSize,5*labelFontSize/2);
            int extraInsetLeft = 0;
            int extraInsetBottom = 0;
            if (labelColumns) extraInsetLeft = 3*labelFontSize/2;
            if (horizontalAxes) extraInsetBottom = 3*labelFontSize;
            Insets in2 = (Insets) in1.clone();  // extraInset added only for labels, not for plots
            in1.left -= extraInsetLeft;
            Insets in3 = (Insets) in1.clone();
            in1.bottom -= extraInsetBottom;
            in2.bottom -= extraInsetBottom;
            plotGrid.removeAll();
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 1;
            c.gridy = 0;
            String MBID = null;
            boolean verticalAxes = true;
            if (horizontalAxes) verticalAxes = false;
            // Placement example with 2 rows, 1 column, rates and temperatures and one DOM: rates
            // go to (1,0) and temperatures to (1,1), after which gridy reaches 2, wraps to 0 and
            // gridx moves on to 2.
            for (int j = 0; j < selectedRows.length; j++) {               
                // Selected view rows index the model directly since no row sorter is installed;
                // the id is lower-cased before any lookup.
                MBID = (String) doms.getValueAt(selectedRows[j],3);
                MBID = MBID.toLowerCase();
                // The label cell at column 0 of the DOM's row is a rate plot in text-only mode 1
                // with the wider in2 margins and zero weight, so it takes only the room its text
                // needs.
                if (labelColumns) {
                    c.gridx = 0;
                    c.gridy = j;
                    c.weightx = 0;
                    c.weighty = 0;
                    MonDisplayPlot mdp0 = new MonDisplayPlot(MonDisplay.this,MBID,in2,PlotTypes.RATE_PLOT_TYPE,
                     PlotPanel.LEFT_POSITION,false,true,labelFontSize);
                    mdp0.setTextOnlyMode(1);
                    plotGrid.add(mdp0,c);
                    c.gridx = 1;
                }
                c.weightx = 1;
                c.weighty = 1;
                if (ratesCheckBox.isSelected()) {
                    plotGrid.add(new MonDisplayPlot(MonDisplay.this,MBID,in1,PlotTypes.RATE_PLOT_TYPE,plotTitlePosition,
                     verticalAxes,true,labelFontSize),c);
                    // Row-per-DOM moves right to the next quantity; column fill moves down and
                    // wraps to the top of the next column after the last grid row.
                    if (labelColumns)
                        c.gridx += 1;
                    else {
                        c.gridy += 1;
                        if (c.gridy >= displayNRows) {
                            c.gridy = 0;
                            c.gridx += 1;
                        }
                    }
                }
                if (tempsCheckBox.isSelected()) {
                    plotGrid.add(new MonDisplayPlot(MonDisplay.this,MBID,in1,PlotTypes.TEMPERATURE_PLOT_TYPE,plotTitlePosition,
                     verticalAxes,true,labelFontSize),c);
                    if (labelColumns)
                        c.gridx += 1;
                    else {
                        c.gridy += 1;
                        if (c.gridy >= displayNRows) {
                            c.gridy = 0;
                            c.gridx += 1;
                        }
                    }
                }
                if (pressCheckBox.isSelected()) {
                    plotGrid.add(new MonDisplayPlot(MonDisplay.this,MBID,in1,PlotTypes.PRESSURE_PLOT_TYPE,plotTitlePosition,
                     verticalAxes,true,labelFontSize),c);
                    if (labelColumns)
                        c.gridx += 1;
                    else {
                        c.gridy += 1;
                        if (c.gridy >= displayNRows) {
                            c.gridy = 0;
                            c.gridx += 1;
                        }
                    }
                }
                if (voltsCheckBox.isSelected()) {
                    plotGrid.add(new MonDisplayPlot(MonDisplay.this,MBID,in1,PlotTypes.VOLTAGE_PLOT_TYPE,plotTitlePosition,
                     verticalAxes,true,labelFontSize),c);
                    if (labelColumns)
                        c.gridx += 1;
                    else {
                        c.gridy += 1;
                        if (c.gridy >= displayNRows) {
                            c.gridy = 0;
                            c.gridx += 1;
                        }
                    }
                }
            }
            int lastPlottedRow;
            int lastEmptyCol;
            int lastPlottedCol;
            if (labelColumns) {
                lastPlottedRow = selectedRows.length - 1;
                lastPlottedCol = displayNCols;
                lastEmptyCol = selectedRows.length - 1;
            }
            else {
                // Continuing the example, gridx 2 and gridy 0 step back to lastEmptyCol 1 and
                // prevGridY 1. lastPlottedRow starts at the last grid row and is cut to prevGridY
                // only when all plots fit in the first column, so a single partly used column
                // brings the axis strip up under its last plot.
                lastEmptyCol = c.gridx;
                int prevGridY = c.gridy;
                // When the last plot ended a column, c has already wrapped to row 0 of the next
                // one. Step back a column so lastEmptyCol names the column that holds the last
                // plot, and prevGridY its bottom row.
                if (prevGridY == 0) {
                    prevGridY = displayNRows - 1;
                    --lastEmptyCol;}
                else
                    --prevGridY;
                lastPlottedRow = displayNRows - 1;
                if (lastEmptyCol <= 1) lastPlottedRow = prevGridY;
                lastPlottedCol = lastEmptyCol;
            }
            c.weightx = 1;
            c.weighty = 1;
            if (!labelColumns) {
                // Fill the rest of the last partly used column. With horizontal axes, the cells
                // get empty framed plots so they line up with real plots; otherwise they
                // get blank panels. The loop ends once gridx passes displayNCols.
                while (true) {
                    // Example with 3 rows, 2 columns and four plots: plots fill (1,0) to (1,2) and
                    // (2,0); this loop puts empty framed plots at (2,1) and (2,2), wraps gridx to
                    // 3 and stops. Columns past lastEmptyCol get blank panels instead.
                    if (c.gridy > lastPlottedRow) {
                        c.gridy = 0;
                        c.gridx += 1;
                    }
                    if (c.gridx > displayNCols) break;
                    if (c.gridx <= lastEmptyCol && horizontalAxes) {
                        plotGrid.add(new MonDisplayPlot(MonDisplay.this,"",in1,PlotTypes.EMPTY_PLOT_TYPE,plotTitlePosition,false,
                          false,labelFontSize),c);
                    }
                    else {
                        plotGrid.add(new BackgroundPanel(MonDisplay.this),c);
                    }
                    ++c.gridy;
                }
            }
            // A rigid area of extraInsetLeft by extraInsetBottom in column 0, just under the last
            // plotted row, sets the label column's width and the axis row's height; it is 0 by 0
            // when neither applies.
            c.gridx = 0;
            c.gridy = lastPlottedRow + 1;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            plotGrid.add(Box.createRigidArea(new Dimension(extraInsetLeft,extraInsetBottom)),c);
            // Axis strip: one text-only empty plot per used column with x tick labels on and the
            // full-bottom in3 margins, in the row right below the last plotted row.
            if (horizontalAxes) {
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 0;
                c.weighty = 0;
                for (int m=0; m<=lastPlottedCol-1; m++) {
                    ++c.gridx;
                    MonDisplayPlot mdp0 = new MonDisplayPlot(MonDisplay.this,"",in3,PlotTypes.EMPTY_PLOT_TYPE,plotTitlePosition,true,
                      false,labelFontSize);
                    mdp0.setTextOnlyMode(3);
                    plotGrid.add(mdp0,c);
                }
            }
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            // Rows left below the strip get blank panels. With 4 rows, 2 columns and three plots
            // in one column, lastPlottedRow is 2, the strip takes row 3, and one blank row goes
            // into row 4.
            int nEmptyRows = displayNRows - 1 - lastPlottedRow;
            c.gridy = lastPlottedRow + 1;
            for (int m=0; m<=nEmptyRows-1; m++) {
                ++c.gridy;
                for (c.gridx=1; c.gridx<=displayNCols; ++c.gridx) {
                    plotGrid.add(new BackgroundPanel(MonDisplay.this),c);
                }
            }
            // validate lays out the new children at once so the next repaint draws them in place.
            plotGrid.validate();
            return true;
        }
    }

//======================================================================================================
// Listeners that cause a pause when settings or DOM selection changes:
//======================================================================================================

    class Pauser implements ActionListener, ListSelectionListener, KeyListener
    {
        /**
         * Each callback pauses only while running, so edits made while ready or paused are simply
         * read at the next Start.
         */
        public void actionPerformed(ActionEvent e) {
            if (runState == RUNNING_STATE) {
                startButtonHandler.doPause();
            }
        }
        public void valueChanged(ListSelectionEvent e) {
            if (runState == RUNNING_STATE) {
                startButtonHandler.doPause();
            }
        }
        public void keyPressed(KeyEvent e) {
        }
        public void keyReleased(KeyEvent e) {
        }
        /**
         * Only typed characters count; presses and releases of keys such as arrows or modifiers do
         * not pause.
         */
        public void keyTyped(KeyEvent e) {
            if (runState == RUNNING_STATE) {
                startButtonHandler.doPause();
            }
        }
    }

//======================================================================================================
// Dialog for exporting the displayed plots to a file:
//======================================================================================================

    class ExportButtonHandler implements ActionListener
    {
         /**
          * One dialog and one property set last across exports, so the chosen format, directory
          * and extension carry over to the next use.
          */
         ExportDialog ed = new ExportDialog();
         Properties ep = new Properties();
         String exportDirectory;
         String exportExtension;
         /**
          * The first export suggests PDF without page fitting, in the working directory.
          */
         public ExportButtonHandler()
         {
             ed.setUserProperties(ep);
             ep.setProperty("org.freehep.graphicsio.pdf.PDFGraphics2D.FitToPage","false");
             ep.setProperty("org.freehep.graphicsbase.util.export.ExportDialog.SaveAsType","Portable Document Format (.pdf)");
             exportDirectory = System.getProperty("user.dir");
             exportExtension = ".pdf";
         }
         /**
          * Pauses first so the grid stops refreshing while the dialog is open. The suggested name
          * comes from the nicknames of the first and of the last non-empty plot ids: the same DOM
          * gives its name alone, two DOMs give "first-last", and an empty result becomes
          * "display". After the dialog, the chosen file's directory and extension are kept for the
          * next suggestion; plots/run.png, for example, leaves "plots" and ".png".
          */
         public void actionPerformed(ActionEvent e)
         {
             if (domsTable.getSelectedRows().length == 0) {
                 JOptionPane.showMessageDialog(frame,"No DOM selected.");
			     return; }
             startButtonHandler.doPause();
             Component[] gridContents = plotGrid.getComponents();
             String MBID1 = "";
             String MBID2 = "";
             for (int j = 0; j < gridContents.length; j++) {
                 if (gridContents[j] instanceof MonDisplayPlot) {
                     String MBID = ((MonDisplayPlot) gridContents[j]).mbid;
                     if (MBID.equals("")) continue;
                     if (MBID1.equals(""))
                         MBID1 = MBID;
                     else
                         MBID2 = MBID;
                 }
             }
             String nickName1 = domNames.nickname(MBID1);
             if (nickName1 == null) nickName1 = MBID1;
             String nickName2 = domNames.nickname(MBID2);
             if (nickName2 == null) nickName2 = MBID2;
             String fileName;
             if (nickName1.equals(nickName2))
                 fileName = nickName1;
             else
                 fileName = nickName1+"-"+nickName2;
             if (fileName.equals("")) fileName="display";
             File filename = new File(exportDirectory,fileName+exportExtension);
             ep.setProperty("org.freehep.graphicsbase.util.export.ExportDialog.SaveAsFile",filename.toString());
             ed.showExportDialog(frame,"Export view as ...",plotGrid,fileName);
             String exportFile = ep.getProperty("org.freehep.graphicsbase.util.export.ExportDialog.SaveAsFile");
             // lastIndexOf gives -1 when there is no separator or dot, which leaves an empty
             // directory or extension.
             int k = exportFile.lastIndexOf(File.separatorChar);
             if (k < 0)
                 exportDirectory = "";
             else
                 exportDirectory = exportFile.substring(0,k);
             k = exportFile.lastIndexOf('.');
             if (k < 0)
                 exportExtension = "";
             else
                 exportExtension = exportFile.substring(k);
         }
    }

//======================================================================================================
// Exception class for user error in setting a parameter:
//======================================================================================================

    protected static class ParameterError extends Exception
    {
        /**
         * Thrown inside processTextFields only to reach the field's catch block, where a value
         * that parses but breaks a rule is handled like a parse failure.
         */
        private final MonDisplay owner;

        protected ParameterError(MonDisplay owner)
        {
            this.owner = owner;
        }
    }

//======================================================================================================
// Class for activating/deactivating the input time fields when the "fixedStartButton" is pressed or released:
//======================================================================================================

    class FixedStartButtonChecker implements ActionListener
    {
        /**
         * Registered on both radio buttons, so picking either shows or hides the date field, the
         * hour field and its label together; slidingMode itself is read only at Start.
         */
        public void actionPerformed(ActionEvent e)
        {
            boolean newState = fixedStartButton.isSelected();
            startHourField.setVisible(newState);
            startHourLabel.setVisible(newState);
            startDateField.setVisible(newState);
        }
    }

//======================================================================================================
// Class for handling change in the scanSubdirectories switch:
//======================================================================================================

    class SubdirButtonHandler implements ActionListener
    {
        /**
         * Resets to the ready state, discarding any tracker, and makes Change the Enter target
         * again.
         */
        public void actionPerformed(ActionEvent e)
        {
            scanSubdirectories = scanSubdirectoriesCheckBox.isSelected();
            startButtonHandler.setNewState();
            frame.getRootPane().setDefaultButton(monDirButton);
        }
    }

//======================================================================================================
// Class for handling the "change the Multimon directory" button:
//======================================================================================================

    class MonDirButtonHandler implements ActionListener
    {
        /**
         * Cancelling changes nothing; approving stores the directory, resets to the ready state so
         * the next Start reads from it, and makes Start the Enter target.
         */
        public void actionPerformed(ActionEvent e)
        {
            int returnVal = monDirChooser.showOpenDialog(MonDisplay.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                monDir = monDirChooser.getSelectedFile();
                monDirField.setText(monDir.toString());
                startButtonHandler.setNewState();
                frame.getRootPane().setDefaultButton(startButton);
            }     
        }
    }

}

//======================================================================================================
// End of definition of auxiliary classes
//======================================================================================================
