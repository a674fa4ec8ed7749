/*
 * Builds a plain-text offline diagnostic summary from three sources: an Environment of launcher
 * and device facts checked when it is constructed, and two properties records, one written on the
 * JVM side and one on the Android side, each read through load with a byte cap. render combines
 * them, checking that both records carry a timestamp no later than now and the same session token,
 * and prints the runtime metrics only when those checks pass. Each metric is parsed by integer or
 * decimal against a fixed inclusive range and printed as the unknown marker when it is absent or
 * out of range. Every method is static, no state is kept between calls, and the class cannot be
 * instantiated.
 */
package org.ixnedex.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

public final class RuntimeDiagnosticReport {
    /**
     * Byte cap for load. It is checked against File.length and again against the bytes actually
     * read, so a file longer than its reported length is still cut off.
     */
    public static final int MAX_PROPERTIES_BYTES = 65536;
    /**
     * A record is fresh when its age is at most 15000 ms. This limit drives both the success
     * verdict and the recent/historical label.
     */
    public static final long FRESH_MILLIS = 15000L;
    /**
     * 1024 to the fifth power, that is 2^50 bytes, the upper bound accepted for byte counts such
     * as total RAM and heap sizes.
     */
    private static final long MAX_BYTES = 1024L * 1024L * 1024L * 1024L * 1024L;
    /**
     * Marker printed in place of any missing or rejected value.
     */
    private static final String UNKNOWN = "未知";

    private RuntimeDiagnosticReport() {
    }

    /**
     * The constructor replaces each invalid input with UNKNOWN or -1, so render only tests signs
     * or prints strings and does no validation of its own.
     */
    public static final class Environment {
        final String version;
        final long versionCode;
        final int sdk;
        final long pageBytes;
        final long totalBytes;
        final String abi;

        public Environment(String version, long versionCode, int sdk,
                           String[] supported, long pageBytes, long totalBytes) {
            // The version must start with a digit and be at most 48 characters from the allowed
            // set; "1.2.3-rc1" is kept, while "v1.2" or null becomes UNKNOWN.
            this.version = version == null || !version.matches("[0-9][0-9A-Za-z.+_-]{0,47}")
                ? UNKNOWN : version;
            this.versionCode = versionCode < 0L ? -1L : versionCode;
            // Only SDK levels from 1 to 999 are kept.
            this.sdk = sdk <= 0 || sdk >= 1000 ? -1 : sdk;
            // The page size must be a power of two from 1 KiB to 1 MiB, and x & (x - 1) is zero
            // only for powers of two: 4096 passes, while 6144 & 6143 = 4096, so 6144 is rejected.
            this.pageBytes = pageBytes >= 1024L && pageBytes <= (1024L * 1024L)
                && (pageBytes & (pageBytes - 1L)) == 0L ? pageBytes : -1L;
            this.totalBytes = totalBytes > 0L && totalBytes <= MAX_BYTES ? totalBytes : -1L;
            // LinkedHashSet drops duplicate ABIs but keeps their given order, so arm64-v8a,
            // arm64-v8a, x86 joins to "arm64-v8a, x86".
            Set<String> safe = new LinkedHashSet<>();
            if (supported != null) {
                for (String abi : supported) {
                    // 只允许 Android 官方 ABI 常量；这里不接受用户、网络或路径来源。
                    if ("arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi)
                        || "x86".equals(abi) || "x86_64".equals(abi)
                        || "riscv64".equals(abi)) safe.add(abi);
                }
            }
            // An empty list, or one with no recognised ABI, gives UNKNOWN rather than an empty
            // string.
            this.abi = safe.isEmpty() ? UNKNOWN : join(safe);
        }
    }

