/*
 * Controls one open project. It owns the Analysis model, switches between the text input panel and
 * the analysis panel, tracks the file and the saved flag, and keeps undo and redo stacks of XML
 * snapshots. Editing methods follow one order: mayChange checks network permission, recordStep
 * snapshots the current state, the model changes, and commitChange marks it unsaved, sends the XML
 * to the server in network mode and refreshes the views. Projects start empty, come from a file or
 * come from a server, and files and server text are read through load. The analysis can also be
 * exported as SVG, handed to a JPEG or PNG dialog.
 */
package org.pelterel.control.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JFrame;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.pelterel.control.InternalHmxException;
import org.pelterel.control.Messages;
import org.pelterel.control.Options;
import org.pelterel.control.SemanticalRelationAdapter;
import org.pelterel.control.server.swing.NetworkClient;
import org.pelterel.model.Analysis;
import org.pelterel.model.Commentable;
import org.pelterel.model.Pericope;
import org.pelterel.model.Proposition;
import org.pelterel.model.Relation;
import org.pelterel.view.swing.ChatPanel;
import org.pelterel.view.swing.HmxClient;
import org.pelterel.view.swing.JPEGExportDialog;
import org.pelterel.view.swing.PNGExportDialog;
import org.pelterel.view.swing.SemanticalAnalysisPanel;
import org.pelterel.view.swing.TextInputPanel;
import org.xml.sax.InputSource;

/**
 * One open project: its model, its views (text input or analysis), its file, its undo history and,
 * in network mode, its connection to the server.
 */
public final class ProjectControl {

    public enum ExportContent {
        /**
         * The title is looked up once, when the enum is initialized.
         */
        ANALYSIS("Client.MenuBar.File.Export.Analysis");

        public final String title;

        ExportContent(final String titleKey) {
            this.title = Messages.getString(titleKey);
        }
    }

    public enum ExportType {
        /**
         * Each type lists the contents it can export, and both offer only the analysis.
         */
        JPEG("Client.MenuBar.File.Export.JPEG", ".jpg", ExportContent.ANALYSIS),
        PNG("Client.MenuBar.File.Export.PNG", ".png", ExportContent.ANALYSIS);

        public final String title;

        public final ExportContent[] contents;

        /**
         * The extension is passed to the save chooser as the file ending.
         */
        final String extension;

        ExportType(final String titleKey, final String extension, final ExportContent... contents) {
            this.title = Messages.getString(titleKey);
            this.extension = extension;
            this.contents = contents;
        }
    }

    private static final String EXTENSION = ".hmx";

    /**
     * This limit is used when Undo.Limit is missing or not a number.
     */
    private static final int DEFAULT_UNDO_LIMIT = 3;

    /**
     * This port is used when Network.Port is missing or not a number; it is also the usual RMI
     * registry port.
     */
    private static final int DEFAULT_PORT = 1099;

    /**
     * This many pixels of blank space surround the SVG content on each side.
     */
    private static final int EXPORT_MARGIN = 20;

    private final HmxClient client;

    private final Analysis analysis = new Analysis();

    private final JTextArea commentArea = new JTextArea(3, 20);

    /**
     * The list holds snapshots of the model taken before each change, newest first. Push and pop
     * work at the front, and trimming removes from the back.
     */
    private final LinkedList<Element> undoSteps = new LinkedList<Element>();

    /**
     * Undo fills this list, and every new recorded change clears it.
     */
    private final LinkedList<Element> redoSteps = new LinkedList<Element>();

    /**
     * The field is non-null only while text input shows, which is what getContentPane and
     * isInTextInputMode test.
     */
    private TextInputPanel textInput = null;

    /**
     * The panel is created on the first switch to analysis and reused after that.
     */
    private SemanticalAnalysisPanel analysisPanel = null;

    /**
     * The field stays null until the project is opened from a file or saved to one.
     */
    private File file = null;

    /**
     * The flag is true for a fresh project. Every committed or received change sets it false, and
     * a successful save sets it true again.
     */
    private boolean saved = true;

    /**
     * This is the element whose comment the area edits. It is null when there is none, and then
     * the area is empty and disabled.
     */
    private Commentable commentedElement = null;

    /**
     * The field is null in standalone mode, and isStandaloneMode reports exactly that.
     */
    private NetworkClient networkClient = null;

