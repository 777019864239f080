package icecube.fat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives Swing from the tests: runs code on the event thread and answers modal dialogs. */
public class Gui {

    /**
     * Runs the code on the event thread and returns its result. A test fails, with the event
     * thread's stack, if that thread is still busy after a minute, as when a dialog left open blocks it.
     */
    public static <T> T onEdt(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<T>(code);
        SwingUtilities.invokeLater(task);
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw (Error) e.getCause();
        } catch (TimeoutException e) {
            AssertionError blocked = new AssertionError("event thread blocked");
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (t.getKey().getName().startsWith("AWT-EventQueue")) blocked.setStackTrace(t.getValue());
            }
            throw blocked;
        }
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
     * Runs the code while a table of the given name and text lies beside the class on the class
     * path, where the programs look for their tables first, and removes the table after.
     */
    public static void withTableBeside(Class<?> type, String name, String text, Callable<?> code) throws Exception {
        File table = new File(new File(type.getResource(type.getSimpleName() + ".class").toURI()).getParentFile(), name);
        Files.write(table.toPath(), text.getBytes());
        try {
            code.call();
        } finally {
            table.delete();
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
