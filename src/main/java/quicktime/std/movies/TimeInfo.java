/*
 * Mutable public pair of a time and a duration; toString prints both after the class name.
 */
package quicktime.std.movies;

public class TimeInfo{
  public int time, duration;
  public TimeInfo(int time, int duration){
    this.time = time;
    this.duration = duration;
  }
  public String toString(){
    return getClass().getName()+"[time="+time+",duration="+duration+"]";
  }
}
