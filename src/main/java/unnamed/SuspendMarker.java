package unnamed;

public class SuspendMarker extends ju {

    public static final Object getCoroutineSuspended() {
        // The same shared marker every time, meant to be compared by identity.
        return ef.COROUTINE_SUSPENDED;
    }
}
