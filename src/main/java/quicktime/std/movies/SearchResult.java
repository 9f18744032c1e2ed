/*
 * Read-only result of a search: the track that was found, a time and an offset, set only by
 * package code through the constructor.
 */
package quicktime.std.movies;

public final class SearchResult{
    private Track foundTrack;
    private int time;
    private int offset;
    
SearchResult(Track foundTrack, int time, int offset){
     this.foundTrack = foundTrack;
     this.time = time;
     this.offset = offset;
}

public Track getFoundTrack(){
     return foundTrack;
}

public int getTime(){
     return time;
}

public int getOffset(){
     return offset;
}
}
