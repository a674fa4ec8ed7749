package org.ixnedex.port;

/** Tracks the submitted and pending license attempts of the prompt. */
final class LicensePromptState {
    /**
     * sequence is the highest attempt number issued or observed. pending is the attempt awaiting a
     * result, 0 for none.
     */
    private long sequence;
    private long pending;

    void restore(long persistedAttempt) {
        sequence = Math.max(sequence, persistedAttempt);
        pending = Math.max(pending, persistedAttempt);
    }

    long submit() {
        // Each submit takes a number above any seen, so status for older attempts can be told
        // apart.
        pending = ++sequence;
        return pending;
    }

    long nextCancel() {
        return ++sequence;
    }

    long pendingAttempt() {
        return pending;
    }

    boolean isPending() {
        return pending > 0L;
    }

    void submissionFailed(long attempt) {
        if (pending == attempt) pending = 0L;
    }

    /** Records observed service progress and reports whether it should control this UI. */
    boolean observe(String state, long attempt) {
        // Following observed numbers keeps later local attempts from reusing the service's
        // numbers.
        sequence = Math.max(sequence, attempt);

        // Terminal states are checked before the age test, so they apply even when reported for an
        // older attempt.
        if ("accepted".equals(state) || "cancelled".equals(state) || "unavailable".equals(state)) {
            // Terminal states clear the pending attempt.
            pending = 0L;
            return true;
        }

        if (pending > 0L && attempt < pending) {
            // Ignore observations older than the pending attempt.
            return false;
        }

        if ("validating".equals(state)) {
            pending = Math.max(pending, attempt);
        } else if ("invalid".equals(state) || "error".equals(state) || "unavailable".equals(state)) {
            pending = 0L;
        }
        return true;
    }
}
