/*
 * Single callback telling an implementor to enable gamepad input.
 */
package git.artdeell.dnbootstrap.glfw;

public interface GamepadEnableHandler {
    void onEnableGamepad();
}
