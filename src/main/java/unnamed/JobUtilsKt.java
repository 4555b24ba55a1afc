package unnamed;

import java.util.concurrent.CancellationException;

public final class JobUtilsKt {

    public static final ya scopeOf(final xu job) {
        return new av(job);
    }

    public static ya scopeOf$default(xu job, int mask, Object marker) {
        // Bit 0 of mask means job was omitted, so null is passed on.
        if ((mask & 1) != 0) {
            job = null;
        }

        return jv.a(job);
    }

    public static final void cancelContext(final te context, final CancellationException exception) {
        // Does nothing when the context holds no xu element.
        xu job = context.a(xu.u0);
        if (job != null) {
            job.L(exception);
        }

    }

    public static final void cancelChildJobs(final te context) {
        xu job = context.a(xu.u0);
        if (job != null) {
            jv.e(job);
        }

    }

    public static final void ensureActive(final xu job) {
        if (!job.isActive()) {
            // Throws whatever job.m() returns whenever the job is no longer active.
            throw job.m();
        }
    }
}
