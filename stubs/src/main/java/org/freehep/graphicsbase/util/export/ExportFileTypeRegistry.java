/*
 * Stand-in for FreeHEP's ExportFileTypeRegistry (freehep-graphicsbase 2.4).
 *
 * FreeHEP's own registry keeps the export types in a javax.imageio.spi.ServiceRegistry whose
 * categories are not ImageIO SPI classes, which Java 9 and later refuse with an
 * IllegalArgumentException, so no ExportDialog can be opened. This class takes its place on the
 * class path (it must come before freehep-graphicsbase) and has only the members that
 * ExportFileType and ExportDialog call.
 */
package org.freehep.graphicsbase.util.export;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import org.freehep.graphicsio.exportchooser.ImageExportFileType;

public class ExportFileTypeRegistry {

    private static final String SERVICES =
        "META-INF/services/" + ExportFileType.class.getName();

    private static ExportFileTypeRegistry registry;

    private final List<ExportFileType> types = new ArrayList<ExportFileType>();

    private ExportFileTypeRegistry(ClassLoader loader) {
        if (loader == null) loader = ExportFileTypeRegistry.class.getClassLoader();
        try {
            for (Enumeration<URL> e = loader.getResources(SERVICES); e.hasMoreElements(); ) {
                readServiceFile(e.nextElement(), loader);
            }
        } catch (IOException e) {
            // The types found so far are kept.
        }
        // The listed ImageIOExportFileType stands for ImageIO's own writers of the image
        // formats that no listed type covers.
        for (String format : new String[] {"png", "jpg", "bmp"}) {
            Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(format);
            if (get(format).isEmpty() && writers.hasNext()) {
                add(new ImageExportFileType(writers.next().getOriginatingProvider()));
            }
        }
    }

    private void readServiceFile(URL url, ClassLoader loader) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                String name = (hash < 0 ? line : line.substring(0, hash)).trim();
                if (name.length() == 0) continue;
                try {
                    Class<?> c = Class.forName(name, true, loader);
                    if (ExportFileType.class.isAssignableFrom(c)) {
                        add((ExportFileType) c.getDeclaredConstructor().newInstance());
                    }
                } catch (ReflectiveOperationException | LinkageError x) {
                    // A type that cannot be made is left out.
                }
            }
        } finally {
            in.close();
        }
    }

    public static synchronized ExportFileTypeRegistry getDefaultInstance(ClassLoader loader) {
        if (registry == null) registry = new ExportFileTypeRegistry(loader);
        return registry;
    }

    /** All export types, sorted. */
    public List<ExportFileType> get() {
        return get(null);
    }

    /** The export types that write the given format (a file extension), or all for null. */
    public List<ExportFileType> get(String format) {
        List<ExportFileType> result = new ArrayList<ExportFileType>();
        synchronized (types) {
            for (ExportFileType type : types) {
                if (format == null || handles(type, format)) result.add(type);
            }
        }
        Collections.sort(result);
        return result;
    }

    public void add(ExportFileType type) {
        synchronized (types) {
            if (!types.contains(type)) types.add(type);
        }
    }

    private static boolean handles(ExportFileType type, String format) {
        String[] extensions = type.getExtensions();
        for (int i = 0; extensions != null && i < extensions.length; i++) {
            if (extensions[i].equalsIgnoreCase(format)) return true;
        }
        return false;
    }
}
