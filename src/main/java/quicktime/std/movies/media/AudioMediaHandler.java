/*
 * Declares sound balance read and write operations for media handlers, implemented by the MPEG
 * handler through native calls.
 */
package quicktime.std.movies.media;

import quicktime.QTException;

public interface AudioMediaHandler
{    
  public float getBalance() throws QTException;
  public void setBalance(float balance) throws QTException;
}
