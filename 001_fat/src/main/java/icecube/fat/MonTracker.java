package icecube.fat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**

   A Thread that seeks out testdaq log files and their .mon files
   in a stated directory tree, reads the monitor records and hands
   the data of each DOM to its MonListener via 'saveMonitorData'.
 */

public class MonTracker extends Thread
{
    private ArrayList logFiles;
    private HashMap logFileTimes;

    private double t1;
    private double t2; 
    private double dt;
    private boolean sliding;
    private double lastTimeProcessed = 0.;
    
    private File rootDir;
    private File currentLogFile = null;
    private double currentLogFileTime = 0.;
    private DataInputStream monStream = null;
    private Double utcOffset = null;

    private volatile boolean stopFlag = false;
    private volatile boolean pauseFlag = false;
    private long lastYieldTime = 0l;

    private MonListenerList monListenerList = new MonListenerList();

    /**

       Constructs a MonTracker for a given directory ('rootDir') and
       asks for .mon records of runs started between 'startTime' and
       'startTime' + 'dt', or at any time after 'startTime' in
       sliding mode.
    */
    public MonTracker(File rootDir, double startTime, 
		      double dt, boolean sliding)
    {
	this.t1 = startTime;
	if (sliding) {
	    // In sliding mode there is no upper bound, so any later run is picked up.
	    this.t2 = Double.MAX_VALUE;
	}
	else {
	    this.t2 = startTime + dt;
	}
	this.rootDir = rootDir;
	this.dt = dt;
	this.sliding = sliding;
    }

    public double getStartTime()
    {
	return t1;
    }

    public double getIntervalWidth()
    {
	return dt;
    }

    public boolean getSlidingMode()
    {
	return sliding;
    }

    public double getLastTimeProcessed()
    {
	return lastTimeProcessed;
    }

    private void makeLogFileList() throws StopRequest
    {
	logFiles = new ArrayList();
	logFileTimes = new HashMap();
	makeLogFileList(rootDir);
	if (logFiles.size() > 0) {
	    Object[] files = logFiles.toArray();
	    // Log files are sorted by run start time so they are processed oldest first. The sort
	    // relies on every file having an entry in logFileTimes.
	    Arrays.sort(files, new logFileTimeOrder());
	    logFiles = new ArrayList(Arrays.asList(files));
	}
    }
    
