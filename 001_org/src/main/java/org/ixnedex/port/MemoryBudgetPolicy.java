package org.ixnedex.port;

/** Pure policy for the mobile launcher's JVM and Android memory budgets. */
public final class MemoryBudgetPolicy {
    private static final long MIB = 1024L * 1024L;

    public static final int[] HEAP_CHOICES = {
            1024, 1536, 2048, 3072, 4096, 5120, 6144, 7168, 8192
    };

    public final int totalMB;
    public final int availableMB;
    public final int lowThresholdMB;
    public final int hardLimitMB;
    public final boolean lowMemory;

    private MemoryBudgetPolicy(long totalBytes, long availableBytes, long lowThresholdBytes, boolean lowMemory) {
        totalMB = toMB(totalBytes);
        availableMB = toMB(availableBytes);
        lowThresholdMB = toMB(lowThresholdBytes);
        this.lowMemory = lowMemory;
        // Hard limit is 70% of total. Dividing before multiplying keeps the product in range, e.g.
        // 8 GiB total gives 5734 MB.
        hardLimitMB = totalBytes <= 0L ? 0 : toMB(totalBytes / 10L * 7L);
    }

    public static MemoryBudgetPolicy from(long totalBytes, long availableBytes,
                                           long lowThresholdBytes, boolean lowMemory) {
        return new MemoryBudgetPolicy(totalBytes, availableBytes, lowThresholdBytes, lowMemory);
    }

    /**
     * Reports low memory, or available memory at or below the low threshold or below
     * the requested heap plus 1024 MB.
     */
    public boolean hasPressureHint(int requestedHeapMB) {
        // An unknown available size (0) raises no hint unless lowMemory is set. E.g. 3000 MB
        // available with a 2048 MB request is under 3072, so it reports pressure.
        return lowMemory
                || availableMB > 0 && (availableMB <= lowThresholdMB
                        || availableMB < requestedHeapMB + 1024L);
    }

    private static int toMB(long bytes) {
        // Negative sizes clamp to 0, and huge ones saturate at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, bytes / MIB));
    }
}
