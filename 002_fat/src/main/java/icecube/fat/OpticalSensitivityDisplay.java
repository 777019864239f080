/*
 * Builds a Swing window that lists the lux runs found in the main display's monitoring directory
 * and time window, lets the user tick runs, and lays out optical sensitivity plots for the DOMs
 * selected in the main window's table. Search calls updateLuxRunsTable, which rebuilds the LuxRun
 * list (reusing runs with the same start time), and each LuxRun collects a rate list per board
 * from MultimonReader files plus a median temperature. Display validates the font, row and column
 * fields, requires a DOM list, a reference board and a selection, then lets PageList place a
 * header and one plot per ticked run into grids of pages and calls plotData on each plot. Export
 * writes those pages with FreeHEP, as one multi-page PDF or PS file or one EPS, GIF or PNG file
 * per page. The luxRuns list is shared by the table model, the layout step and the search merge.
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
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.gif.GIFExportFileType;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.png.PNGExportFileType;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsbase.util.export.ExportFileType;

/** Window for optical sensitivity display
 */
public class OpticalSensitivityDisplay extends JPanel {
    /**
     * Main window supplying the monitoring directory, time window, DOM list, table selection, DOM
     * names and reader maps; its frame position also sets where this window opens.
     */
    private MultimonDisplay multimonDisplay;
    /**
     * Re-read from the DOM list on every Display press; each plot gets this board's rates from the
     * same run as its reference.
     */
    private Long refMBID = null;
    /**
     * LuxRun entries in the order LuxLog returns them; the table model indexes this list by row,
     * so every replacement is followed by fireTableDataChanged.
     */
    private ArrayList luxRuns = new ArrayList();
    LuxRunsTableModel luxRunsTableModel = new LuxRunsTableModel(this);
    /**
     * Last accepted layout values, read by PageList and the plots; processTextFields stores each
     * one only after it passes its check.
     */
    int displayNRows;
    int displayNCols;
    int fontSize;
    /**
     * Pixel margins (left 65, bottom 40, top 10, right 25) passed unchanged to every plot.
     */
    Insets plotInsets;
    private JTable luxRunsTable;
    private JScrollPane luxRunsTablePane;
    private JFormattedTextField displayNRowsField, displayNColsField, fontSizeField;
    private JCheckBox domIDCheckBox, nicknameCheckBox, mbidCheckBox;
    private boolean defaultDOMIDCheckBox = true;
    private boolean defaultMBIDCheckBox = false;
    private boolean defaultNicknameCheckBox = true;
    JButton searchButton;
    JButton mainWindowButton;
    JButton displayButton;
    JButton exportButton;
    public JFrame frame;
    JPanel allPagesPanel;
    JScrollPane plotScrollPane;


    /** constructor
     */
    public OpticalSensitivityDisplay(MultimonDisplay multimonDisplay) {
	// Must be stored before createWindowAndGUI runs, since that reads the main frame's location.
	this.multimonDisplay = multimonDisplay;
	createWindowAndGUI();
    }

    /** Clears optical sensitivity display, e.g. to reset main window
     */
    public void clearDisplay() {
	// A fresh list drops every LuxRun, so the next search creates all runs and reads all rate
	// lists again instead of reusing them.
	luxRuns = new ArrayList();
	luxRunsTableModel.fireTableDataChanged();
	// With the table empty, Enter goes back to triggering Search.
	frame.getRootPane().setDefaultButton(searchButton);
	allPagesPanel.removeAll(); 
	allPagesPanel.repaint();
    } 

    /** Makes a lux run list and DOM rates data (LuxRateList objects) 
	available for runs that occured between the project start- and end-times.
     */
    private void updateLuxRunsTable() {
	// Make new lux runs list
	ArrayList newLuxRunList = (new LuxLog(multimonDisplay.moniDir, 
					      multimonDisplay.scanSubdirectories,
					      multimonDisplay.minDesiredTime,
					      multimonDisplay.maxDesiredTime)).getRunList();

	// The old list is kept so a run found again keeps its Show tick and its cached rate lists.
	ArrayList oldLuxRuns = luxRuns; // Rescue old runs
	luxRuns = new ArrayList(); 
	
	// Loop over new runs
	for (int run = 0;  run < newLuxRunList.size();  run++) {
	    LuxLog.RunData runData = (LuxLog.RunData) newLuxRunList.get(run);
	    
	    // Run over old runs and check for match, and stop if found
	    LuxRun luxRun = null;
	    // Runs are matched by exact start time. If no old run matches, luxRun ends as the last old
	    // run and oldStartTime as that run's start time, so the check below still tells a match
	    // from no match.
	    double oldStartTime = 0.0;
	    for (int oldRun = 0;  oldRun < oldLuxRuns.size();  oldRun++) {
		luxRun = (LuxRun) oldLuxRuns.get(oldRun);
		oldStartTime = luxRun.runData.startTime;
		if (oldStartTime == runData.startTime)
		    break;
	    }

	    if (oldStartTime == runData.startTime) { // If run already exists
		// Reuses the cached rate lists and reads files only for boards that are new to the DOM
		// list.
		luxRun.updateMBIDList();             // update rate list
		luxRuns.add(luxRun);                     // and add to our list
	    }                                            
	    else 
		luxRuns.add(new LuxRun(runData));        // otherwise create
                                                         // and add new run
	}
	luxRunsTableModel.fireTableDataChanged();
    }

