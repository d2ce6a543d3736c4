package app.secrets;

import com.altatix.secrets.SecretListing;
import com.altatix.secrets.SecretRef;
import com.altatix.secrets.SecretScanStep;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SecretScanner {

    @NotNull String getId();

    @NotNull String getLabel();

    /**
     * Scan {@code target}, reporting progress through {@code step}. The
     * default implementation emits no steps and just forwards to {@link #scan}.
     */
    default @NotNull Object scanWithProgress(@Nullable String target, @NotNull Function1<? super SecretScanStep, Unit> step, @NotNull Continuation<? super SecretListing> $completion) {
        return scanWithProgress$suspendImpl(this, target, step, $completion);
    }

    static @Nullable Object scanWithProgress$suspendImpl(@NotNull SecretScanner scanner, @NotNull String target, @NotNull Function1<? super SecretScanStep, Unit> step, @NotNull Continuation<? super SecretListing> $completion) {
        // step is never called here, so callers see no progress events unless an implementation
        // overrides scanWithProgress.
        return scanner.scan(target, $completion);
    }

    /**
     * Suspending call: returns either the SecretListing or a suspension marker, in which case the
     * listing arrives later through $completion; hence the Object return type.
     */
    @NotNull Object scan(@Nullable String target, @NotNull Continuation<? super SecretListing> $completion);

    /**
     * Resolve the value referenced by {@code ref}.
     */
    @NotNull Object resolveSecret(@NotNull SecretRef ref, @NotNull Continuation<? super String> $completion);
}
