package unnamed;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public class SuspendMarker extends ju {

    public static final Object getCoroutineSuspended() {
        // The same shared marker every time, meant to be compared by identity.
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