    private JFrame chatFrame = null;

    private ProjectControl(final HmxClient client) {
        this.client = client;
        this.commentArea.setEnabled(false);
    }

    public static ProjectControl newProject(final HmxClient client) {
        final ProjectControl project = new ProjectControl(client);
        final String author = Options.getInstance().getProperty("ProjectInfo.DefaultAuthor");
        // Title and comment start empty, and the author comes from the option or is empty.
        project.analysis.setInfo("", author == null ? "" : author, "");
        project.activateTextInput();
        return project;
    }

    public static ProjectControl openProject(final HmxClient client, final File file) throws InternalHmxException {
        final ProjectControl project = new ProjectControl(client);
        // If load throws, the method ends before the file is set, and no project is returned.
        load(project.analysis, new InputSource(file.toURI().toString()));
        project.file = file;
        project.showAnalysis();
        return project;
    }

    /**
     * Asks for the server's address and the chatter name, and opens the served project.
     */
    public static ProjectControl connectToServer(final HmxClient client) throws InternalHmxException, RemoteException {
        // The proposed address uses the configured port, so with default options it is
        // "localhost:1099".
        final String address = JOptionPane.showInputDialog(client.getFrame(), Messages.getString("Network.Connect.Address"), "localhost:" + getPort());
        // A null answer means the dialog was cancelled.
        if (address == null) {
            throw new InternalHmxException(".Network.Cancelled", null);
        }
        return connectToServer(client, address, askChatterName(client.getFrame()));
    }

    /**
     * @param address
     *            host and port, e.g. "localhost:1099"; without a port the one of the options
     */
    public static ProjectControl connectToServer(final HmxClient client, final String address, final String chatterName) throws InternalHmxException, RemoteException {
        // Example: "host:2000" gives host and port 2000, and "host" alone uses getPort(). "host:x"
        // fails in parseInt and becomes ".Network.Address".
        final String[] parts = address.trim().split(":");
        final ProjectControl project = new ProjectControl(client);
        try {
            project.networkClient = NetworkClient.connect(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : getPort(), chatterName, project);
        } catch (final NumberFormatException ex) {
            throw new InternalHmxException(".Network.Address", ex);
        } catch (final NotBoundException ex) {
            // The missing binding is wrapped so callers handle it like any other remote failure,
            // with the address as the message.
            throw new RemoteException(address, ex);
        }
        // The served project is loaded before anything is shown, and a broken one throws
        // InternalHmxException.
        load(project.analysis, new InputSource(new StringReader(project.networkClient.getProject())));
        project.showAnalysis();
        project.openChatFrame();
        return project;
    }

    /**
     * Serves this project on the port of the options and joins it under the name that is asked.
     */
    public void startClientServerMode() throws InternalHmxException, RemoteException, NotBoundException {
        startClientServerMode(askChatterName(this.client.getFrame()));
    }

    public void startClientServerMode(final String chatterName) throws InternalHmxException, RemoteException, NotBoundException {
        // The server must be running before connect looks up its registry. It starts with this
        // project's current XML.
        NetworkClient.startLocalServer(getPort(), toXml());
        // A null host reaches the local server through localhost.
        this.networkClient = NetworkClient.connect(null, getPort(), chatterName, this);
        openChatFrame();
        this.client.refreshTitle();
    }

    private static String askChatterName(final JFrame frame) throws InternalHmxException {
        final String name = JOptionPane.showInputDialog(frame, Messages.getString("Network.ChatterName"), Options.getInstance().getProperty("ProjectInfo.DefaultAuthor"));
        // Cancelling, or a name of only spaces, aborts. The name is trimmed, so " x " joins as
        // "x".
        if (name == null || name.trim().isEmpty()) {
            throw new InternalHmxException(".Network.Cancelled", null);
        }
        return name.trim();
    }

    private static int getPort() {
        return Options.getInstance().getIntProperty("Network.Port", DEFAULT_PORT);
    }

    private void openChatFrame() throws InternalHmxException, RemoteException {
        final ChatPanel chatPanel = new ChatPanel(this.networkClient);
        this.chatFrame = new JFrame(Messages.getString("Chat.Title.Chat"));
        this.chatFrame.setContentPane(chatPanel);
        this.chatFrame.setSize(500, 350);
        // The client joins before the frame is shown. If the name is taken, join throws and the
        // frame never appears.
        this.networkClient.join(chatPanel);
        this.chatFrame.setVisible(true);
    }

