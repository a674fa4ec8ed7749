package org.ixnedex.port;

/**
 * Pure physical-peripheral filtering and exact mouse-button ordering.
 */
public final class HardwareInputState {
	public interface Sink { void button(int button, boolean pressed); }
	private int buttons;
	private final Sink sink;

	public HardwareInputState(Sink sink) { this.sink = sink; }

	/** Always false for virtual touch, regardless of touch/focus/IME state. */
	public static boolean peripheral(boolean virtualInput, boolean enabled,
											boolean captureRequiresFocus, boolean hasFocus,
											boolean viewFocused, boolean imeActive,
											boolean imeBlocksEditable) {
		// An active IME admits input without view focus; otherwise the view must be focused and
		// the IME must not block editables.
		return !virtualInput && enabled
				&& (!captureRequiresFocus || hasFocus)
				&& (imeActive || viewFocused && !imeBlocksEditable);
	}

	/** Reports every changed bit, low-to-high, with its new pressed state. */
	public void buttons(int state) {
		// Only the low five bits are tracked, so higher buttons never reach the sink; for example,
		// 0x23 is treated as 0x03.
		state &= 31;
		int changed = buttons ^ state;
		buttons = state;
		for (int i = 0; i < 5; i++) {
			int bit = 1 << i;
			if ((changed & bit) != 0) sink.button(i, (bit & state) != 0);
		}
	}

	/**
	 * Reports a release for every button still held, low to high, and nothing if none are held.
	 */
	public void release() { buttons(0); }

	public static int modifiers(boolean shift, boolean control, boolean alt, boolean meta) {
		return (shift ? 1 : 0) | (control ? 2 : 0)
				| (alt ? 4 : 0) | (meta ? 8 : 0);
	}
}
