package icecube.fat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;

/**

   Holds a database of DOM positions and DOM IDs.  For looking up
   the DOM position of a DOM ID, or vice versa.  
*/
public class DOMPositions implements Serializable
{
    /**
     * Both keys and values are stored uppercased.
     */
    public HashMap positionToDomIDMap;
    public HashMap domIDToPositionMap;
    
    /**

       Specify name of database file to load.
    */
    public DOMPositions(String fn) throws IOException
    {
	this(new File(fn));
    }

    /**

       Construct a DOMPositions object based on the given database.
    */
    public DOMPositions(File f) throws IOException
    {
	this(new BufferedReader(new FileReader(f)));
    }

    /**

       Construct a DOMPositions object from generic input stream.
    */
    public DOMPositions(InputStream is) throws IOException
    {
	this(new BufferedReader(new InputStreamReader(is)));
    }

    /**

       Construct a DOMPositions object based on a connection to a
       database of DOM numbers
    */
    public DOMPositions(BufferedReader fReader) throws IOException
    {
	try {
	    // The first line is a header naming a POSITION and a DOMID column in any order and any case;
	    // later rows are read by those indexes.
	    String line = fReader.readLine(), tokens[];
	    if (line == null) {
		throw new IOException("DOM positions data file is empty.");
	    }
	    tokens = line.split("\\t");

	    //Check for required columns and what order they're in.

	    int positionpos = -1;
	    int domIDpos = -1;

	    for (int i = 0; i < tokens.length; i++) {
		if (tokens[i].toUpperCase().equals("POSITION")) {
		    positionpos = i;
		}
		if (tokens[i].toUpperCase().equals("DOMID")) {
		    domIDpos = i;
		}
	    }

	    if (positionpos < 0 || domIDpos < 0) {
		throw new IOException("DOM positions data file format unrecognized.");
	    }

	    //Read the table.

	    positionToDomIDMap = new HashMap();
	    domIDToPositionMap = new HashMap();

	    // Rows are not checked for width; a short row throws. A repeated position or ID keeps the last
	    // row.
	    while ((line = fReader.readLine()) != null) {
		tokens = line.split("\\t");
		String position = tokens[positionpos].toUpperCase();
		String domID = tokens[domIDpos].toUpperCase();

		positionToDomIDMap.put(position, domID);
		domIDToPositionMap.put(domID.toUpperCase(), position);
	    }
	}
	finally {
	    fReader.close();
	}
    }
    
    /**

       Returns a DOM position, given its domID (numerical or mainboard
       ID). 
    */
    public String position(String domID)
    {
	// The input is uppercased to match the stored keys. A null argument throws
	// NullPointerException.
	domID = domID.toUpperCase();
	String position = (String)domIDToPositionMap.get(domID);
	if (position != null) {
	    return position;
	}

	// If the argument is itself a known position, it is returned unchanged.
	position = (String)positionToDomIDMap.get(domID);
	if (position != null) {
	    return domID;
	}
	    
	return null;
    }

    /**

       Returns the numerical DOM ID of the given DOM's position.
    */
    public String domID(String position)
    {
	position = position.toUpperCase();
	
	String domID;
	// This checks whether the argument is already a known DOM ID; if so, it is returned as is
	// instead of being treated as a position.
	domID = (String)domIDToPositionMap.get(position);
	if (domID != null) return position.toUpperCase();
	
	domID = (String)positionToDomIDMap.get(position);
	if (domID != null) return domID;

	return null;
    }

    /**

       Merges the entries of the given DOMPositions object into this
       one.
    */
    public void addAll(DOMPositions addend)
    {
	// Entries in the addend win on equal keys.
	positionToDomIDMap.putAll(addend.positionToDomIDMap);
	domIDToPositionMap.putAll(addend.domIDToPositionMap);
    }
}
