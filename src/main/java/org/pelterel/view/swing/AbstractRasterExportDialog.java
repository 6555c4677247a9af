/*
 * Asks for a pixel size and rasterizes an SVG JDOM document into a JPEG or PNG file with Batik.
 * The constructor picks the transcoder from the export type and converts the document to W3C DOM.
 * It reads the root width and height to prefill two linked size fields and lays out the contentBox
 * above OK and Cancel. Editing one size field rescales the other by the original aspect ratio and
 * pushes both values to the transcoder as width and height hints. OK runs prepareForExport, then
 * executeExport, and closes the dialog only if writing succeeded.
 */
package org.pelterel.view.swing;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.InternationalFormatter;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.pelterel.control.InternalHmxException;
import org.pelterel.control.Messages;
import org.pelterel.control.swing.MessageHandler;
import org.pelterel.control.swing.ProjectControl;
import org.jdom.JDOMException;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.Document;

abstract class AbstractRasterExportDialog extends JDialog {

	private static final String SVG_ATT_WIDTH = "width";
	private static final String SVG_ATT_HEIGHT = "height";

	protected final Document svgContent;
	protected final Box contentBox;
	/**
	 * Holds the size hints set by the inputs; executeExport transcodes with whatever hints are
	 * present when OK is pressed.
	 */
	final Transcoder transcoder;

	private final File exportTarget;

