package quicktime.app.time;

import quicktime.QTException;
import quicktime.std.movies.Movie;

/**
 * singleton class that tasks all movies.
 * The class maintains a count of the number of movies
 * registered; the class tasks movies only when nMovies > 0.
 */
public class TaskAllMovies extends Tasking {

    /**
     * Static fields initialise in order, so the tasker exists before the singleton's constructor
     * hands it over. Swapped, null would be passed and Taskable.tasker selected.
     */
    private static final TaskThread t  = new TaskThread("TaskAllMovies Tasker", 10);
    private static final TaskAllMovies tm  = new TaskAllMovies();
    private static int nMovies = 0;

    private TaskAllMovies() {
        setDefaultTasker(t);
    }

    /** get the class singleton.
     * @return class instance
     */
    public static TaskAllMovies get() {
        return tm;
    }

    /** add a movie to the list
     * this method should be called whenever a new timer is added.
     * This method is called by Timer.
     */
    public static void addMovieAndStart() {
        // Tasking starts only on the 0 to 1 transition; later timers just raise the count.
        if (nMovies == 0) tm.startTasking();
        nMovies++;
    }

    /** remove a movie from list.
     * This method is called by Timer;
     * if the count drops to zero, then tasking is stopped.
     */
    public static void removeMovie() {
        nMovies--;
        // Clamping at zero keeps surplus removals from delaying the next start.
        if (nMovies <= 0) {
            nMovies = 0;
            tm.stopTasking();
        }
    }
    /** get the number of currently attached movies.
     * @return number of movies attached
     */
    public static int currentMovieCount() {
        return nMovies;
    }

    /** call Movie.taskAll.*/
    public void task() throws QTException {
        Movie.taskAll(0);
    }

}
