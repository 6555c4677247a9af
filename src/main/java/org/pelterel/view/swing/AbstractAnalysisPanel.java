package org.pelterel.view.swing;

import java.awt.LayoutManager;

import javax.swing.JPanel;

import org.pelterel.control.swing.ProjectControl;
import org.pelterel.model.ModelChangeListener;

abstract class AbstractAnalysisPanel extends JPanel {

    private final ProjectControl project;

    protected AbstractAnalysisPanel(final ProjectControl project) {
        super();

        this.setVisible(false);
        this.project = project;

    }

    protected AbstractAnalysisPanel(final ProjectControl project,
	    final LayoutManager layout) {
	super(layout);

	this.setVisible(false);
	this.project = project;

    }

    public ProjectControl getProject() {
	return this.project;
    }

    /**
     * Gets invoked by the view when this panel is displayed.
     */
    public void activate() {
        setVisible(true);
        getProject().getModelObject().getModel().addModelChangeListener(
                getModelChangeListener());
        repaintPericope();
    }

    /**
     * Gets invoked by the view when this panel is hidden.
     */
    public void deactivate() {
        setVisible(false);
        getProject().getModelObject().getModel().removeModelChangeListener(
                getModelChangeListener());
    }

    /**
     * Is called when this panel is activated and should repaint the graph of
     * the currently visible pericope.
     */
    public abstract void repaintPericope();

    protected abstract ModelChangeListener getModelChangeListener();

}
