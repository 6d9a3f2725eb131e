// Stand-in for the app-store library's failure listener of a task.
package m3;

public interface e_2 {
    void p(Exception e);
}