    public void setChatFrameTitle(final String title) {
        if (this.chatFrame != null) {
            this.chatFrame.setTitle(title);
        }
    }

    public boolean isStandaloneMode() {
        return this.networkClient == null;
    }

    public String getServerAddress() {
        return this.networkClient.getServerAddress();
    }

    /**
     * Takes the project as another chatter's change has left it.
     */
    public void receiveProject(final String xml) {
        try {
            // No undo step is recorded and nothing is sent back, since this change came from the
            // server.
            load(this.analysis, new InputSource(new StringReader(xml)));
        } catch (final InternalHmxException ex) {
            MessageHandler.showException(ex);
            return;
        }
        // The comment area is cleared because the model was rebuilt from the XML.
        endCommentEditing();
        this.saved = false;
        announceChange();
    }

    public Analysis getModelObject() {
        return this.analysis;
    }

    public JComponent getContentPane() {
        // Text input takes precedence whenever it exists.
        return this.textInput == null ? this.analysisPanel : this.textInput;
    }

    public JTextArea getCommentArea() {
        return this.commentArea;
    }

    public Commentable getCommentedElement() {
        return this.commentedElement;
    }

    public void setCommentedElement(final Commentable element) {
        this.commentedElement = element;
    }

    public boolean isInTextInputMode() {
        return this.textInput != null;
    }

    public boolean isSaved() {
        return this.saved;
    }

    public void setDefaultFocus() {
        if (this.analysisPanel != null) {
            this.analysisPanel.requestFocusInWindow();
        }
    }

    /**
     * Shows the text input; its text is appended to the propositions.
     */
    public void activateTextInput() {
        // The analysis panel is kept but deactivated, and showAnalysis activates it again.
        if (this.analysisPanel != null) {
            this.analysisPanel.deactivate();
        }
        // A fresh panel is built each time, so it starts without earlier typed text.
        this.textInput = new TextInputPanel(this);
        this.client.refreshView(this);
        this.client.manageMenuOptions();
    }

    /**
     * Ends the text input: the non-empty lines of the text become propositions. The language and
     * its font are taken only while the project has no proposition.
     */
    public void startAnalysis(final String languageKey, final Font font, final String text) {
        // Blank text or a refused permission leaves the model unchanged, but the analysis is still
        // shown.
        if (!text.trim().isEmpty() && mayChange()) {
            recordStep();
            final Pericope pericope = this.analysis.getModel();
            // The first text fixes the language and font, and later additions keep them.
            if (pericope.getPropositions().isEmpty()) {
                pericope.setOriginLanguage(languageKey, font.getFamily(), font.getSize());
            }
            pericope.addText(text);
            commitChange();
        }
        showAnalysis();
    }

    private void showAnalysis() {
        this.textInput = null;
        if (this.analysisPanel == null) {
            this.analysisPanel = new SemanticalAnalysisPanel(this, this.client.getSemanticalRelationAdapter());
        }
        this.analysisPanel.activate();
        this.client.refreshView(this);
        this.client.revalidate();
        this.client.manageMenuOptions();
    }

    public void removeCheckedPropositions() throws InternalHmxException, RemoteException {
        final List<Proposition> checked = this.analysisPanel.getCheckedPropositions();
        // This check comes before the permission check, so a non-writer is told about an empty
        // choice too.
        if (checked.isEmpty()) {
            throw new InternalHmxException(".Analysis.NothingChecked", null);
        }
        if (mayChange()) {
            recordStep();
            final Pericope pericope = this.analysis.getModel();
            pericope.removePropositions(checked);
            // Editing ends when the commented element is no longer among the propositions or the
            // relations.
            if (!pericope.getPropositions().contains(this.commentedElement) && !pericope.getRelations().contains(this.commentedElement)) {
                endCommentEditing();
            }
            commitChange();
        }
    }

