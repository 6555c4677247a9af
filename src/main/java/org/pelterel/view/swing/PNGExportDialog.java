/*
 * Raster export dialog for the PNG type, sized to its contents, that needs no extra setting before
 * export.
 */
package org.pelterel.view.swing;

import java.io.File;

import javax.swing.JFrame;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.pelterel.control.swing.ProjectControl;

public class PNGExportDialog extends AbstractRasterExportDialog {

	public PNGExportDialog(final JFrame parentFrame, final Document svgDocument, final File exportTarget) throws JDOMException {
		super(parentFrame, ProjectControl.ExportType.PNG, svgDocument, exportTarget);
		// Packs only after the superclass has built the content.
		pack();
	}

	@Override
	boolean prepareForExport() {
		// A PNG needs no setting beside the size.
		return true;
	}
}
