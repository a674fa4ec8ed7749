/*
 * Reports the game's focused text field and rewrites or submits it on request, all through
 * reflection. sample looks up the focused field and records it with observe, which issues a token
 * for each focus change and an identity for each distinct field object. sample then publishes the
 * value, caret and length limit. command accepts edits only with the matching token while the same
 * field still has focus. Calls are bound to the first thread that uses the bridge, and the Backend
 * interface keeps this bookkeeping apart from the reflective game calls in ReflectiveBackend.
 */
package org.ixnedex.port;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/** Exposes one safe focused editor and applies externally provided edits on the game thread. */
public final class TextInputBridge {
  /**
   * Upper bound on characters sent either way: longer field text makes sample report no active
   * field, and longer input is rejected by command.
   */
  private static final int MAX_TRANSFER = 4096;
  private static Backend backend;
  private static Thread owner;
  /**
   * The field object the current token was issued for, compared by identity.
   */
  private static Object observed;
  private static long generation;
  private static String token = "";
  /**
   * Held weakly so the bridge does not keep a field alive. Once that field is collected, focusing
   * it again yields a new identity.
   */
  private static WeakReference<Object> lastField = new WeakReference<Object>(null);
  private static long fieldGeneration;
  private static String identity = "";

  private TextInputBridge() {}

  public static void sample(Properties properties) {
    // Defaults are written first, so any failure, including a call from the wrong thread, leaves
    // the properties describing no active field.
    properties.setProperty("text.active", "false");
    properties.setProperty("text.token", "");
    properties.setProperty("text.identity", "");
    properties.setProperty("text.value", "");
    properties.setProperty("text.caret", "0");
    properties.setProperty("text.maxChars", "0");
    properties.setProperty("text.secret", "false");
    try {
      threadCheck();
      Backend editor = api();
      Object field = editor.focus();
      observe(field);
      if (field == null) return;
      boolean secret = editor.secret(field);
      int maxChars = editor.maxChars(field);
      // A secret field reports an empty value and caret 0, and its text is never read.
      String value = secret ? "" : editor.text(field);
      // Focus is checked again after reading, and any mismatch or oversized value drops the token.
      if (value == null || value.length() > MAX_TRANSFER || editor.focus() != field) {
        observe(null);
        return;
      }
      properties.setProperty("text.active", "true");
      properties.setProperty("text.token", token);
      properties.setProperty("text.identity", identity);
      properties.setProperty("text.value", value);
      properties.setProperty("text.caret", Integer.toString(value.length()));
      // A negative limit becomes 4096, and other limits are capped, so 10 stays 10 and 10000
      // becomes 4096.
      properties.setProperty(
          "text.maxChars", Integer.toString(maxChars < 0 ? MAX_TRANSFER : Math.min(MAX_TRANSFER, maxChars)));
      properties.setProperty("text.secret", Boolean.toString(secret));
    } catch (Exception | LinkageError ignored) {
      // Clears the observed field and token, so a command still holding the old token fails.
      observe(null);
    }
  }

  /**
   * Text equal to the current contents is not retyped. Otherwise the field is cleared and rebuilt
   * one character at a time, and an exception stops the rebuild if focus moves between steps.
   * Without commit the token is kept, so repeated edits can reuse it.
   */
  public static void command(String suppliedToken, String text, boolean commit) throws Exception {
    threadCheck();
    if (text == null || text.length() > MAX_TRANSFER) {
      throw new IllegalArgumentException("Text input exceeds bridge limit");
    }
    Backend editor = api();
    Object field = editor.focus();
    if (field == null || field != observed || token.isEmpty() || !token.equals(suppliedToken)) {
      throw new IllegalStateException("Text focus changed");
    }
    if (editor.secret(field)) throw new IllegalStateException("Secret text field is not bridged");
    if (!text.equals(editor.text(field))) {
      editor.clear(field);
      requireFocus(editor, field);
      for (int index = 0; index < text.length(); index++) {
        editor.append(field, text.charAt(index));
        requireFocus(editor, field);
      }
    }
    if (commit) {
      requireFocus(editor, field);
      editor.submit(field);
      // Submitting may move or drop focus, and observing the result issues a new token if the
      // focused field changed.
      observe(editor.focus());
    }
  }

  private static void requireFocus(Backend editor, Object field) throws Exception {
    if (editor.focus() != field) {
      observe(null);
      throw new IllegalStateException("Text focus changed while editing");
    }
  }

  private static void observe(Object field) {
    // The same field as before keeps both its token and its identity.
    if (observed == field) return;
    observed = field;
    // Example: focusing field A gives "text-1" and "field-1", and losing focus clears the token.
    // Focusing A again gives "text-2" but keeps "field-1" while A is still weakly reachable, and
    // field B then gives "text-3" and "field-2". Counters print in base 36, so generation 36 gives
    // "text-10".
    token = field == null ? "" : "text-" + Long.toUnsignedString(++generation, 36);
    if (field != null && lastField.get() != field) {
      lastField = new WeakReference<Object>(field);
      identity = "field-" + Long.toUnsignedString(++fieldGeneration, 36);
    }
  }