    /**
     * Relates the checked propositions with the type; the i-th associate takes the i-th role of
     * the type, the last role serves all further ones.
     */
    public void relateCheckedPropositions(final String type) throws InternalHmxException {
        final List<Proposition> checked = this.analysisPanel.getCheckedPropositions();
        if (checked.size() < 2) {
            throw new InternalHmxException(".Analysis.RelationNeedsTwo", null);
        }
        final List<String> typeRoles = this.client.getSemanticalRelationAdapter().getPossibleRelations().get(type);
        final List<String> roles = new ArrayList<String>();
        for (int i = 0; i < checked.size(); i++) {
            // Example: roles [A, B] with four checked propositions give A, B, B, B.
            roles.add(typeRoles.get(Math.min(i, typeRoles.size() - 1)));
        }
        if (mayChange()) {
            recordStep();
            this.analysis.getModel().getRelations().add(new Relation(type, checked, roles));
            commitChange();
        }
    }

    /**
     * Stores the comment into the element, as a change only where it differs.
     */
    public void setComment(final Commentable element, final String comment) {
        // Equal text records no step, so no empty undo entries arise. The permission check runs
        // only when the text differs.
        if (!element.getComment().equals(comment) && mayChange()) {
            recordStep();
            element.setComment(comment);
            commitChange();
        }
    }

