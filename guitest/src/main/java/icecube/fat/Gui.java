package icecube.fat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives Swing from the tests: runs code on the event thread and answers modal dialogs. */
public class Gui {

    public static <T> T onEdt(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try { result.set(code.call()); } catch (Exception e) { failure.set(e); }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    public static void run(Runnable code) throws Exception {
        onEdt(() -> { code.run(); return null; });
    }

    /** Starts the action on the event thread and returns the modal dialog that it opens. */
    public static JDialog dialogOf(Runnable action) throws Exception {
        SwingUtilities.invokeLater(action);
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) return (JDialog) w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog opened");
    }

    /** Runs the action, closes the message it shows and returns the message text. */
    public static String message(Runnable action) throws Exception {
        JOptionPane pane = find(dialogOf(action), JOptionPane.class);
        String text = String.valueOf(pane.getMessage());
        run(() -> pane.setValue(JOptionPane.OK_OPTION));
        run(() -> {});
        return text;
    }

    /** Runs the action and answers the file chooser that it opens with the given file. */
    public static void choose(Runnable action, File file) throws Exception {
        JFileChooser chooser = find(dialogOf(action), JFileChooser.class);
        run(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
        run(() -> {});
    }

    public static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The button with the given text inside the component. */
    public static JButton button(Component c, String text) {
        if (c instanceof JButton && text.equals(((JButton) c).getText())) return (JButton) c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JButton found = button(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs the named public static method of the class in a class loader of its own that finds the
     * given folder first, as a program does with a folder placed before its jar on the class path.
     */
    public static void inLoaderWithFirst(File folder, Class<?> type, String method) throws Throwable {
        List<URL> path = new ArrayList<URL>();
        path.add(folder.toURI().toURL());
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(new File(p).toURI().toURL());
        }
        try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            loader.loadClass(type.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (onEdt(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time");
    }
}
