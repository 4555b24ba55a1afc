/*
 * Starts asynchronous work for a request id with the given foreground info, and returns a future
 * that completes with no value.
 */
package unnamed;

import android.content.Context;

import androidx.work.ForegroundInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface AsyncOperation {
    ListenableFuture<Void> execute(Context context, UUID requestId, ForegroundInfo info);
}
