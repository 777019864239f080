package icecube.fat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**

   Holds a database of DOM names (nicknames) and IDs.  Supplies methods
   for looking up a nickname from an ID, an ID from a nickname, the
   numeric ID from the MainBoard ID, or the MainBoard ID from the
   numeric ID or nickname.  Loads this info from tab-delimited text
   files of the form:

   mbid          nickname   domID
   80e6a1f27342  Alpha-31   4324abcd1234
   54a3fee70001  q6         111100001234
*/
public class DOMNames implements Serializable
{
    /**
     * Keys are lowercased MBIDs; values are nicknames as written in the file.
     */
    public HashMap mbidToNameMap;
    /**
     * Keyed by lowercased nickname, so nickname lookups ignore case.
     */
    public HashMap nameToMBIDMap;
    /**
     * Values are uppercased numeric DOM IDs.
     */
    public HashMap mbidToDomIDMap;
    /**
     * Keyed by lowercased DOM ID, so a caller's lowercased input matches.
     */
    public HashMap domIDToMBIDMap;
    
    /**

       Specify name of database file to load.
    */
    public DOMNames(String fn) throws IOException
    {
	this(new File(fn));
    }

    /**

       Construct a DOMNames object based on the given database.
    */
    public DOMNames(File f) throws IOException
    {
	this(new BufferedReader(new FileReader(f)));
    }

    public DOMNames(InputStream is) throws IOException
    {
	this(new BufferedReader(new InputStreamReader(is)));
    }

    /**

       Constructs a DOMNames object based on a connection to a
       database of DOM names.
    */
    public DOMNames(BufferedReader fReader) throws IOException
    {
	try {
	    // The first line must be the header; its column names fix the order of the later rows.
	    String line = fReader.readLine(), tokens[];
	    if (line == null) {
		throw new IOException("DOM names data file is empty");
	    }
	    tokens = line.split("\\t");

	    //Check for required columns and what order they're in.

	    int mbidpos = -1;
	    int namepos = -1;
	    int domIDpos = -1;

	    // Header names are matched case-insensitively, and if one repeats, its last column wins.
	    for (int i = 0; i < tokens.length; i++) {
		if (tokens[i].toLowerCase().equals("mbid")) {
		    mbidpos = i;
		}
		if (tokens[i].toLowerCase().equals("nickname")) {
		    namepos = i;
		}
		if (tokens[i].toLowerCase().equals("domid")) {
		    domIDpos = i;
		}
	    }

	    if (mbidpos < 0 || namepos < 0 || domIDpos < 0) {
		throw new IOException("DOM names data file format unrecognized");
	    }

	    //Read the table.

	    mbidToNameMap = new HashMap();
	    nameToMBIDMap = new HashMap();
	    mbidToDomIDMap = new HashMap();
	    domIDToMBIDMap = new HashMap();
	    mbidList = new ArrayList();

	    // Every later line is a data row, with no check on its width. A short or blank row throws
	    // ArrayIndexOutOfBoundsException, and a repeated MBID or name overwrites the earlier entry.
	    while ((line = fReader.readLine()) != null) {
		tokens = line.split("\\t");
		String mbid = tokens[mbidpos].toLowerCase();  //Lowercase
		String name = tokens[namepos];
		String domID = tokens[domIDpos].toUpperCase();

		mbidToNameMap.put(mbid, name);
		nameToMBIDMap.put(name.toLowerCase(), mbid);
		mbidToDomIDMap.put(mbid, domID);
		domIDToMBIDMap.put(domID.toLowerCase(), mbid);
		mbidList.add(mbid);
	    }
	}
	finally {
	    fReader.close();
	}
    }

    public ArrayList mbidList;
    
    /**

       Returns a DOM nickname, given its ID.  Either numeric ID or
       MainBoard ID ok.
    */
    public String nickname(String id)
    {
	// All keys were stored in lowercase, so the input is lowercased before lookup. A null id
	// throws NullPointerException.
	id = id.toLowerCase();
	String mbid, nickname;

	// Lookups try MBID first, then numeric ID, then nickname; the first hit wins if the same text
	// is both.
	nickname = (String)mbidToNameMap.get(id);
	if (nickname != null) {
	    return nickname;
	}

	mbid = (String)domIDToMBIDMap.get(id);
	if (mbid != null) {
	    return (String)mbidToNameMap.get(mbid);
	}

	mbid = (String)nameToMBIDMap.get(id);
	if (mbid != null) {
	    return (String)mbidToNameMap.get(mbid);
	}
	    
	return null;
    }

    /**

       Merges the entries of the given DOMNames object into this one.
    */
    public void addAll(DOMNames addend)
    {
	// Entries in the addend replace entries with equal keys. mbidList is not merged.
	mbidToNameMap.putAll(addend.mbidToNameMap);
	nameToMBIDMap.putAll(addend.nameToMBIDMap);
	mbidToDomIDMap.putAll(addend.mbidToDomIDMap);
	domIDToMBIDMap.putAll(addend.domIDToMBIDMap);
    }

    /**

       Gets the MainBoard ID of the DOM, given either the MBID, the
       numerical ID or the nickname.
    */
    public String mbid(String id)
    {
	id = id.toLowerCase();

	String mbid;
	mbid = (String)nameToMBIDMap.get(id);
	if (mbid != null) {
	    return mbid;
	}
	
	mbid = (String)domIDToMBIDMap.get(id);
	if (mbid != null) {
	    return mbid;
	}

	// This map is used only as a check that id is a known MBID; id itself is returned, already
	// lowercased.
	mbid = (String)mbidToNameMap.get(id);
	if (mbid != null) {
	    return id;
	}

	return null;
    }

    /**

       Given a DOM ID (numerical or MainBoardID) or nickname, gets the
       corresponding numerical DOM ID 
    */
    public String domID(String id)
    {
	id = id.toLowerCase();
	String domID, mbid;

	// Returns the uppercased stored form, for example "4324abcd1234" gives "4324ABCD1234".
	domID = (String)mbidToDomIDMap.get(id);
	if (domID != null) return domID;
	
	mbid = (String)nameToMBIDMap.get(id);
	if (mbid != null) {
	    return (String)mbidToDomIDMap.get(mbid);
	}

	// A hit here means id is a known numeric ID, so id is returned with its case put back to
	// upper.
	domID = (String)domIDToMBIDMap.get(id);
	if (domID != null) {
	    return id.toUpperCase();
	}

	return null;
    }
}
