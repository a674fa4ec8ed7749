/*
 * Single callback that receives the new grab state as a boolean.
 */
package git.artdeell.dnbootstrap.glfw;

public interface GrabListener {
    void onGrabState(boolean state);
}
