package quicktime.app.image;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A special filter for filtering filenames of the form:<br>
 *<code>
 * perfixxxSUFFIX</code>
 * Where xxx is a number.
 * The suffix is only tested if the constructor boolean is true.
 */
public class FileFilter implements FilenameFilter{

  public FileFilter(boolean req){ testSuffix = req; }
  public FileFilter(){ this(true); }

  // Case variables
  protected String prefix = "", suffix = "";
  /**
   * When false, a name needs only the prefix and a parseable number.
   */
  protected boolean testSuffix;

  // Methods

  /**
   * Splits the name around its last run of digits.
   * <br><code>
   * Preconditions:<br>
   * name != null<br>
   * name.length() >= 1
   * <br><br>
   * Postconditions:<br>
   * name = prefix + digits + suffix<br>
   * </code>
   */
  protected void extractPrefixAndSuffix(String name){
    // Scans from the end for the last run of digits. "frame012.jpg" gives prefix "frame" and
    // suffix ".jpg". "123" gives both empty. With no digit, the prefix is empty and the suffix is
    // just the last character.
    char[] n = name.toCharArray();
    int suffixStart = name.length() - 1, prefixEnd = 0;
    for(int i = suffixStart; i >= 0; i--){ // for each character
      if(Character.isDigit(n[i])){ // expected digit so continue
	suffixStart = i + 1;
	for(int j = i - 1; j >= 0; j--){
	  if(!Character.isDigit(n[j])){ // found last of digits
	    prefixEnd = j + 1;
	    break;
	  } // else continue survey
	} // prefix survey
	break;
      } // suffix survey
    }    
    prefix = name.substring(0, prefixEnd);
    suffix = name.substring(suffixStart, name.length());
  }
   

  /**
   * Parses the number between the prefix and the suffix.
   */
  protected int testFrameNumber(String name) throws NumberFormatException{
    // The suffix length is cut even when the suffix is not tested. A name shorter than prefix plus
    // suffix throws IndexOutOfBoundsException.
    return Integer.parseInt(name.substring(prefix.length(), name.length() - suffix.length()));
  }

  /**
   *  Accept criteria is that it has:
   * $$$$$$$$$$$$ = number
   *<code>
   * [perfix$$$$$$$$$$$$suffix]
   *</code>
   * The suffix is only checked if testSuffix is set.
   */
  public boolean accept(File dir, String name){
    boolean acceptMatch = false;
    // Nothing between prefix and suffix parses as "" and is rejected.
    if(name.startsWith(prefix) && (!testSuffix || name.endsWith(suffix)))
      try{ testFrameNumber(name); acceptMatch = true; } // just want to test if succeeds, don't care what
      catch(NumberFormatException | IndexOutOfBoundsException e){ acceptMatch = false; }
    return acceptMatch;
  }

  protected String[] postProcess(String[] names){
    return names;
  }

}