	AbstractRasterExportDialog(final JFrame owner,
			final ProjectControl.ExportType type,
			final org.jdom.Document svgContent, final File exportTarget)
			throws JDOMException {

		super(owner, type.title);

		// Only JPEG and PNG are accepted; any other type throws before any component is built.
		switch (type) {
		case JPEG:
			this.transcoder = new JPEGTranscoder();
			break;

		case PNG:
			this.transcoder = new PNGTranscoder();
			break;

		default:
			throw new IllegalArgumentException(
					"export type is no raster graphic format"); //$NON-NLS-1$
		}

		// Batik's TranscoderInput works on a W3C DOM document, so the JDOM tree is converted once
		// here; a failure surfaces as the constructor's JDOMException.
		this.svgContent = new DOMOutputter().output(svgContent);
		this.exportTarget = exportTarget;

		JPanel contentPane = new JPanel(new GridBagLayout());

		this.contentBox = new Box(BoxLayout.PAGE_AXIS);
		// The SVG root must carry plain numeric width and height attributes: a missing one makes
		// Double.parseDouble throw NullPointerException, and a unit suffix such as "10px" throws
		// NumberFormatException.
		initSizeScaling(Double.parseDouble(svgContent.getRootElement()
				.getAttributeValue(AbstractRasterExportDialog.SVG_ATT_WIDTH)),
				Double.parseDouble(svgContent.getRootElement()
						.getAttributeValue(
								AbstractRasterExportDialog.SVG_ATT_HEIGHT)));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		contentPane.add(this.contentBox, gbc);

		JButton okButton = new JButton(Messages.getString("Ok")); //$NON-NLS-1$
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				// When prepareForExport returns false, nothing is written and the dialog stays
				// open.
				if (AbstractRasterExportDialog.this.prepareForExport()) {
					try {
						AbstractRasterExportDialog.this.setCursor(new Cursor(
								Cursor.WAIT_CURSOR));
						AbstractRasterExportDialog.this.executeExport();
						// The dialog is disposed only after a successful write; on either caught
						// exception it stays open for another try, and the finally block always
						// restores the normal cursor.
						AbstractRasterExportDialog.this.dispose();
					} catch (IOException ex) {
						ex.printStackTrace();
						MessageHandler.showMessage(Messages
								.getString("Error.Save.UnableToCreateFile"), //$NON-NLS-1$
								Messages.getString("Error"), //$NON-NLS-1$
								JOptionPane.INFORMATION_MESSAGE);
					} catch (InternalHmxException ex) {
						ex.printStackTrace();

						MessageHandler.showException(ex);
					} finally {
						AbstractRasterExportDialog.this.setCursor(new Cursor(
								Cursor.DEFAULT_CURSOR));
					}
				}
			}
		});

		gbc.gridwidth = 1;
		gbc.gridy = 1;
		contentPane.add(okButton, gbc);

		JButton cancelButton = new JButton(Messages.getString("Cancel")); //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				AbstractRasterExportDialog.this.dispose();
			}
		});

		gbc.gridx = 1;
		contentPane.add(cancelButton, gbc);

		this.setContentPane(contentPane);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setResizable(false);
		this.setAlwaysOnTop(true);
		this.setLocationRelativeTo(null);
	}

	private void initSizeScaling(final double width, final double height) {

		JPanel scalingPanel = new JPanel(new GridBagLayout());
		scalingPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;

		gbc.gridx = 0;
		scalingPanel.add(new JLabel(Messages.getString("Export.Width")), gbc); //$NON-NLS-1$

		final JFormattedTextField widthInput = createNumericInput();

		gbc.gridx++;
		gbc.weightx = 1;
		scalingPanel.add(widthInput, gbc);

		gbc.gridx++;
		gbc.weightx = 0;
		scalingPanel.add(new JLabel(Messages.getString("Export.Height")), gbc); //$NON-NLS-1$

		final JFormattedTextField heightInput = createNumericInput();

		gbc.gridx++;
		gbc.weightx = 1;
		scalingPanel.add(heightInput, gbc);

		this.contentBox.add(scalingPanel);

		// Called once per direction so that each field drives the other; each call also seeds its
		// own field and transcoder hint with the rounded size.
		forceAspectRatio(widthInput, width, SVGAbstractTranscoder.KEY_WIDTH,
				heightInput, height, SVGAbstractTranscoder.KEY_HEIGHT);
		forceAspectRatio(heightInput, height, SVGAbstractTranscoder.KEY_HEIGHT,
				widthInput, width, SVGAbstractTranscoder.KEY_WIDTH);
	}

	private JFormattedTextField createNumericInput() {
		JFormattedTextField input = new JFormattedTextField(NumberFormat
				.getIntegerInstance());

		InternationalFormatter formatter = (InternationalFormatter) input
				.getFormatter();
		// Rejecting invalid edits blocks keystrokes that would make the text a non-integer, and
		// the minimum of 1 keeps sizes above zero.
		formatter.setAllowsInvalid(false);
		formatter.setMinimum(1);

		return input;
	}

	private void forceAspectRatio(final JFormattedTextField targetInput,
			final double targetValue,
			final TranscodingHints.Key targetKey,
			final JFormattedTextField ratioReference,
			final double referenceValue,
			final TranscodingHints.Key referenceKey) {

		// Example: width 300.4 and height 150.6 give a width field of 300 and a factor of
		// 150.6/300.4 ≈ 0.5013. Typing 600 into the width then sets the height to round(600 ×
		// 0.5013) = 301. The factor uses the unrounded sizes, so rounding does not build up over
		// repeated edits.
		double rasterValue = Math.round(targetValue);
		targetInput.setValue((int) rasterValue);
		this.transcoder.addTranscodingHint(targetKey, (float) rasterValue);

		final double referenceFactor = referenceValue / targetValue;

		targetInput.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(final DocumentEvent e) {
				/* do nothing */
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				fitReferenceToTarget();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				fitReferenceToTarget();
			}

			private void fitReferenceToTarget() {
				// setValue on the other field fires its document events too; this check keeps
				// those programmatic updates from rescaling back, so only the field the user is
				// typing in drives the change.
				if (!targetInput.isFocusOwner()) {
					return;
				}

				// If the text cannot be parsed, the exception is ignored and getValue keeps the
				// last committed value.
				try {
					// commit the current text so getValue() reflects it
					targetInput.commitEdit();
				} catch (ParseException ex) {
				}

				float newValue = ((Integer) targetInput.getValue()).floatValue();
				AbstractRasterExportDialog.this.transcoder.addTranscodingHint(
						targetKey, newValue);

				double newRefValue = Math.round(newValue * referenceFactor);
				ratioReference.setValue((int) newRefValue);
				AbstractRasterExportDialog.this.transcoder.addTranscodingHint(
						referenceKey, (float) newRefValue);
			}
		});
	}

	final void executeExport() throws IOException, InternalHmxException {
		TranscoderInput input = new TranscoderInput(this.svgContent);

		// Opening the stream creates or truncates the target file before transcoding starts.
		FileOutputStream outputStream = new FileOutputStream(this.exportTarget);
		try {

			this.transcoder.transcode(input, new TranscoderOutput(outputStream));
			outputStream.flush();
		} catch (OutOfMemoryError err) {

			// An OutOfMemoryError during transcoding is turned into an InternalHmxException, which
			// the OK handler reports through MessageHandler.
			throw new InternalHmxException(".Export.RasterSVG.TooBig", err); //$NON-NLS-1$
		} catch (TranscoderException ex) {

			throw new InternalHmxException(".Export.RasterSVG", ex); //$NON-NLS-1$
		} finally {

			// The stream is closed even when transcoding fails.
			outputStream.close();
		}
	}

	/**
	 * This function is executed right before the actual export.
	 * 
	 * @return whether the export should be executed
	 */
	abstract boolean prepareForExport();

}
