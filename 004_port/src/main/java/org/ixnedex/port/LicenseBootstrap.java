/*
 * Gates program start on a licence check: main reads a storage directory and a session id from
 * system properties, opens a LicenseChannel, and calls Bootstrap.main only when authorize returns
 * true. authorize accepts at once when a receipt exists and the verifier reports registered.
 * Otherwise it publishes "required" and polls the channel for request records, handling only
 * attempts newer than the last one handled. A submitted code is normalized, validated, saved and
 * only then recorded as accepted, while a cancel ends with false. Any failure during setup or
 * authorization clears this session's request files, publishes "unavailable" and rethrows as
 * IllegalStateException.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public final class LicenseBootstrap {

    private LicenseBootstrap() {
    }

    /**
     * Licence acceptance is recorded only after this verifier succeeds.
     */
    interface Verifier {
        boolean registered() throws Exception;
        boolean validate(String input) throws Exception;
        /**
         * Called only after validate returned true for the same normalized code; a false result is
         * published as "invalid" and the loop waits for a newer attempt.
         */
        boolean saveAndCheck(String input) throws Exception;
    }

    public static void main(String[] args) throws Throwable {
        LicenseChannel channel = null;
        try {
            String directory = System.getProperty("ixnedex.port.licenseDir");
            String session = System.getProperty("ixnedex.port.session");
            // With no directory, channel is still null, so the catch publishes nothing; a missing
            // or malformed session makes the LicenseChannel constructor throw instead.
            if (directory == null) throw new IOException("License channel unavailable");

            channel = new LicenseChannel(new File(directory), session);
            channel.publish("checking", 0L);
            // A false result (cancel) returns before Bootstrap.main, so the program does not
            // start.
            if (!authorize(channel, new OriginalLicense())) return;
        } catch (Throwable error) {
            if (channel != null) {
                try {
                    // Failures here are swallowed so the IllegalStateException below is what the
                    // caller sees.
                    channel.clearRequest();
                    channel.publish("unavailable", 0L);
                } catch (Throwable ignored) {
                    // The safe failure below is authoritative.
                }
            }
            throw new IllegalStateException(
                    "\u6b63\u7248\u8ba4\u8bc1\u672a\u80fd\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5\u6e38\u620f\u6587\u4ef6\u540e\u91cd\u8bd5\u3002");
        }
        Bootstrap.main(args);
    }

    static boolean authorize(LicenseChannel channel, Verifier original) throws Exception {
        // Both checks must pass; a receipt file alone does not skip the prompt.
        if (channel.hasReceipt() && original.registered()) {
            channel.clearRequest();
            channel.publish("accepted", 0L);
            return true;
        }

        // Drops requests left from before this run so an old submit is not processed.
        channel.clearRequest();
        channel.publish("required", 0L);
        // Attempts must strictly increase: after attempt 3 is handled, requests carrying 3 or 2
        // are consumed and ignored.
        long lastHandled = 0L;
        while (true) {
            Properties request;
            try {
                request = channel.consumeRequest();
            } catch (IOException error) {
                // A record that cannot be read, such as one over the size cap, advances
                // lastHandled to the pending attempt so that attempt is reported as "error" rather
                // than retried.
                lastHandled = Math.max(lastHandled, channel.pendingAttempt());
                channel.publish("error", lastHandled);
                request = null;
            }
            if (request == null) {
                Thread.sleep(200L);
                continue;
            }

            String input = request.getProperty("input");
            // The raw input is removed from the record and its reference dropped on every path to
            // shorten how long it stays reachable.
            request.remove("input");
            long attempt;
            try {
                attempt = Long.parseLong(request.getProperty("attempt", "0"));
            } catch (NumberFormatException ignored) {
                // An unparseable attempt becomes 0, which is never above lastHandled, so the
                // request is dropped.
                attempt = 0L;
            }
            if (attempt <= lastHandled) {
                input = null;
                continue;
            }
            lastHandled = attempt;

            boolean submitted = "submit".equals(request.getProperty("state"));
            if ("cancel".equals(request.getProperty("state"))) {
                input = null;
                channel.publish("cancelled", attempt);
                return false;
            }
            // States other than submit and cancel are consumed and ignored.
            if (!submitted) {
                input = null;
                continue;
            }

            // normalize yields null for input over LicenseChannel.MAX_INPUT characters, which the
            // check below reports as invalid.
            String code = LicenseChannel.normalize(input);
            input = null;
            channel.publish("validating", attempt);
            try {
                if (code == null || code.isEmpty() || !original.validate(code)) {
                    channel.publish("invalid", attempt);
                    continue;
                }
                if (!original.saveAndCheck(code)) {
                    channel.publish("invalid", attempt);
                    continue;
                }

                // A cancel that arrived while validating or saving wins: no receipt is written and
                // false is returned; any other request read here is discarded.
                Properties afterAccept = channel.consumeRequest();
                if (afterAccept != null && "cancel".equals(afterAccept.getProperty("state"))) {
                    channel.publish("cancelled", attempt);
                    return false;
                }
                channel.recordAccepted();
                channel.publish("accepted", attempt);
                return true;
            } catch (Throwable error) {
                // Failures from the verifier, reading the follow-up request or writing the receipt
                // are reported as "error" and the loop keeps waiting for a newer attempt.
                channel.publish("error", attempt);
            } finally {
                code = null;
            }
        }
    }
}
