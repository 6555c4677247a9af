/*
 * Extends the raster export dialog with a JPEG quality slider ranging from 1 to 100 and starting
 * at 100. The parent constructor builds the dialog first; the quality panel is then added to
 * contentBox and the dialog is packed again. The slider value is shown as a padded percentage
 * label and, when exporting, is handed to the transcoder as a quality hint between 0.01 and 1.0.
 */
package org.pelterel.view.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.pelterel.control.Messages;
import org.pelterel.control.swing.ProjectControl;
import org.jdom.Document;
import org.jdom.JDOMException;

public class JPEGExportDialog extends AbstractRasterExportDialog {

	private final JSlider qualitySlider = new JSlider(1, 100, 100);

	public JPEGExportDialog(final JFrame parentFrame, final Document svgDocument, final File exportTarget) throws JDOMException {
		super(parentFrame, ProjectControl.ExportType.JPEG, svgDocument, exportTarget);
		contentBox.add(createQualityPanel());
		pack();
	}

	private JPanel createQualityPanel() {
		final JPanel qualityPanel = new JPanel(new GridBagLayout());
		qualityPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("Export.Quality")));

		final JLabel valueDisplay = new JLabel();
		valueDisplay.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 5));
		applyQualityValue(valueDisplay);

		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.gridx = 1;
		qualityPanel.add(valueDisplay, gbc);

		qualitySlider.setMajorTickSpacing(10);
		qualitySlider.setMinorTickSpacing(5);
		qualitySlider.setPaintTicks(true);
		qualitySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				applyQualityValue(valueDisplay);
			}
		});
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridx = 0;
		qualityPanel.add(qualitySlider, gbc);

		return qualityPanel;
	}

	void applyQualityValue(final JLabel valueDisplay) {
		final int currentValue = qualitySlider.getValue();
		// Pads with leading spaces so the label keeps a similar width: 5 gives "    5%", 42 gives
		// "  42%", 100 gives "100%".
		if (currentValue < 10) {
			valueDisplay.setText("    " + currentValue + '%');
		} else if (currentValue < 100) {
			valueDisplay.setText("  " + currentValue + '%');
		} else {
			valueDisplay.setText("" + currentValue + '%');
		}
	}

	@Override
	boolean prepareForExport() {
		// The float divisor avoids integer division. For example, slider 75 becomes 0.75f, and the
		// minimum of 1 becomes 0.01f.
		transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, qualitySlider.getValue() / 100f);
		return true;
	}
}
