package adrt;

// A guard that is always below 0
public class HookCounter {
    public static int count() {
        return -1;
    }
}
