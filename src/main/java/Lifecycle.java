/**
 * Declares start and stop callbacks for implementing classes.
 */
public interface Lifecycle {
    void onStart();

    void onStop();
}
