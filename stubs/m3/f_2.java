// Stand-in for the app-store library's success listener of a task.
package m3;

public interface f_2 {
    void g(Object result);
}
