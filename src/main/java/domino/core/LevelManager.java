package domino.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

/**
   Class given a list of Strings that represent levels. The URL for a
   file can be given to the LevelManager and it will do the file I/O
   and parsing on behalf of the script class.
   
   Gets levels from a URL. Anything up to and including the last
   colon on a line is ignored, the rest is converted to uppercase and
   whitespace is thrown away. Empty lines are skipped.
 */
public class LevelManager {
    /** Contains a list of all levels after reading them in */
    String[] levels;
	

    /** 
        Construct a LevelManager with the levels read from the given URL,
        or with no levels if it cannot be read
    */
    public LevelManager(URL levelsurl) {
		InputStream is = null;
		
		try {
			URLConnection uc = levelsurl.openConnection();
			uc.setDoInput(true);
        	uc.setDoOutput(false);
			is = uc.getInputStream();
			// Decoded with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			LinkedList levelsList = new LinkedList();
			String curLine;
			while ((curLine = br.readLine())!=null) {
            	// Only text after the last colon counts: "x:y: a b" becomes "AB".
            	if (curLine.lastIndexOf(':')>=0){
                	curLine = curLine.substring(curLine.lastIndexOf(':')+1);
				}
            	// Convert to uppercase.
            	String sc=curLine.toUpperCase();
            	// Remove whitespace
				{
					StringBuffer sb = new StringBuffer(sc);
					// Deleting from the end keeps the indices of characters not yet visited valid.
					for(int i=sb.length()-1; i >= 0; i--){
						if(Character.isWhitespace(sb.charAt(i))){
							sb.deleteCharAt(i);
						}
					}
					sc = sb.toString();
				}
            	// Lines empty after stripping are dropped, so level numbers count only non-empty
            	// lines.
            	if (sc.length()>0) {
					levelsList.add(sc);
				}
			}
            levels = (String[])levelsList.toArray(new String[]{});
        	is.close();
		} catch (IOException ioe){
			// An IOException leaves zero levels, never a partial list.
			levels = new String[0];
        	try {
				if (is != null) {
                	is.close();
				}
			} catch (Exception e2){}
        }
    }

    /**
       @return The number of levels given by this LevelManager
    */
    public int numberOfLevels() {
        return levels.length;
    }

    /**
       @return The specified level, or null if it is out of range
    */
    public String getLevel(int level) {

        if (level<0 || level >= numberOfLevels())
            return null;

        return levels[level];
    }

    
    /**
       @return The numeric level that corresponds to the given text, or -1 if there is none
    */
    public int getLevelNumberFor(String levelName) {
		for(int i=0; i<numberOfLevels(); i++){
			// Exact match against the stored uppercase, whitespace-free text. On duplicates the
			// first index wins, and null gives -1.
			if(levels[i].equals(levelName)){
				return i;
			}
		}
        return -1;
    }
}