    public void editInfo(final boolean editable) {
        final JTextField titleField = new JTextField(this.analysis.getTitle());
        final JTextField authorField = new JTextField(this.analysis.getAuthor());
        final JTextArea infoComment = new JTextArea(this.analysis.getComment(), 5, 30);
        final JPanel fieldPanel = new JPanel(new GridLayout(0, 1));
        fieldPanel.add(new JLabel(Messages.getString("ProjectInfo.Title")));
        fieldPanel.add(titleField);
        fieldPanel.add(new JLabel(Messages.getString("ProjectInfo.Author")));
        fieldPanel.add(authorField);
        fieldPanel.add(new JLabel(Messages.getString("ProjectInfo.Comment")));
        final JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.add(fieldPanel, BorderLayout.PAGE_START);
        infoPanel.add(new JScrollPane(infoComment), BorderLayout.CENTER);
        titleField.setEditable(editable);
        authorField.setEditable(editable);
        infoComment.setEditable(editable);
        // The info changes only when OK is chosen and the fields were editable; in a read-only
        // view OK does nothing.
        if (JOptionPane.showConfirmDialog(this.client.getFrame(), infoPanel, Messages.getString("Client.MenuBar.File.ProjectInfo"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION && editable) {
            changeInfo(titleField.getText(), authorField.getText(), infoComment.getText());
        }
    }

    public void changeInfo(final String title, final String author, final String comment) {
        if (mayChange()) {
            recordStep();
            this.analysis.setInfo(title, author, comment);
            commitChange();
        }
    }

    public void mergeWithOtherProject() throws InternalHmxException, RemoteException {
        final File other = this.client.getFileForOpening(EXTENSION, false);
        // A null file means the user cancelled the chooser.
        if (other != null) {
            mergeWithOtherProject(other);
        }
    }

    public void mergeWithOtherProject(final File other) throws InternalHmxException {
        final Analysis otherAnalysis = new Analysis();
        // The other project is loaded into its own Analysis first, so a broken file throws before
        // any step is recorded.
        load(otherAnalysis, new InputSource(other.toURI().toString()));
        if (mayChange()) {
            recordStep();
            this.analysis.getModel().append(otherAnalysis.getModel());
            commitChange();
        }
    }

    public boolean canUndo() {
        return !this.undoSteps.isEmpty();
    }

    public boolean canRedo() {
        return !this.redoSteps.isEmpty();
    }

    public void undo() {
        if (canUndo() && mayChange()) {
            // The current state goes onto the redo stack before the older snapshot is restored.
            this.redoSteps.push(this.analysis.toElement());
            restore(this.undoSteps.pop());
        }
    }

    public void redo() {
        if (canRedo() && mayChange()) {
            // The current state goes back onto the undo stack before the redone snapshot is
            // restored.
            this.undoSteps.push(this.analysis.toElement());
            restore(this.redoSteps.pop());
        }
    }

    private void restore(final Element step) {
        // Restoring counts as a change: it marks the project unsaved and, in network mode, is sent
        // to the server.
        this.analysis.load(step);
        endCommentEditing();
        commitChange();
    }

    /**
     * Leaves the comment area as it is when nothing is selected; the element's edited comment is dropped.
     */
    private void endCommentEditing() {
        this.commentedElement = null;
        this.commentArea.setText("");
        this.commentArea.setEnabled(false);
    }

    /**
     * Only the writer may change a shared project.
     */
    private boolean mayChange() {
        // Standalone mode always allows changes. In network mode isWriter asks the server, so an
        // unreachable server refuses.
        if (isStandaloneMode() || this.networkClient.isWriter()) {
            return true;
        }
        // The warning is shown each time a change is refused.
        MessageHandler.showMessage(Messages.getString("Network.NoPermission"), null, JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /**
     * Keeps the state before a change, at most {@code Undo.Limit} of them.
     */
    private void recordStep() {
        // Example with limit 3: a fourth snapshot raises the count to 4, and removeLast drops the
        // oldest. A limit of 0 or below empties the list after every push, which turns undo off.
        final int limit = Options.getInstance().getIntProperty("Undo.Limit", DEFAULT_UNDO_LIMIT);
        this.undoSteps.push(this.analysis.toElement());
        while (this.undoSteps.size() > limit) {
            this.undoSteps.removeLast();
        }
        // A new change makes the undone states unreachable by redo.
        this.redoSteps.clear();
    }

    private void commitChange() {
        this.saved = false;
        // The change is sent to the server before the local views are refreshed.
        publishChange();
        announceChange();
    }

    private void publishChange() {
        if (!isStandaloneMode()) {
            this.networkClient.sendProject(toXml());
        }
    }

    private void announceChange() {
        // The model listeners fire first, then the title and the menus are updated.
        this.analysis.getModel().fireModelChanged();
        this.client.refreshTitle();
        this.client.manageMenuOptions();
    }

    public void applyStandardFontSetting() {
        if (this.analysisPanel != null) {
            this.analysisPanel.repaintPericope();
        }
    }

    /**
     * Writes the project to its file.
     *
     * @return false if the project has no file yet
     */
    public boolean saveProject() {
        if (this.file == null) {
            return false;
        }
        saveProjectTo(this.file);
        return true;
    }

    public void saveProjectTo(final File target) {
        // On failure the error is shown, and the file and the saved flag stay as they were.
        try (OutputStream output = new FileOutputStream(target)) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(this.analysis.toElement()), output);
        } catch (final IOException ex) {
            MessageHandler.showMessage(Messages.getString("Error.Save.UnableToCreateFile"), Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The target becomes the project's file, so later plain saves go there.
        this.file = target;
        this.saved = true;
        this.client.refreshTitle();
        this.client.invokeRepresentationRefresh(this);
    }

    private String toXml() {
        // The XML is compact here, unlike the indented output written to files.
        return new XMLOutputter().outputString(this.analysis.toElement());
    }

    /**
     * Replaces the target's state by the source's project.
     *
     * @throws InternalHmxException
     *             if the source can't be read or holds no project; the target stays as it was
     */
    private static void load(final Analysis target, final InputSource source) throws InternalHmxException {
        final SAXBuilder builder = new SAXBuilder();
        // External entities are not resolved, so reading a project doesn't pull in other
        // resources.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            target.load(builder.build(source).getRootElement());
        } catch (final JDOMException | IOException | IllegalArgumentException ex) {
            throw new InternalHmxException(".Open.Broken", ex);
        }
    }

    /**
     * Asks for the unsaved changes (save, discard, cancel), then leaves the server.
     *
     * @return false if the project stays open
     */
    public boolean prepareForClosing() {
        if (!this.saved) {
            final int answer = JOptionPane.showConfirmDialog(this.client.getFrame(), Messages.getString("Project.Close.Unsaved"), toString(), JOptionPane.YES_NO_CANCEL_OPTION);
            // Cancel or closing the dialog keeps the project open, and No closes it without
            // saving.
            if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
                return false;
            }
            // A project without a file asks for a destination, and choosing none keeps it open.
            if (answer == JOptionPane.YES_OPTION && !saveProject()) {
                final File target = this.client.getSaveDestination(EXTENSION, Messages.getString("Client.MenuBar.File.Save"));
                if (target == null) {
                    return false;
                }
                saveProjectTo(target);
            }
        }
        if (this.analysisPanel != null) {
            this.analysisPanel.deactivate();
        }
        // The client leaves the server and the chat closes only in network mode.
        if (!isStandaloneMode()) {
            this.networkClient.leave();
            this.networkClient = null;
            this.chatFrame.dispose();
        }
        return true;
    }

    public void export(final ExportType type, final ExportContent content, final Locale locale) {
        final File target = this.client.getSaveDestination(type.extension, type.title);
        if (target != null) {
            try {
                // Every type other than JPEG uses the PNG dialog.
                if (type == ExportType.JPEG) {
                    new JPEGExportDialog(this.client.getFrame(), createSvg(locale), target).setVisible(true);
                } else {
                    new PNGExportDialog(this.client.getFrame(), createSvg(locale), target).setVisible(true);
                }
            } catch (final JDOMException ex) {
                // The error is wrapped so its text comes from the messages file.
                MessageHandler.showException(new InternalHmxException(".Export.RasterSVG", ex));
            }
        }
    }

    /**
     * The analysis as SVG: the numbered propositions in their font, then the relations with their
     * roles for the locale, in the colours of the preferences.
     */
    public Document createSvg(final Locale locale) {
        final Namespace svg = Namespace.getNamespace("http://www.w3.org/2000/svg");
        final Element root = new Element("svg", svg);
        final Pericope pericope = this.analysis.getModel();
        // Propositions use the font stored with the pericope, and relation lines use sans-serif at
        // the standard font size.
        final Font originFont = new Font(pericope.getFontName(), Font.PLAIN, pericope.getFontSize());
        final Font standardFont = new Font(Font.SANS_SERIF, Font.PLAIN, Options.getInstance().getStandardFontSize());
        final List<String> lines = new ArrayList<String>();
        for (int i = 0; i < pericope.getPropositions().size(); i++) {
            // Numbering starts at 1, so the first line reads "1. " followed by the proposition's
            // text.
            lines.add((i + 1) + ". " + pericope.getPropositions().get(i).getText());
        }
        // Lines before this index are propositions, and the lines after it are relations.
        final int propositionCount = lines.size();
        final SemanticalRelationAdapter relationAdapter = new SemanticalRelationAdapter(locale);
        for (final Relation relation : pericope.getRelations()) {
            lines.add(SemanticalAnalysisPanel.describe(relation, pericope, relationAdapter, locale));
        }
        final Color background = OptionControl.getColorSetting(OptionControl.BACKGROUND_COLOR, Color.WHITE);
        final Color relationColor = OptionControl.getColorSetting(OptionControl.RELATION_COLOR, OptionControl.DEFAULT_RELATION_COLOR);
        // A stored "none" gives null and no background rectangle, so the image stays transparent.
        if (background != null) {
            root.addContent(new Element("rect", svg).setAttribute("width", "100%").setAttribute("height", "100%").setAttribute("fill", toSvgColor(background)));
        }
        // The 1-by-1 image only supplies a graphics context for measuring text.
        final BufferedImage measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        int width = 0;
        int y = EXPORT_MARGIN;
        for (int i = 0; i < lines.size(); i++) {
            final Font font = i < propositionCount ? originFont : standardFont;
            final FontMetrics metrics = measure.getGraphics().getFontMetrics(font);
            // y advances by each line's height, and the baseline sits one descent above the new y.
            // Example: height 15 and descent 3 move the first line from 20 to 35, with its
            // baseline at 32.
            y += metrics.getHeight();
            width = Math.max(width, metrics.stringWidth(lines.get(i)));
            root.addContent(new Element("text", svg).setAttribute("x", Integer.toString(EXPORT_MARGIN))
                    .setAttribute("y", Integer.toString(y - metrics.getDescent())).setAttribute("font-family", font.getFamily())
                    .setAttribute("font-size", Integer.toString(font.getSize()))
                    .setAttribute("fill", i < propositionCount ? "#000000" : toSvgColor(relationColor)).setText(lines.get(i)));
        }
        // The width is the widest line plus a margin on both sides, and the height is the last y
        // plus the bottom margin.
        root.setAttribute("width", Integer.toString(width + 2 * EXPORT_MARGIN));
        root.setAttribute("height", Integer.toString(y + EXPORT_MARGIN));
        return new Document(root);
    }

    private static String toSvgColor(final Color color) {
        // The mask drops alpha: Color(0, 0, 160) has RGB 0xff0000a0, which becomes 0xa0 and then
        // "#0000a0".
        return String.format("#%06x", color.getRGB() & 0xffffff);
    }

    @Override
    public String toString() {
        // A project without a file shows the Project.New text from the messages file.
        return this.file == null ? Messages.getString("Project.New") : this.file.getName();
    }
}
