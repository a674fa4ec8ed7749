/*
 * Callbacks for cursor position and cursor changes, plus the inherited grab-state callback.
 */
package git.artdeell.dnbootstrap.glfw;

public interface CursorImplementor extends GrabListener {
    void onCursorPosition();
    void onCursorChanged();
}
