/*
 * Contract for writing and reading clipboard contents as plain strings.
 */
package git.artdeell.dnbootstrap.glfw;

public interface ClipboardProvider {
    void setClipboardString(String s);
    String getClipboardString();
}
