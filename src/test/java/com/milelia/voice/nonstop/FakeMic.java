package com.milelia.voice.nonstop;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The microphone for tests: hands out exactly the samples it is fed, numbered 1000, 1001, ...
 * (as shorts), and reads nothing in between.
 */
public class FakeMic implements ShadowAudioRecord.AudioRecordSource {
    private final AtomicInteger budget = new AtomicInteger();
    private final AtomicInteger emptyReads = new AtomicInteger();
    private int next = 1000;
    /** While set, every read fails as a microphone held by another app does. */
    public volatile boolean busy;

    public static FakeMic install() {
        FakeMic mic = new FakeMic();
        ShadowAudioRecord.setSourceProvider(record -> mic);
        return mic;
    }

    public static short sample(int index) {
        return (short) (1000 + index);
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        if (busy) return -3;
        int n = Math.min(size, budget.get());
        if (n == 0) {
            emptyReads.incrementAndGet();
            return 0;
        }
        for (int i = 0; i < n; i++) {
            data[offset + i] = (short) next++;
        }
        budget.addAndGet(-n);
        return n;
    }

    /** Feeds samples and waits until the recorder has read them and come back for more. */
    public void feed(int samples) {
        budget.addAndGet(samples);
        waitFor(() -> budget.get() == 0);
        int reads = emptyReads.get();
        waitFor(() -> emptyReads.get() > reads);
    }

    /** Waits (running the main looper) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