    /** Creates, initializes, and displays the Optical Sensitivity Display GUI
     */
    private void createWindowAndGUI () {
	// create and set up the window
	frame = new JFrame("Optical Sensitivity");
	// The panel itself is the frame's content; HIDE_ON_CLOSE hides the window rather than
	// disposing it, so its runs, fields and plots remain when it is shown again.
	frame.setContentPane(this);
	frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	setOpaque(true);

	// setup the layout
	setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();

	// make the control button panel
	JPanel buttonsPanel = new JPanel();
	// Fixed 350-pixel control column with weightx 0, so only the plot scroll pane (weightx 1)
	// takes extra width.
	buttonsPanel.setPreferredSize(new Dimension(350,0));
	buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
	buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
	c.fill = GridBagConstraints.VERTICAL;
	c.weightx = 0.0; c.weighty = 1.0;
	add(buttonsPanel, c);

	// set up plot pane insets
	plotInsets = new Insets(0,0,0,0);
	plotInsets.left = 65; plotInsets.bottom = 40; 
	plotInsets.top = 10; plotInsets.right = 25;

	// panel for multipage display
	allPagesPanel = new JPanel();

	// scroll pane to hold panel
	plotScrollPane = new JScrollPane(allPagesPanel, 
					 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
					 JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	add(plotScrollPane, c);


	// will need to know the standard button size
	Dimension dim = (new JButton("XXXXXXX")).getPreferredSize();
	// Unused height of a default text field.
	int fieldHeight = (int) (new JTextField()).getPreferredSize().getHeight();

	// make search controls button/panel
	searchButton = new JButton("Search");
	searchButton.addActionListener(new SearchButtonHandler());
	searchButton.setFocusable(false);
	JPanel upperButtonPanel = new JPanel();
	upperButtonPanel.setLayout(new BoxLayout(upperButtonPanel, BoxLayout.Y_AXIS));
	upperButtonPanel.setBorder(BorderFactory.createTitledBorder
				   (BorderFactory.createLineBorder(Color.gray),
				    "List Lux Runs"));
	JPanel upperButtonHolder = new JPanel();
	upperButtonHolder.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
	upperButtonHolder.setLayout(new BoxLayout(upperButtonHolder, BoxLayout.X_AXIS));
	// Glue pushes the Search button to the right edge of its titled box.
	upperButtonHolder.add(Box.createHorizontalGlue());
	// All main buttons share the preferred size of a button labelled with seven X's, so they line
	// up.
	searchButton.setPreferredSize(dim);
	upperButtonHolder.add(searchButton);
	upperButtonPanel.add(upperButtonHolder);
	buttonsPanel.add(upperButtonPanel);

	// create table model for lux run list
	luxRunsTable = new JTable();
	// Rows cannot be selected; the only interaction is the editable Show checkbox column.
	luxRunsTable.setRowSelectionAllowed(false);
	luxRunsTable.setModel(luxRunsTableModel);
	luxRunsTable.getColumnModel().getColumn(0).setPreferredWidth(100);
	luxRunsTable.getColumnModel().getColumn(1).setPreferredWidth(200);
	luxRunsTable.getColumnModel().getColumn(2).setPreferredWidth(100);

	// create lower button panel
	JPanel lowerButtonPanel = new JPanel();
	lowerButtonPanel.setLayout(new BoxLayout(lowerButtonPanel, BoxLayout.X_AXIS));
	lowerButtonPanel.setBorder(BorderFactory.createTitledBorder
				   (BorderFactory.createLineBorder(Color.gray),
				    "Select Lux Runs"));
	JPanel lowerButtonHolder = new JPanel();
	lowerButtonHolder.setLayout(new BoxLayout(lowerButtonHolder, BoxLayout.Y_AXIS));
	lowerButtonHolder.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
	luxRunsTable.setFocusable(false);
	luxRunsTablePane = new JScrollPane(luxRunsTable);
	luxRunsTablePane.setFocusable(false);
	lowerButtonHolder.add(luxRunsTablePane);
	lowerButtonPanel.add(lowerButtonHolder);
	lowerButtonPanel.add(Box.createHorizontalGlue());
	// The large preferred size lets the runs table take most of the control column's height.
	lowerButtonPanel.setPreferredSize(new Dimension(500,1000));
	buttonsPanel.add(lowerButtonPanel);

	// make buttons that send commands to main display
	mainWindowButton = new JButton("Main");
	// Only brings the main frame back to the screen, where DOMs are selected for plotting.
	mainWindowButton.addActionListener(new MainWindowButtonHandler());
	mainWindowButton.setFocusable(false);

	JPanel mainWindowPanel = new JPanel();
	mainWindowPanel.setLayout(new BoxLayout(mainWindowPanel, BoxLayout.Y_AXIS));
	mainWindowPanel.setBorder(BorderFactory.createTitledBorder
				  (BorderFactory.createLineBorder(Color.gray),
				   "Select DOMs in Main Window"));
	JPanel mainWindowButtonHolder = new JPanel();
	mainWindowButtonHolder.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));
	mainWindowButtonHolder.setLayout(new BoxLayout(mainWindowButtonHolder, BoxLayout.X_AXIS));
	mainWindowButtonHolder.add(Box.createHorizontalGlue());
	mainWindowButton.setPreferredSize(dim);
	mainWindowButtonHolder.add(mainWindowButton);
	mainWindowPanel.add(mainWindowButtonHolder);
	buttonsPanel.add(mainWindowPanel);