    private class logFileTimeOrder implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    return ((Double)logFileTimes.get(o1)).
		compareTo((Double)logFileTimes.get(o2));
	}
    }

    private void makeLogFileList(File currentDir) throws StopRequest
    {
	if (stopFlag) throw new StopRequest(this);
	
	File[] logFilesInDir = currentDir.listFiles(new FilenameFilter() {
	    public boolean accept(File dir, String name)
	    {
		return (name.endsWith(".testdaqcontrollog") || 
			name.equals("testdaq.log"));
	    }
	});
	
	if (logFilesInDir != null) {
	    for (int i = 0; i < logFilesInDir.length; i++) {
		Double time = getLogFileTime(logFilesInDir[i]);
		// Files whose first line gives no parsable start time are left out of the list.
		if (time != null && time >= t1 && time <= t2) {
		    logFiles.add(logFilesInDir[i]);
		    logFileTimes.put(logFilesInDir[i], time);
		}

	    }
	}

	File[] subdirs = currentDir.listFiles(new FilenameFilter() {
	    public boolean accept(File dir, String name)
	    {
		File file = new File(dir, name);
		return file.isDirectory();
	    }
	});
	
	if (subdirs != null) {
	    for (int i = 0; i < subdirs.length; i++) {
		makeLogFileList(subdirs[i]);
	    }
	}
    }

    private Double getLogFileTime(File f) throws StopRequest
    {
	if (stopFlag) throw new StopRequest(this);

	try (BufferedReader fIn = new BufferedReader(new FileReader(f))) {
	    // The first line must hold "NEW TESTDAQ RUN " followed by a date in this format, with
	    // English names as Date.toString writes them. The result is in seconds since the epoch.
	    String line = fIn.readLine();
	    if (line == null) return null;

	    final String desiredLine = "NEW TESTDAQ RUN ";
	    int pos = line.indexOf(desiredLine);
	    if (pos < 0) return null;

	    String startTime = line.substring(pos + desiredLine.length());
	    DateFormat format = 
		new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.US);
	    Date t = format.parse(startTime);

	    // The milliseconds value is divided by 1000 to give seconds, which is the unit t1, t2 and
	    // the .mon times use.
	    Double time = new Double(t.getTime()/1000.);
	    
	    return time;
	}
	catch (Exception e) {
	    return null;
	} 
    }

    private String getLogFileRunName(File f) throws StopRequest
    {
	if (stopFlag) throw new StopRequest(this);
	try (BufferedReader fIn = new BufferedReader(new FileReader(f))) {
	    String line = fIn.readLine();
	    if (line == null) return "";

	    // The run name is the last whitespace-separated word of the first line, and the .mon file
	    // with that name is looked for next to the log.
	    String[] tokens = line.split("\\s++");

	    if (tokens.length > 0) {
		return tokens[tokens.length - 1];
	    }
	    return "";

	}
	catch (Exception e) {
	    return "";
	} 
    }

    public void run()
    {
	try {
	    // Log files starting at or before this time are skipped, so a restart resumes after the
	    // last record seen.
	    lastTimeProcessed = t1;
	    RunLoop: while (true) {
		//Make log file list

		makeLogFileList();

		//Select log file to start with 

		if (logFiles.size() == 0) {
		    
		    //No log files to start with found/created.  
		    //Check again later 
		    
		    try {
			Thread.sleep(5000l); }
		    catch (InterruptedException x) {}
		    
		    if (stopFlag) throw new StopRequest(this);
		    
		    continue RunLoop;
		}

		int logFileIndex;
		if (currentLogFile == null) {
		    logFileIndex = -1;
		}
		else {
		    // currentLogFile may have left the window; indexOf then gives -1 and the search starts
		    // over from the first file.
		    logFileIndex = logFiles.indexOf(currentLogFile);
		}

		// A file newer than the current one exists, so the tracker moves to it. Otherwise it keeps
		// polling the current file.
		if (logFileIndex != logFiles.size() - 1) {

		    //We have a new log file.  Look for an appropriate
		    //.mon file.

		    try { if (monStream != null) monStream.close(); }
		    catch (IOException x) {}
		    monStream = null;
		    currentLogFile = null;

		    NewLogFileLoop: for (int i = logFileIndex + 1; 
					 i < logFiles.size(); i++) {
			Double logTime = (Double)logFileTimes.
			    get(logFiles.get(i));
			// Runs already covered by processed data are skipped.
			if (logTime <= lastTimeProcessed) continue;
			currentLogFile = (File)logFiles.get(i);
			currentLogFileTime = 
			    ((Double)logFileTimes.get(currentLogFile)).
			    doubleValue();
			String monFileName = getLogFileRunName(currentLogFile)
			    + ".mon";
			File monFile = new File(currentLogFile.getParent(),
						monFileName);
			try {
			    monStream = new DataInputStream(new BufferedInputStream(new
				FileInputStream(monFile)));
			}
			catch (FileNotFoundException x) {}
			// Each new .mon file gets its clock offset recomputed from its first record.
			utcOffset = null;
			break NewLogFileLoop;
		    }

		    // This retries right away with no sleep; the rescan of the tree paces the loop.
		    if (currentLogFile != null && monStream == null) {

			//This log file lacked a .mon file.  Check back later.

			continue RunLoop;
		    }

		    if (monStream == null) {

			//No currentMonFile found.  Check again later 
			
			try {
			    Thread.sleep(5000l); }
			catch (InterruptedException x) {}

			if (stopFlag) throw new StopRequest(this);
		    
			continue RunLoop;
		    }
		}
		else if (monStream == null) {
		    String name = getLogFileRunName(currentLogFile);
		    String monFileName = name + ".mon";
		    try {
			monStream = new DataInputStream(new BufferedInputStream(new
			    FileInputStream(new File(currentLogFile.getParent(),
						     monFileName))));
		    }
		    catch (FileNotFoundException x) {
			try {
			    Thread.sleep(5000l); }
			catch (InterruptedException y) {}

			if (stopFlag) throw new StopRequest(this);
		    
			continue RunLoop;
		    }
		}
		else {
		    //Look for new data once every two seconds

		    try {
			Thread.sleep(2000l); }
		    catch (InterruptedException x) {}

		}

		//Process records until we get an IOException or a StopRequest

		try {
		    // Reading stops when EOF or any other IOException is thrown, and the next pass polls
		    // the same stream for appended data, from the start of the record that was cut short.
		    while (true) {
			processOneRecord();
		    }
		}
		catch (IOException x) {
		    try { monStream.reset(); }
		    catch (IOException y) {}
		}
	    }   //This is the end of RunLoop
	}
	catch (StopRequest r) {
	    // After a stop the listener list is dropped, so getMonListenerList returns null.
	    monListenerList = null;
	    try { if (monStream != null) monStream.close(); }
	    catch (IOException x) {}
	    return;
	}
	
    }

    private void processOneRecord() throws IOException, StopRequest
    {
	if (stopFlag) throw new StopRequest(this);
	
	// While paused, the thread polls once a second and still honours exit().
	while (pauseFlag) {
	    try {
		Thread.sleep(1000l); }
	    catch (InterruptedException x) {}
	    if (stopFlag) throw new StopRequest(this);
	}

	long currentTime = System.currentTimeMillis();
	// About once a second the thread sleeps 1 ms so other threads get CPU time during long reads.
	if (currentTime > lastYieldTime + 1000L) {
	    try {
		Thread.sleep(1l); }
	    catch (InterruptedException x) {}
	    lastYieldTime = currentTime;
	}
	

	// The record's start is marked, so that a record not yet written whole is read again.
	monStream.mark(Integer.MAX_VALUE);

	//Length:
	int len = monStream.readInt();
	
	//connect/disconnect flag:
	monStream.readInt();

	//MainBoard ID:
	String mbid = Long.toHexString(monStream.readLong());
	// The MBID is left-padded to 12 hex digits to match the lowercased keys used by DOMNames.
	while (mbid.length() < 12) {
	    mbid = "0" + mbid;
	}
	
	//DOM clock:
	monStream.skipBytes(8);
	
	//UTC time:
	long timeLong = monStream.readLong();

	//The rest is the monitor data bundle
	
	byte[] bundle = new byte[len - 32];
	// A record that ends early throws EOFException; the stream then goes back to its start.
	monStream.readFully(bundle);
	
	ByteBuffer buf = ByteBuffer.wrap(bundle);

	// The whole record is consumed before this check, so skipping it keeps the stream aligned.
	if (timeLong < 0L) return;
	// Time ticks are 0.1 ns; for example, 1e10 ticks gives 1 s.
	double time = timeLong * 1e-10;

	if (utcOffset == null) {
	    // If the first record falls within 600 s after the run start, the stamps are taken as
	    // absolute. Otherwise they are shifted so the first record lands on the run start.
	    if (time >= currentLogFileTime && 
		time <= currentLogFileTime + 600.) {
		utcOffset = new Double(0.);
	    }
	    else {
		utcOffset = new Double(currentLogFileTime - time);
	    }
	}
	
	time += utcOffset.doubleValue();
	
	lastTimeProcessed = time;
	short recordType = buf.getShort(2);
	// Only records of type 200 carry the fields read below; all others only advance
	// lastTimeProcessed.
	if (recordType != 200) return;
	
	Point p = new Point();
	
	//Get UTC time
	p.time = time;
	
	//Get pressure
	p.pressure = 
	    ((float)buf.getShort(16)/buf.getShort(14) + 0.095f)/0.009f;
	
	//Get PMT HV measurement
	p.pmtHV = buf.getShort(62) * 0.5f;
			    
	//Get DOM temperature
	p.temperature = buf.getShort(64)/256f;

	//Get software SPE rate
	p.speRate = buf.getInt(66)/0.9f;

	//Get monListener
	MonListener monListener = monListenerList.get(mbid);
	if (monListener == null) {
	    monListener = monListenerList.add(mbid);
	}

	//Call monListener.saveMonitorData()
	monListener.saveMonitorData(p);
    }
    


    public class Point
    {
	double time;
	float speRate, temperature, pressure, pmtHV;
    }
	
    /**
     * The stop is cooperative: the flag is checked between records and after sleeps, so exit takes
     * effect with a delay.
     */
    public void exit()
    {
	stopFlag = true;
    }

    public void pause()
    {
	pauseFlag = true;
    }

    public void unpause()
    {
	pauseFlag = false;
    }

    public MonListenerList getMonListenerList()
    {
	return monListenerList;
    }

    public static class StopRequest extends Exception
    {
	private final MonTracker monTracker;
	
	public StopRequest(MonTracker mt)
	{
	    super("MonTracker.exit() called");
	    monTracker = mt;
	}
    }
}
