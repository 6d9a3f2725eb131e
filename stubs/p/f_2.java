// Stand-in for the map type that the messaging library's RemoteMessage keeps its data in.
package p;

import java.util.HashMap;

public class f_2 extends HashMap<String, String> {
    public f_2(int capacity) {
        super(capacity);
    }
}
