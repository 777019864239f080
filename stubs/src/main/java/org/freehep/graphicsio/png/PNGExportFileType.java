/*
 * Stand-in for FreeHEP's PNGExportFileType, which no FreeHEP on Maven Central (2.1.2 to 2.4)
 * has. It hands on to FreeHEP's ImageExportFileType with ImageIO's PNG writer.
 */
package org.freehep.graphicsio.png;

import org.freehep.graphicsio.exportchooser.ImageExportFileType;

public class PNGExportFileType extends ImageExportFileType {

    public PNGExportFileType() {
        super("png");
    }
}