    /**
     * Never returns null: any rejection or failure yields an empty Properties, which render then
     * treats as a missing record.
     */
    public static Properties load(File file) {
        Properties out = new Properties();
        // Missing, non-regular or oversized files are rejected before the file is opened.
        if (file == null || !file.isFile() || file.length() > MAX_PROPERTIES_BYTES) return out;
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) >= 0) {
                // Stops once the next chunk would pass the cap; with 65000 bytes buffered, a
                // further 4096-byte read fails because 4096 > 536.
                if (n > MAX_PROPERTIES_BYTES - body.size()) return new Properties();
                body.write(buffer, 0, n);
            }
            out.load(new ByteArrayInputStream(body.toByteArray()));
        } catch (IOException | IllegalArgumentException | SecurityException ignored) {
            return new Properties();
        }
        return out;
    }

    /**
     * environment must not be null; null records are replaced by empty ones. The header lines and
     * closing notes are always written, and the metric block only when the session and age checks
     * pass.
     */
    public static String render(Environment environment, Properties jvm, Properties android, long now) {
        if (jvm == null) jvm = new Properties();
        if (android == null) android = new Properties();
        StringBuilder report = new StringBuilder();
        report.append("远行星号移植 · 离线诊断摘要 v1\n");
        report.append("导出时间：").append(time(now)).append('\n');
        report.append("启动器：").append(environment.version).append("（版本代码 ")
            .append(environment.versionCode >= 0L ? environment.versionCode : UNKNOWN)
            .append("）\n");
        report.append("Android SDK：").append(environment.sdk > 0 ? environment.sdk : UNKNOWN)
            .append(" · ABI：").append(environment.abi).append('\n');
        report.append("实际内存页：")
            .append(environment.pageBytes > 0L ? environment.pageBytes + " 字节" : UNKNOWN)
            .append(" · 内核可见 RAM：").append(mib(environment.totalBytes)).append('\n');

        // Timestamps must be positive and are read as epoch milliseconds, the unit time formats
        // through Date.
        Long jvmTime = integer(jvm, "timestamp", 1L, Long.MAX_VALUE);
        Long androidTime = integer(android, "timestamp", 1L, Long.MAX_VALUE);
        // The age is -1 for a missing timestamp, a non-positive now, or a timestamp after now; now
        // 100000 with timestamp 92000 gives 8000 ms, which counts as fresh.
        long jvmAge = age(jvmTime, now), androidAge = age(androidTime, now);
        report.append("\nJVM 记录：").append(recency(jvmTime, jvmAge)).append('\n');
        report.append("Android 记录：").append(recency(androidTime, androidAge)).append('\n');
        String session = jvm.getProperty("session");
        // The session token must be 1 to 128 letters, digits, '_' or '-' and must equal the
        // Android record's token. The token itself is never written to the report.
        boolean sameSession = session != null && session.matches("[A-Za-z0-9_-]{1,128}")
            && session.equals(android.getProperty("session"));
        boolean valid = jvmAge >= 0L && androidAge >= 0L;
        boolean fresh = valid && jvmAge <= FRESH_MILLIS && androidAge <= FRESH_MILLIS;
        Long samples = integer(jvm, "samples", 0L, 10_000_000L);
        Double rate = decimal(jvm, "swaps_per_second", 0.0d, 10_000.0d);
        // Success needs a matching session, both records fresh, at least one sample and a positive
        // swap rate; samples=0 or swaps_per_second=0.0 leaves the verdict pending even with fresh
        // records.
        boolean success = sameSession && fresh && samples != null && samples > 0L
            && rate != null && rate > 0.0d;
        report.append("本机本次：").append(success ? "最近采样运行成功（已有提交帧，不证明当前仍在运行）"
            : "待验证").append('\n');
        // A session mismatch is reported before an invalid time. Stale but valid records still get
        // the metric block, marked as historical.
        if (!sameSession) {
            report.append("两份记录缺失或运行会话不一致，暂不采用运行指标。\n");
        } else if (!valid) {
            report.append("记录时间无效或超前，暂不采用运行指标。\n");
        } else {
            report.append("记录匹配：一致").append(fresh ? "\n" : "；历史数据，不代表当前运行状态\n");
            report.append("场景：").append(scene(jvm.getProperty("scene"))).append('\n');
            report.append("游戏进程：").append(logical(android, "foreground", "前台", "后台"))
                .append('\n');
            // Each heap figure is shown in whole MiB, truncated by mib.
            report.append("Java 堆：").append(mib(integer(jvm, "heap_used_bytes", 0L, MAX_BYTES)))
                .append(" / 上限 ").append(mib(integer(jvm, "heap_max_bytes", 0L, MAX_BYTES)))
                .append("；已提交 ").append(mib(integer(jvm, "heap_committed_bytes", 0L, MAX_BYTES)))
                .append('\n');
            report.append("GC 累计：").append(count(jvm, "gc_count"))
                .append(" 次 / ").append(count(jvm, "gc_time_ms")).append(" 毫秒\n");
            report.append("帧率上限：").append(number(jvm, "fps_ceiling", 0L, 1_000L))
                .append(" · ").append(reason(jvm.getProperty("limit_reason"))).append('\n');
            report.append("最近窗口提交帧率：")
                .append(real(jvm, "swaps_per_second", 0.0d, 10_000.0d, 2))
                .append("；样本 ").append(number(jvm, "samples", 0L, 10_000_000L)).append('\n');
            report.append("提交间隔 P95 / 最大：")
                .append(real(jvm, "p95_swap_interval_ms", 0.0d, 3_600_000.0d, 3))
                .append(" / ").append(real(jvm, "max_swap_interval_ms", 0.0d, 3_600_000.0d, 3))
                .append(" 毫秒\n");
            report.append("长中断：").append(count(jvm, "excluded_long_gaps"))
                .append(" 次；最大 ")
                .append(real(jvm, "max_long_gap_ms", 0.0d, 864_000_000.0d, 3))
                .append(" 毫秒（单独记录）\n");
            // RSS arrives in KiB and is capped at 2^40 KiB, so multiplying by 1024 stays within
            // 2^50 and cannot overflow a long.
            Long rss = integer(android, "process_rss_kib", 0L, 1024L * 1024L * 1024L * 1024L);
            report.append("进程常驻内存：")
                .append(rss == null ? UNKNOWN : mib(rss * 1024L)).append('\n');
            report.append("系统可用内存：")
                .append(mib(integer(android, "system_available_bytes", 0L, MAX_BYTES)))
                .append("；低内存状态：").append(logical(android, "system_low_memory", "是", "否"))
                .append('\n');
            // thermal_status is accepted from -1 to 6; -1 prints as unknown or unsupported, and 0
            // to 6 index the seven labels.
            report.append("系统温控信号：")
                .append(thermal(integer(android, "thermal_status", -1L, 6L)))
                .append("；热余量信号：").append(real(android, "thermal_headroom", 0.0d, 100.0d, 3))
                .append('\n');
            String policy = policy(jvm.getProperty("thermal_policy"));
            String androidPolicy = policy(android.getProperty("thermal_policy"));
            // A policy is shown only when both records name the same recognised policy; a mismatch
            // or an absence becomes null, which the label and the explanation both render as
            // unknown.
            if (policy == null || !policy.equals(androidPolicy)) policy = null;
            report.append("温控策略：").append(policyLabel(policy)).append('\n');
            report.append(policyExplanation(policy)).append('\n');
            report.append("最近内存回收信号：").append(number(android, "last_trim_level", 0L, 1_000L))
                .append('\n');
        }
        // These closing notes are appended whichever branch ran above.
        report.append("\n目标机型范围：8+ Gen 1、8 Gen 2、8 Gen 3、8 Elite、8 Elite Gen 5。\n");
        report.append("系列兼容：逐机待验证；本次成功只代表本机采样，不证明整个系列、多场景或长期稳定。\n");
        report.append("提交帧率不是屏幕实测帧率；Java 堆、进程内存和系统可用内存不能相加。后台最多 15 帧。\n");
        report.append("本摘要不含会话标识、设备序列号、网络地址、存档或完整日志；只写入用户选择的位置，不发送或上传。\n");
        return report.toString();
    }

    /**
     * Passes through only the three recognised names and returns null for anything else, including
     * null.
     */
    private static String policy(String value) {
        return "standard".equals(value) || "balanced".equals(value) || "performance".equals(value)
            ? value : null;
    }

    private static String policyLabel(String value) {
        if ("standard".equals(value)) return "标准";
        if ("balanced".equals(value)) return "均衡";
        if ("performance".equals(value)) return "性能";
        return "未知（旧版记录可能未提供）";
    }

    private static String policyExplanation(String value) {
        if ("standard".equals(value)) {
            return "标准仅在系统报告紧急或关机级过热时降载，风险消退并稳定 5 秒后恢复。";
        }
        if ("balanced".equals(value)) {
            return "均衡按系统温控或有效热余量提前降载，恢复需稳定 30 秒。";
        }
        if ("performance".equals(value)) {
            return "性能关闭启动器自己的热限；Android 和厂商保护仍生效，不能绕过。";
        }
        return "不根据缺失策略推定当前温控行为；系统信号不等于固定摄氏温度。";
    }

    private static String scene(String value) {
        if ("TITLE".equals(value)) return "主菜单";
        if ("MENU".equals(value)) return "菜单";
        if ("CAMPAIGN".equals(value)) return "战役";
        if ("COMBAT".equals(value)) return "战斗";
        if ("DIALOG".equals(value)) return "交互";
        if ("OTHER".equals(value)) return "其他";
        return "未提供";
    }

    private static String reason(String value) {
        if ("background".equals(value)) return "后台降载";
        if ("thermal".equals(value)) return "温控降载";
        if ("cooldown".equals(value)) return "等待恢复";
        if ("configured".equals(value)) return "用户设置";
        return UNKNOWN;
    }

    private static String thermal(Long value) {
        String[] labels = {"正常", "轻微", "中等", "严重", "临界", "紧急", "关机级别"};
        // Callers pass values already range-checked to -1..6, so a non-negative value always
        // indexes one of the seven labels.
        return value == null || value < 0L ? "未知 / 不支持" : labels[value.intValue()];
    }

    private static String logical(Properties p, String key, String yes, String no) {
        String v = p.getProperty(key);
        // Only the exact lowercase strings "true" and "false" are recognised; "TRUE" or "1"
        // becomes UNKNOWN.
        return "true".equals(v) ? yes : "false".equals(v) ? no : UNKNOWN;
    }

    private static String count(Properties p, String key) {
        // Rejects negatives; the only upper bound is Long.MAX_VALUE.
        return number(p, key, 0L, Long.MAX_VALUE);
    }

    private static String number(Properties p, String key, long min, long max) {
        Long value = integer(p, key, min, max);
        return value == null ? UNKNOWN : Long.toString(value);
    }

    private static Long integer(Properties p, String key, long min, long max) {
        String value = p.getProperty(key);
        // The length limit of 20 fits a sign plus the 19 digits of Long.MIN_VALUE. The regex
        // rejects '+', spaces and decimals, and digit strings beyond the long range still fail in
        // parseLong.
        if (value == null || value.length() > 20 || !value.matches("-?[0-9]+")) return null;
        try {
            long parsed = Long.parseLong(value);
            return parsed < min || parsed > max ? null : parsed;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Double decimal(Properties p, String key, double min, double max) {
        String value = p.getProperty(key);
        // Only unsigned plain decimals pass, so "1e3", "-0.5" and ".5" all return null.
        if (value == null || value.length() > 32 || !value.matches("[0-9]+(?:\\.[0-9]+)?")) return null;
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) && parsed >= min && parsed <= max ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String real(Properties p, String key, double min, double max, int digits) {
        Double value = decimal(p, key, min, max);
        // Locale.ROOT fixes '.' as the decimal separator; 59.8765 with digits 2 prints "59.88".
        return value == null ? UNKNOWN : String.format(Locale.ROOT, "%." + digits + "f", value).trim();
    }

    private static String mib(Long bytes) {
        // Integer division truncates, so 1572864 bytes prints "1 MiB".
        return bytes == null || bytes < 0L ? UNKNOWN : bytes / (1024L * 1024L) + " MiB";
    }

    private static long age(Long timestamp, long now) {
        return timestamp == null || now <= 0L || timestamp > now ? -1L : now - timestamp;
    }

    private static String recency(Long timestamp, long age) {
        if (age < 0L) return "缺失或时间异常";
        // A non-negative age implies the timestamp is present. Seconds are truncated, so 15999 ms
        // reads as 15 seconds yet is labelled historical because it exceeds 15000.
        return time(timestamp) + " · " + (age / 1000L) + " 秒前"
            + (age > FRESH_MILLIS ? "（历史）" : "（近期）");
    }

    private static String time(long value) {
        if (value <= 0L) return UNKNOWN;
        // SimpleDateFormat holds mutable state, so a new instance is made per call; 86400000
        // formats as "1970-01-02 00:00:00 UTC".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(value));
    }

    private static String join(Set<String> values) {
        // Puts ", " between values and nothing before the first one.
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(", ");
            out.append(value);
        }
        return out.toString();
    }
}
