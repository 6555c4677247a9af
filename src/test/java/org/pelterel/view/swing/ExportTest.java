/*
 * Builds an SVG document of a two-proposition project with one relation. The tests write it
 * through the JPEG and PNG export dialogs into a temporary folder. Each image is read back with
 * ImageIO and its pixel size compared with the width and height attributes of the SVG root. The
 * PNG test first sets the background colour option to "none" before the client starts. It then
 * expects no rect children under the root and a fully transparent top-left pixel.
 */
package org.pelterel.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.pelterel.view.swing.ClientFixture.analyse;
import static org.pelterel.view.swing.ClientFixture.onEdt;
import static org.pelterel.view.swing.ClientFixture.start;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pelterel.control.swing.OptionControl;
import org.pelterel.control.swing.ProjectControl;
import org.pelterel.model.Pericope;
import org.pelterel.model.Relation;

public class ExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Document svgOfARelatedProject(final HmxClient client) throws Exception {
        final ProjectControl project = analyse(client, "en arche en ho logos\nkai ho logos");
        return onEdt(() -> {
            final Pericope pericope = project.getModelObject().getModel();
            // The relation is added straight to the model over all propositions, with roles Reason
            // and Result, bypassing the panel.
            pericope.getRelations().add(new Relation("Reason", pericope.getPropositions(), Arrays.asList("Reason", "Result")));
            return project.createSvg(Locale.getDefault());
        });
    }

    /**
     * parseInt fails the test if the attribute is not a plain integer such as "640".
     */
    private static int size(final Document svg, final String attribute) {
        return Integer.parseInt(svg.getRootElement().getAttributeValue(attribute));
    }

    @Test
    public void jpegExportWritesTheAnalysisInTheChosenSize() throws Exception {
        final HmxClient client = start();
        final Document svg = svgOfARelatedProject(client);
        final String text = new XMLOutputter().outputString(svg);
        // Propositions appear numbered in text elements, and the relation label is drawn with the
        // given fill colour.
        assertTrue(text.contains(">1. en arche en ho logos</text>"));
        assertTrue(text.contains("fill=\"#0000a0\">Reason - Result: 1 (Reason), 2 (Result)</text>"));
        final File target = new File(this.folder.getRoot(), "analysis.jpg");
        onEdt(() -> {
            final JPEGExportDialog dialog = new JPEGExportDialog(client.getFrame(), svg, target);
            // prepareForExport runs before executeExport, in the order the dialog is used here.
            dialog.prepareForExport();
            dialog.executeExport();
            return null;
        });
        final BufferedImage image = ImageIO.read(target);
        assertEquals(size(svg, "width"), image.getWidth());
        assertEquals(size(svg, "height"), image.getHeight());
    }

    @Test
    public void pngExportKeepsATransparentBackground() throws Exception {
        // Set before start so the new client and its SVG see the transparent background.
        ClientFixture.options().setProperty(OptionControl.BACKGROUND_COLOR, "none");
        final HmxClient client = start();
        final Document svg = svgOfARelatedProject(client);
        assertEquals(0, svg.getRootElement().getChildren("rect", svg.getRootElement().getNamespace()).size());
        final File target = new File(this.folder.getRoot(), "analysis.png");
        onEdt(() -> {
            new PNGExportDialog(client.getFrame(), svg, target).executeExport();
            return null;
        });
        final BufferedImage image = ImageIO.read(target);
        assertEquals(size(svg, "width"), image.getWidth());
        assertEquals(size(svg, "height"), image.getHeight());
        // Shifting the ARGB value right by 24 leaves the alpha byte; for 0x00FFFFFF that is 0,
        // fully transparent.
        assertEquals(0, image.getRGB(0, 0) >>> 24);
    }
}