	// make button and textfields for display controls etc
	domIDCheckBox = new JCheckBox("DOM ID", defaultDOMIDCheckBox);
	mbidCheckBox = new JCheckBox("MBID", defaultMBIDCheckBox);
	nicknameCheckBox = new JCheckBox("Nickname", defaultNicknameCheckBox);
	domIDCheckBox.setFocusable(false);
	mbidCheckBox.setFocusable(false);
	nicknameCheckBox.setFocusable(false);

	// DecimalFormat("#") makes the fields accept whole numbers; the defaults of 3 rows, 2 columns
	// and 10 pt are written both to the fields and to the fields read by the layout.
	displayNRowsField = new JFormattedTextField(new DecimalFormat("#"));
	displayNRows = 3;
	displayNRowsField.setValue(new Integer(displayNRows));
	displayNColsField = new JFormattedTextField(new DecimalFormat("#"));
	displayNCols = 2;
	displayNColsField.setValue(new Integer(displayNCols));
	fontSizeField = new JFormattedTextField(new DecimalFormat("#"));
	fontSize = 10;
	fontSizeField.setValue(new Integer(fontSize));

	displayButton = new JButton("Display");
	// The handler is a static nested class, so it is given this display explicitly.
	displayButton.addActionListener(new DisplayButtonHandler(this));
	displayButton.setFocusable(false);

	exportButton = new JButton("Export");
	exportButton.addActionListener(new ExportButtonHandler());
	exportButton.setFocusable(false);
	
	JPanel displayControlsPanel = new JPanel();
	displayControlsPanel.setLayout(new GridBagLayout());
	displayControlsPanel.setBorder(BorderFactory.createTitledBorder
				       (BorderFactory.createLineBorder(Color.gray),
					"Configure Display"));
	GridBagConstraints cPanel = new GridBagConstraints();
	cPanel.fill = GridBagConstraints.HORIZONTAL;
	cPanel.anchor = GridBagConstraints.WEST;
	buttonsPanel.add(displayControlsPanel);

	// Row 0 holds invisible spacers that set minimum widths for the four columns (30, 80, 80 and
	// 120 pixels), and column 4 holds spacers that give rows 1 to 3 a height of 30 pixels.
	cPanel.weightx = 1.0; cPanel.weighty = 0.0;
	cPanel.gridx = 0;
	displayControlsPanel.add(Box.createRigidArea(new Dimension(30,0)), cPanel);
	cPanel.gridx = 1; displayControlsPanel.add(Box.createRigidArea(new Dimension(80,0)), cPanel);
	cPanel.gridx = 2; displayControlsPanel.add(Box.createRigidArea(new Dimension(80,0)), cPanel);
	cPanel.gridx = 3; displayControlsPanel.add(Box.createRigidArea(new Dimension(120,0)), cPanel);
	cPanel.weightx = 0.0; cPanel.weighty = 1.0;
	cPanel.gridx = 4; cPanel.gridy = 1;
	displayControlsPanel.add(Box.createRigidArea(new Dimension(0,30)), cPanel);
	cPanel.gridy = 2;
	displayControlsPanel.add(Box.createRigidArea(new Dimension(0,30)), cPanel);
	cPanel.gridy = 3;
	displayControlsPanel.add(Box.createRigidArea(new Dimension(0,30)), cPanel);
	cPanel.weightx = 0.0; cPanel.weighty = 0.0;
	cPanel.gridy = 1;
	cPanel.gridx = 0; 
	cPanel.insets = new Insets(0,6,0,3);
	displayControlsPanel.add(fontSizeField, cPanel);
	cPanel.gridx = 1; 
	cPanel.insets = new Insets(0,3,0,3);
	displayControlsPanel.add(new JLabel("pt font"), cPanel);
	cPanel.gridx = 2; 
	displayControlsPanel.add(domIDCheckBox, cPanel);
	cPanel.gridy = 2;
	cPanel.gridx = 0; 
	cPanel.insets = new Insets(0,6,0,3);
	displayControlsPanel.add(displayNRowsField, cPanel);
	cPanel.gridx = 1; 
	cPanel.insets = new Insets(0,3,0,3);
	displayControlsPanel.add(new JLabel("rows   "), cPanel);
	cPanel.gridx = 2; 
	displayControlsPanel.add(mbidCheckBox, cPanel);
	cPanel.gridx = 3; 
	// Display and Export sit at the right edge at their natural size; anchor and fill are set back
	// afterwards for the next row's fields.
	cPanel.anchor = GridBagConstraints.EAST; cPanel.fill = GridBagConstraints.NONE;
	cPanel.insets = new Insets(0,3,0,6);
	// Minimum, maximum and preferred sizes are all pinned so GridBagLayout neither stretches nor
	// shrinks the button.
	displayButton.setMinimumSize(dim);
	displayButton.setMaximumSize(dim);
	displayButton.setPreferredSize(dim);
	displayControlsPanel.add(displayButton, cPanel);
	cPanel.anchor = GridBagConstraints.WEST; cPanel.fill = GridBagConstraints.HORIZONTAL;
	cPanel.gridy = 3;
	cPanel.gridx = 0; 
	cPanel.insets = new Insets(0,6,0,3);
	displayControlsPanel.add(displayNColsField, cPanel);
	cPanel.gridx = 1; 
	cPanel.insets = new Insets(0,3,0,3);
	displayControlsPanel.add(new JLabel("columns"), cPanel);
	cPanel.gridx = 2; 
	displayControlsPanel.add(nicknameCheckBox, cPanel);
	cPanel.gridx = 3; 
	cPanel.anchor = GridBagConstraints.EAST; cPanel.fill = GridBagConstraints.NONE;
	cPanel.insets = new Insets(0,3,3,6);
	exportButton.setMinimumSize(dim);
	exportButton.setMaximumSize(dim);
	exportButton.setPreferredSize(dim);
	displayControlsPanel.add(exportButton, cPanel);

