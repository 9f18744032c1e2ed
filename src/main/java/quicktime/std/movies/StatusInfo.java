/*
 * Read-only pair of an error code and the track it concerns, built only inside the package.
 */
package quicktime.std.movies;

public final class StatusInfo{
    private Track problemTrack;
    private int err;
    
StatusInfo(int err, Track problemTrack){
     this.problemTrack = problemTrack;
     this.err = err;
}

public Track getProblemTrack(){
     return problemTrack;
}

public int getErr(){
     return err;
}
}