  private static Backend api() throws Exception {
    if (backend == null) {
      backend = new ReflectiveBackend(Thread.currentThread().getContextClassLoader());
    }
    return backend;
  }

  private static void threadCheck() {
    if (owner == null) owner = Thread.currentThread();
    if (owner != Thread.currentThread()) {
      throw new IllegalStateException("Text bridge requires the game frame thread");
    }
  }

  /**
   * Restores every static field to its initial value, including both counters, so tokens start
   * again at "text-1".
   */
  static void useBackendForTests(Backend replacement) {
    backend = replacement;
    owner = null;
    observed = null;
    generation = 0L;
    token = "";
    lastField = new WeakReference<Object>(null);
    fieldGeneration = 0L;
    identity = "";
  }

  interface Backend {
    Object focus() throws Exception;

    boolean secret(Object field) throws Exception;

    String text(Object field) throws Exception;

    int maxChars(Object field) throws Exception;

    void clear(Object field) throws Exception;

    void append(Object field, char character) throws Exception;

    void submit(Object field) throws Exception;
  }

  private static final class ReflectiveBackend implements Backend {
    final Class<?> fieldType;
    final Method focused;
    final Method hasFocus;
    final Method getText;
    final Method getMaxChars;
    final Method deleteAll;
    final Method append;
    final Method processInput;
    final Constructor<?> eventConstructor;
    final Constructor<?> listConstructor;
    final Object keyboardEvent;
    final Object keyDown;

    ReflectiveBackend(ClassLoader loader) throws Exception {
      fieldType = Class.forName("com.fs.starfarer.api.ui.TextFieldAPI", false, loader);
      Class<?> widget = Class.forName("com.fs.starfarer.ui.W", false, loader);
      Class<?> holder = Class.forName("com.fs.starfarer.ui.supersuper", false, loader);
      Method found = null;
      // The focus getter is found by its shape: the single public static no-argument method of the
      // widget class that returns the holder class. Finding none or more than one aborts
      // construction.
      for (Method candidate : widget.getMethods()) {
        if (Modifier.isStatic(candidate.getModifiers())
            && candidate.getParameterTypes().length == 0
            && candidate.getReturnType() == holder) {
          if (found != null) throw new IllegalStateException("Ambiguous game focus getter");
          found = candidate;
        }
      }
      if (found == null) throw new NoSuchMethodException("Game focus getter unavailable");
      focused = found;
      hasFocus = fieldType.getMethod("hasFocus");
      getText = fieldType.getMethod("getText");
      getMaxChars = fieldType.getMethod("getMaxChars");
      deleteAll = fieldType.getMethod("deleteAll", boolean.class);
      append = fieldType.getMethod("appendCharIfPossible", char.class, boolean.class);
      Class<?> eventClass = Class.forName("com.fs.starfarer.api.input.InputEventClass", false, loader);
      Class<?> eventType = Class.forName("com.fs.starfarer.api.input.InputEventType", false, loader);
      Class<?> inputEvent = Class.forName("com.fs.starfarer.util.A.C", false, loader);
      Class<?> eventList = Class.forName("com.fs.starfarer.util.A.new", false, loader);
      eventConstructor =
          inputEvent.getConstructor(
              eventClass,
              eventType,
              int.class,
              int.class,
              int.class,
              char.class);
      listConstructor = eventList.getConstructor();
      keyboardEvent = eventClass.getField("KEYBOARD_EVENT").get(null);
      keyDown = eventType.getField("KEY_DOWN").get(null);
      processInput = holder.getMethod("processInput", eventList);
    }

    public Object focus() throws Exception {
      Object value = focused.invoke(null);
      // Returns null when the holder's value is not a text field or reports no focus.
      return fieldType.isInstance(value) && (Boolean) hasFocus.invoke(value) ? value : null;
    }

    public boolean secret(Object field) {
      // Lowercasing uses Locale.ROOT, so the substring checks do not depend on the default locale.
      String name = field.getClass().getName().toLowerCase(Locale.ROOT);
      return name.contains("password")
          || name.contains("secret")
          || name.contains("serial")
          || name.contains("license")
          || name.contains("credential");
    }

    public String text(Object field) throws Exception {
      return (String) getText.invoke(field);
    }

    public int maxChars(Object field) throws Exception {
      return (Integer) getMaxChars.invoke(field);
    }

    public void clear(Object field) throws Exception {
      deleteAll.invoke(field, false);
    }

    public void append(Object field, char character) throws Exception {
      append.invoke(field, character, false);
    }

    public void submit(Object field) throws Exception {
      // Simulates an Enter key press (key code 28) to commit the field.
      Object event = eventConstructor.newInstance(keyboardEvent, keyDown, 0, 0, 28, '\n');
      // processInput is declared on the holder class but invoked on the field, so the field must
      // also be of that type. The event list comes from its no-argument constructor and is filled
      // through the List interface.
      Object events = listConstructor.newInstance();
      ((List<Object>) events).add(event);
      processInput.invoke(field, events);
    }
  }
}
