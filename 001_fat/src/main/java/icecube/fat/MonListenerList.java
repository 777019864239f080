/*
 * Maps each MBID key to its MonListener, with every access locked.
 */
package icecube.fat;

import java.util.HashMap;

class MonListenerList 
{
    private HashMap listeners = new HashMap();
    public synchronized MonListener get(String mbid)
    {
	return (MonListener)listeners.get(mbid);
    }
    /**
     * Always stores a new listener, replacing any listener already under that key.
     */
    public synchronized MonListener add(String mbid)
    {
	MonListener listener = new MonListener();
	listeners.put(mbid, listener);
	return listener;
    }
}