	//Display the window.
	frame.setSize(875, 750);
	// Opens 40 pixels to the right of the main window's top-left corner, at the same height.
	Point mainLoc = multimonDisplay.frame.getLocation();
	int xx = (int) mainLoc.getX() + 40;
	int yy = (int) mainLoc.getY();
	frame.setLocation(xx, yy);
	frame.setVisible(true);
	// At start Enter triggers Search; SearchButtonHandler later switches it to Display.
	frame.getRootPane().setDefaultButton(searchButton);
    }



    /**
     * Opaque panel that fills its whole area with its white background; used for each page and for
     * empty grid cells, so screen and exported pages show white wherever no plot sits.
     */
    protected static class BackgroundPanel extends JPanel {
	private final OpticalSensitivityDisplay display;

	public BackgroundPanel(OpticalSensitivityDisplay display) {
	    this.display = display;
	    setBackground(Color.white);
	    setOpaque(true);
	}
	public void paintComponent(Graphics g) {
	    g.setColor(getBackground());
	    g.fillRect(0,0,getWidth(),getHeight());
	}
    }


    /**
     * Lays panels out row by row on a fixed array of pages, using cPage as a cursor for the next
     * free cell and pageNum for the current page; displayNRows and displayNCols set the grid size.
     */
    private class PageList {
	JPanel [] pages;
	int pageNum = 0;
	GridBagConstraints cPage = new GridBagConstraints();

	/**
	 * Replaces everything in allPagesPanel with nPages pages stacked in one column, each sized to
	 * the scroll pane's visible area so that one page fills the view.
	 */
	public PageList (int nPages) {
	    allPagesPanel.removeAll();
	    allPagesPanel.setLayout(new GridLayout(nPages, 1));
	    pages = new JPanel [nPages];
	    for (int page = 0;  page < nPages;  page++) { 
		pages[page] = new BackgroundPanel(OpticalSensitivityDisplay.this);
		Dimension dim = plotScrollPane.getViewport().getExtentSize();
		pages[page].setPreferredSize(dim);
		pages[page].setLayout(new GridBagLayout());
		allPagesPanel.add(pages[page]);
	    }
	    cPage.fill = GridBagConstraints.BOTH;
	    cPage.weightx = 1.0; cPage.weighty = 1.0;
	    cPage.gridx = 0;  cPage.gridy = 0;
	}

	/**
	 * Fills cells left to right, then top to bottom. With 2 columns and 3 rows, the sixth panel
	 * moves the cursor from (1,2) to (0,3), which wraps to cell (0,0) of the next page.
	 */
	public void addPanel(JPanel panel) {
	    pages[pageNum].add(panel, cPage);
	    cPage.gridx++;
	    if (cPage.gridx >= displayNCols) {
		cPage.gridy++;
		cPage.gridx= 0;
	    }
	    if (cPage.gridy >= displayNRows) {
		pageNum++;
		cPage.gridx= 0;  cPage.gridy = 0;
	    }
	}

	/**
	 * Places a panel spanning gridwidth cells; gridwidth is reset to 1 at once so later panels
	 * take single cells. A span of displayNCols uses a whole row.
	 */
	public void addPanel(JPanel panel, int gridwidth) {
	    cPage.gridwidth = gridwidth;
	    pages[pageNum].add(panel, cPage);
	    cPage.gridwidth = 1;
	    cPage.gridx+= gridwidth;
	    if (cPage.gridx >= displayNCols) {
		cPage.gridy++;
		cPage.gridx= 0;
	    }
	    if (cPage.gridy >= displayNRows) {
		pageNum++;
		cPage.gridx= 0;  cPage.gridy = 0;
	    }
	}

	/**
	 * Pads the rest of the current page with white panels and moves to a fresh page, so the next
	 * DOM starts at the top of a page. At cell (0,0) of a page it adds nothing, so no blank page
	 * appears.
	 */
	public void fillAnyBlankSpaces() {
	    if (cPage.gridx > 0 || cPage.gridy > 0) {
		while (cPage.gridy < displayNRows) {
		    pages[pageNum].add(new BackgroundPanel(OpticalSensitivityDisplay.this), cPage);
		    cPage.gridx++;
		    if (cPage.gridx >= displayNCols) {
			cPage.gridy++;
			cPage.gridx= 0;
		    }
		}
		pageNum++;
		cPage.gridx= 0;  cPage.gridy = 0;
	    }
	}
    }



    /**
     * Validates the inputs, builds the pages of headers and plots for the selected DOMs and ticked
     * runs, then has each plot draw its data.
     */
    static class DisplayButtonHandler implements ActionListener {
	private final OpticalSensitivityDisplay display;

	DisplayButtonHandler(OpticalSensitivityDisplay display) {
	    this.display = display;
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own dialog; the wait cursor
	 * is set only after all checks have passed.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
	    // process textfield input parameters
	    if (!processTextFields())
		return;

	    // make sure that doms have been loaded
	    if (display.multimonDisplay.doms == null) {
		JOptionPane.showMessageDialog
		    ( display.frame, "No DOMs listed.");
		return;
	    }
	    
	    // make sure that reference MBID is specified
	    display.refMBID = display.multimonDisplay.doms.getRefMBID();
	    // Without a reference board no plot can be built, since each plot compares a board's rates
	    // with the reference's.
	    if (display.refMBID == null) {
		JOptionPane.showMessageDialog
		    ( display.frame, "No reference PMT board found.");
		return;
	    }
	    
	    // make sure that something is selected
	    int[] selectedRows = display.multimonDisplay.domsTable.getSelectedRows();
	    // Selection rows are read from the main window's DOM table.
	    if (selectedRows.length == 0) {
		JOptionPane.showMessageDialog
		    ( display.frame, "No DOM selected for plot.");
		return;
	    }
	    
	    // everything OK, so show the wait cursor while plotting
	    display.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));  

	    // Check selection and initialize border constraints
	    if (!checkSelectionAndLayout(selectedRows))
		return;

	    // Make selected plots and GUI updates
	    Component [] pages = display.allPagesPanel.getComponents();
	    // Plots are created in checkSelectionAndLayout and asked to draw only after the layout has
	    // been validated there; non-plot cells such as headers and fillers are skipped.
	    for (int page = 0;  page < pages.length;  page++) { 
		if (!(pages[page] instanceof JPanel))
		    continue;
		Component [] components = ((JPanel) pages[page]).getComponents();
		for (int i = 0;  i < components.length;  i++) {
		    if (!(components[i] instanceof OpticalSensitivityPlot))
			continue;
		    OpticalSensitivityPlot plot = (OpticalSensitivityPlot) components[i];
		    plot.plotData();
		}
	    }

	    display.frame.setCursor(Cursor.getDefaultCursor());
	    display.allPagesPanel.repaint();
	}

	/**
	 * Reads font size, rows and columns in that order. commitEdit throws when the text cannot be
	 * parsed, and out-of-range values throw ParameterError; both reach the same catch, which
	 * focuses the field and shows a message. Values accepted before a failing field stay stored.
	 */
	private boolean processTextFields() {
	    try {
		display.fontSizeField.commitEdit();
		display.fontSize = ((Number) display.fontSizeField.getValue()).intValue();
		if (display.fontSize < 1)
		    throw new ParameterError(this);
	    }
	    catch (Exception e) {
		display.fontSizeField.requestFocus();
		JOptionPane.showMessageDialog
		    (display.frame, "Font size too small.");
		return false;
	    }

	    try {
		display.displayNRowsField.commitEdit();
		display.displayNRows = ((Number) display.displayNRowsField.getValue()).intValue();
		if (display.displayNRows < 1)
		    throw new ParameterError(this);
	    }
	    catch (Exception e) {
		display.displayNRowsField.requestFocus();
		JOptionPane.showMessageDialog
		    (display.frame, "Invalid number of rows (must be at least 1).");
		return false;
	    }

	    try {
		display.displayNColsField.commitEdit();
		display.displayNCols = ((Number) display.displayNColsField.getValue()).intValue();
		// Columns are limited to 1 to 4, rows only to at least 1.
		if (display.displayNCols < 1 || display.displayNCols > 4)
		    throw new ParameterError(this);
	    }
	    catch (Exception e) {
		display.displayNColsField.requestFocus();
		JOptionPane.showMessageDialog
		    (display.frame, "Invalid number of columns (1-4 allowed).");
		return false;
	    }
	    return true;
	}


	/**
	 * Carries no message; thrown only to route out-of-range values into the field's catch block.
	 */
	private static class ParameterError extends Exception {
	    private final DisplayButtonHandler handler;

	    private ParameterError(DisplayButtonHandler handler) {
		this.handler = handler;
	    }
	}


	/**
	 * Sizes the page list, then for each selected DOM adds a full-width header followed by one
	 * plot per ticked run, starting every DOM on a new page.
	 */
	private boolean checkSelectionAndLayout(int [] selectedDomRows) {
	    // Count number of plots
	    int displaysPerPage = display.displayNRows * display.displayNCols;
	    int nRuns = 0;
	    for (int run = 0;  run < display.luxRuns.size();  run++) {
		LuxRun luxRun = (LuxRun) display.luxRuns.get(run);
		if (luxRun.isVisible.booleanValue())
		    nRuns++;
	    }
	    // The header uses one full row, counted as displayNCols cells. Example: 3 rows by 2
	    // columns gives 6 cells per page; 5 ticked runs need 5 + 2 = 7 cells, so (7 + 5) / 6 = 2
	    // pages per DOM.
	    int neededCols = nRuns + display.displayNCols;
	    int nPlotPages 
		= selectedDomRows.length * ((neededCols + displaysPerPage - 1) / displaysPerPage);

	    // Make and configure pages
	    PageList pageList = display.new PageList(nPlotPages);
		
	    // Loop over selected DOM's 
	    for (int row = 0;  row < selectedDomRows.length;  row++) {
		// The selected table row index is turned into a board MBID through the DOM list.
		Long domMBID = display.multimonDisplay.doms.getMBIDAt(selectedDomRows[row]);

		// First add header for DOM plots
		OpticalSensitivityText headerText 
		    = new OpticalSensitivityText(domMBID, display.multimonDisplay.domNames);
		headerText.setFontSize(display.fontSize);
		headerText.setDOMNamingPreferences
		    (display.domIDCheckBox.isSelected(), 
		     display.mbidCheckBox.isSelected(), 
		     display.nicknameCheckBox.isSelected());
		headerText.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
		// The header spans all columns, so plots start on the next row.
		pageList.addPanel(headerText, display.displayNCols);
		
		// Loop over selected Lux runs and configure plot
		for (int run = 0;  run < display.luxRuns.size();  run++) {
		    LuxRun luxRun = (LuxRun) display.luxRuns.get(run);
		    if (!luxRun.isVisible.booleanValue())
			continue;
		    
		    // Either list may be null when the run has no data for that board, because
		    // updateMBIDList stores only boards with a rate list.
		    MultimonReader.LuxRateList domRates 
			= (MultimonReader.LuxRateList) luxRun.domRates.get(domMBID);
		    MultimonReader.LuxRateList refDomRates 
			= (MultimonReader.LuxRateList) luxRun.domRates.get(display.refMBID);

		    OpticalSensitivityPlot plot 
			= new OpticalSensitivityPlot(domMBID, display.refMBID, domRates, refDomRates, 
						     display.multimonDisplay.domNames, display.plotInsets);
		    plot.setFontSize(display.fontSize);
		    plot.setDOMNamingPreferences
			(display.domIDCheckBox.isSelected(), 
			 display.mbidCheckBox.isSelected(), 
			 display.nicknameCheckBox.isSelected());
		    pageList.addPanel(plot);

		    // The header is given each plot of its DOM in the same order as the plots are laid
		    // out.
		    headerText.addPlot(plot);
		}

		// Pads out the DOM's last page so the next DOM begins on a fresh page.
		pageList.fillAnyBlankSpaces();
	    }

	    pageList.fillAnyBlankSpaces();
	    // Validation lays out the new pages and refreshes the scroll bars before the plots are
	    // drawn.
	    display.allPagesPanel.validate();
	    display.plotScrollPane.validate();
	    return true;
	}
    }




    /**
     * Shows the main window again so DOMs can be selected there.
     */
    class MainWindowButtonHandler implements ActionListener {
	public void actionPerformed(ActionEvent actionEvent) {
	    multimonDisplay.frame.setVisible(true);
	}
    }




    /**
     * Rebuilds the run table, clears any plots made from the earlier list, and makes Enter trigger
     * Display.
     */
    class SearchButtonHandler implements ActionListener {
	public void actionPerformed(ActionEvent actionEvent) {
	    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));  
	    updateLuxRunsTable();
	    allPagesPanel.removeAll();
	    allPagesPanel.repaint();
	    frame.getRootPane().setDefaultButton(displayButton);
	    frame.setCursor(Cursor.getDefaultCursor());
	}
    }





    /**
     * The chooser and format panel are built once, and the last directory and extension are kept
     * between exports to prefill the next dialog.
     */
    class ExportButtonHandler implements ActionListener {

	JPanel fileFormatPanel = new JPanel();
	JCheckBox separateFilesCheckBox;
	JFileChooser fileChooser;
	String exportDirectory;
	String exportExtension;
	
	ExportButtonHandler() {
	    fileFormatPanel.setLayout(new BoxLayout(fileFormatPanel, BoxLayout.Y_AXIS));
	    fileFormatPanel.setBorder(BorderFactory.createTitledBorder
				      (BorderFactory.createLineBorder(Color.gray),
				       "File format"));
	    separateFilesCheckBox = new JCheckBox("One file per plot");
	    separateFilesCheckBox.setFocusable(false);
	    fileFormatPanel.add(separateFilesCheckBox);
	    fileChooser = new JFileChooser();
	    fileChooser.setDialogTitle("Export as pdf, ps, eps, gif, png");
	    // Starts in the working directory, the absolute path of an empty File.
	    exportDirectory = (new File("")).getAbsolutePath();
	    exportExtension = ".png";
	}
	
	public void actionPerformed(ActionEvent e) {

	    // Find first and last plotted MBID
	    Component [] pages = allPagesPanel.getComponents();
	    Long firstMBID = null;
	    Long lastMBID = null;
	    for (int page = 0;  page < pages.length;  page++) { 
		if (!(pages[page] instanceof JPanel))
		    continue;
		Component [] components = ((JPanel) pages[page]).getComponents();
		for (int i = 0;  i < components.length;  i++) {
		    if (!(components[i] instanceof OpticalSensitivityPlot))
			continue;
		    OpticalSensitivityPlot plot = (OpticalSensitivityPlot) components[i];
		    Long mbid = plot.getMBID();
		    if (firstMBID == null)
			firstMBID = mbid;
		    lastMBID = mbid;
		}
	    }
	    
	    // If plot list is empty, there's nothing to plot, so return
	    if (firstMBID == null) {
		JOptionPane.showMessageDialog(frame, "No plot to export.");
		return;
	    }

	    // Otherwise plot pages to selected graphics file
	    String initialFileName = multimonDisplay.exportName(firstMBID);
	    
	    // Example: plots for two DOMs give exportName(first) + "-" + exportName(last) + ".png"; a
	    // single DOM gives only its own name.
	    if (!firstMBID.equals(lastMBID))
		initialFileName = initialFileName + "-" + multimonDisplay.exportName(lastMBID);
    	    
	    
	    fileChooser.setSelectedFile(new File(exportDirectory, initialFileName + exportExtension));

	    int returnVal = fileChooser.showSaveDialog(frame);
	    if (returnVal != JFileChooser.APPROVE_OPTION)
		return;
	    
	    File file = fileChooser.getSelectedFile();
	    // The chosen directory becomes the starting point of the next export.
	    exportDirectory = file.getParent();
	    String fileName = file.getName();
	    
	    String extension = "";
	    // The extension is taken from the last dot: "run.a.pdf" gives ".pdf" and base name
	    // "run.a"; a name with no dot gives an empty extension, which ends in the unknown-format
	    // message below.
	    int dotIndex = fileName.lastIndexOf('.');
	    if (dotIndex >= 0)
		extension = fileName.substring(dotIndex);
	    String baseName;
	    if (dotIndex >= 0)
		baseName = fileName.substring(0, dotIndex);
	    else
		baseName = fileName;
	    // Stored before the format check, so the next dialog proposes the extension typed this
	    // time.
	    exportExtension = extension;

	    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));  
	    
	    
	    VectorGraphics g = null;
	    ExportFileType exportFileType = null;
	    Properties properties = new Properties();
	    // Every page is written at the size of the first page; pages is not empty because a plot
	    // was found above.
	    Dimension pageSize = pages[0].getSize(new Dimension());
	    
	    try {
		// Extensions are compared in lower case, so ".PNG" works too. PDF and PS get a multi-page
		// graphics object; EPS, GIF and PNG get an export type that writes one page per file.
		if (extension.toLowerCase().equals(".pdf"))
		    g = new PDFGraphics2D(file, pageSize);
		else if (extension.toLowerCase().equals(".ps"))
		    g = new PSGraphics2D(file, pageSize);
		else if (extension.toLowerCase().equals(".eps"))
		    exportFileType = new EPSExportFileType();		
		else if (extension.toLowerCase().equals(".gif"))
		    exportFileType = new GIFExportFileType();
		else if (extension.toLowerCase().equals(".png"))
		    exportFileType = new PNGExportFileType();
		else {
		    JOptionPane.showMessageDialog(frame, 
			"Unknown graphics format.  Use pdf, ps, eps, gif, or png.");
		    frame.setCursor(Cursor.getDefaultCursor());
		    return;
		}
	    }
	    catch (FileNotFoundException ex) {
		JOptionPane.showMessageDialog(frame, 
					      "Graphics file could not be written, FileNotFoundException.");
		frame.setCursor(Cursor.getDefaultCursor());
		return;
	    }
	    
	    try {
		if (g == null) { // one file per page; multipage only in pdf & ps
		    for (int page = 0;  page < pages.length;  page++) { 
			// Several pages get numbered names: base "plots", 3 pages, ".png" gives plots-1.png,
			// plots-2.png and plots-3.png; a single page keeps the chosen file name.
			if (pages.length > 1)
			    file = new File(exportDirectory, 
						 baseName + "-" + (page+1) + extension);
			exportFileType.exportToFile(file, pages[page], 
					       frame, properties, null);		
		    }
		}
		else {
		    // Multi-page mode is set before startExport; each page is then opened, printed into
		    // the graphics object with its children, and closed, and endExport finishes the
		    // document.
		    MultiPageDocument multiPageDocument = (MultiPageDocument) g;
		    multiPageDocument.setMultiPage(true);
		    g.startExport();
		    
		    for (int page = 0;  page < pages.length;  page++) {
			multiPageDocument.openPage(pages[page]);
			pages[page].print(g);
			multiPageDocument.closePage();
		    }
		    g.endExport();
		}
	    }
	    catch (IOException ex) {
		// The document is ended, so its file is closed.
		if (g != null)
		    g.endExport();
		// Shown once the document is ended; pages written before the error stay as they are.
		JOptionPane.showMessageDialog(frame, 
					      "Error while writing graphics.");	    
	    }    
	    frame.setCursor(Cursor.getDefaultCursor());
	}		
    }





    /**
     * Read-only view of the display's luxRuns list apart from the Show column, whose edits are
     * stored back into the LuxRun.
     */
    private static class LuxRunsTableModel extends AbstractTableModel {
	private DateFormat dateTimeFormatter;
	private DecimalFormat tempFormatter;
	private final OpticalSensitivityDisplay display;

	private LuxRunsTableModel(OpticalSensitivityDisplay display) {
	    this.display = display;
	    // Dates display as year.month.day-hour:minute, temperatures with one decimal.
	    dateTimeFormatter = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
	    tempFormatter = new DecimalFormat("0.0");
	}
	public int getColumnCount() {return 3;}
	public int getRowCount() {return display.luxRuns.size();}
	public String getColumnName(int col) { 
	    if (col == 0) return "Show"; 
	    else if (col == 1) return "Date"; 
	    else if (col == 2) return "Temp (\u00B0C)"; 
	    else return null;
	}
	public Object getValueAt(int row, int col) {
	    LuxRun currentLuxRun = (LuxRun) display.luxRuns.get(row);
	    // Returns the Boolean object itself; getColumnClass makes the table render it as a
	    // checkbox.
	    if (col == 0) return currentLuxRun.isVisible; 
	    else if (col == 1) {
		return dateTimeFormatter.format(currentLuxRun.date);
	    }
	    else if (col == 2) {
		// NaN is what updateMBIDList stores when no non-reference board has data for the run.
		if (Double.isNaN(currentLuxRun.temperature))
		    return "no data";
		else
		    return tempFormatter.format(currentLuxRun.temperature);
	    }
	    else return null;
	}
	public void setValueAt(Object value, int row, int col) {
	    LuxRun currentLuxRun = (LuxRun) display.luxRuns.get(row);
	    // The tick lives in the LuxRun, so it survives later searches because runs with the same
	    // start time are reused.
	    if (col == 0) currentLuxRun.isVisible = (Boolean) value;
	}
	public Class getColumnClass (int col) {
	    // Boolean gives the Show column a checkbox renderer and editor.
	    if (col == 0) return Boolean.class;
	    else if (col == 1) return String.class;
	    else if (col == 2) return String.class;
	    else return null;
	}

	/**
	 * Only the Show column can be edited.
	 */
	public boolean isCellEditable(int row, int col) {
	    if (col == 0) return true; else return false;	    
	}

    }



    /**
     * One lux run from LuxLog with its Show tick, start date, median temperature and a map from
     * board MBID to that board's LuxRateList for the run.
     */
    private class LuxRun {
	public LuxLog.RunData runData;
	public Boolean isVisible;
	public Date date;
	public double temperature;
	public HashMap domRates;

	public LuxRun(LuxLog.RunData runData) {
	    this.runData = runData;
	    isVisible = new Boolean(false);
	    // Start time is in seconds and Date takes milliseconds: 1.5e9 s becomes 1.5e12 ms.
	    date = new Date((long) (1000.0 * runData.startTime));
	    domRates = new HashMap();
	    updateMBIDList();
	}

	/**
	 * Rebuilds the MBID-to-rate map for the current DOM list, reusing lists already read and
	 * reading files only for new boards; boards dropped from the DOM list are dropped from the
	 * map. Also recomputes the median temperature.
	 */
	public void updateMBIDList() {
	    // Every board's temperature counts toward the median, equal ones included.
	    ArrayList temperatures = new ArrayList();
	    HashMap oldDOMRates = domRates;
	    domRates = new HashMap();
	    // With no DOM list the map stays empty and the temperature becomes NaN.
	    Long [] mbids = new Long [0];
	    if (multimonDisplay.doms != null)
		mbids = multimonDisplay.doms.getMBIDList();
	    for (int mb = 0;  mb < mbids.length;  mb++) {
		Long mbid = mbids[mb];

		// If we've already processed this MBID before, re-use old data
		MultimonReader.LuxRateList rateList 
		    = (MultimonReader.LuxRateList) oldDOMRates.get(mbid);
		if (rateList == null) {
		    // Otherwise run through until we find file corresponding to this time
		    MultimonReader matchedReader = null;
		    // Picks the first reader whose time span [firstTime, lastTime] overlaps the run's
		    // [startTime, endTime]; e.g. a file covering 100 to 200 matches a run from 150 to 250.
		    // The order of HashMap values is unspecified, so when several files overlap, which one
		    // is taken may vary.
		    HashMap readerList = (HashMap) multimonDisplay.moniFiles.readerMaps.get(mbid);
		    ArrayList readers = new ArrayList(readerList.values());
		    for (int fl = 0;  fl < readers.size();  fl++) {
			MultimonReader reader = (MultimonReader) readers.get(fl);
			Double firstTime = reader.getFirstTime();
			Double lastTime = reader.getLastTime();
			// Readers with no recorded time range cannot be matched and are skipped.
			if ((firstTime == null) || (lastTime == null))
			    continue;
			if ((firstTime > runData.endTime) ||
			    (lastTime < runData.startTime))
			    continue;
			matchedReader = reader;
			break;
		    }

		    // If such a file was found, read data
		    if (matchedReader != null) {
			try {
			    // On a read error a dialog names the file, and rateList stays null, so this board
			    // is left out of the run.
			    rateList = matchedReader.getLuxRateList(runData);
			}
			catch (IOException e) {
			    JOptionPane.showMessageDialog(frame, 
                                  "File read error: " 
							  + matchedReader.getFile().getAbsolutePath()
							  + "\n" + e.getMessage());
			}
		    }
		}

		// And add this MBID to the data list if we have data
		if (rateList != null) {
		    // Only boards with data enter the map; boards for which ReferenceBoards.isKnown is
		    // true are kept for plotting but left out of the median.
		    domRates.put(mbid, rateList);
		    if (!ReferenceBoards.isKnown(mbid))
			temperatures.add(new Double(rateList.temperature));
		}
	    }

	    // Compute median temperature of the non-reference boards
	    Collections.sort(temperatures);
	    // The list holds Double objects, so the natural-order sort gives ascending temperatures.
	    int nFields = temperatures.size();
	    if (nFields > 0) {
		// Median of the sorted temperatures: for an odd count both indices hit the middle
		// element, for an even count they are the two middle ones and are averaged. Example: 4
		// values gives indices 1 and 2; 3 values gives index 1 twice.
		double tUp = ((Double) temperatures.get((nFields-1)/2)).doubleValue();
		double tDn = ((Double) temperatures.get(nFields/2)).doubleValue();
		this.temperature = 0.5 * (tUp + tDn);
	    }
	    else
		this.temperature = Double.NaN;
	}
    }

}
