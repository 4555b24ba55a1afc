package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobImpl;
import kotlinx.coroutines.JobKt;

public final class JobUtilsKt {

    public static final CompletableJob Job(final Job job) {
        return new JobImpl(job);
    }

    public static CompletableJob Job$default(Job job, int mask, Object marker) {
        // Bit 0 of mask means job was omitted, so null is passed on.
        if ((mask & 1) != 0) {
            job = null;
        }

        return JobKt.Job(job);
    }

    public static final void cancelContext(final CoroutineContext context, final CancellationException exception) {
        // Does nothing when the context holds no Job element.
        Job job = context.get(Job.Key);
        if (job != null) {
            job.cancel(exception);
        }

    }

    public static final void cancelChildJobs(final CoroutineContext context) {
        Job job = context.get(Job.Key);
        if (job != null) {
            jv.e(job);
        }

    }

    public static final void ensureActive(final Job job) {
        if (!job.isActive()) {
            // Throws whatever job.getCancellationException() returns whenever the job is no longer active.
            throw job.getCancellationException();
        }
    }
}
