package unnamed;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface AsyncOperation {
    ListenableFuture<Void> execute(Context context, UUID requestId, ko info);
}
