/*
 * Runs the main Swing window of the application, where each open project is a tab in a JTabbedPane
 * and also an entry in the Window menu. Three structures are kept in step: project i in
 * openProjects is tab i and Window menu item FIXED_WINDOW_ENTRIES + i. addProject and closeProject
 * are the only places that grow or shrink all three together. After each change, refreshTitle,
 * manageMenuOptions and revalidate bring the title, the enabled menu items and the layout up to
 * date. A background thread fills a SemanticalRelationAdapter, and callers of
 * getSemanticalRelationAdapter wait for it to finish. Closing the window goes through quit, which
 * closes every project before window settings are stored and the frame is disposed.
 */
package org.pelterel.view.swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.pelterel.control.InternalHmxException;
import org.pelterel.control.Messages;
import org.pelterel.control.Options;
import org.pelterel.control.SemanticalRelationAdapter;
import org.pelterel.control.server.swing.NetworkClient;
import org.pelterel.control.swing.HelpControl;
import org.pelterel.control.swing.MessageHandler;
import org.pelterel.control.swing.OptionControl;
import org.pelterel.control.swing.ProjectControl;
import org.pelterel.control.swing.ProjectControl.ExportContent;
import org.pelterel.control.swing.ProjectControl.ExportType;
import org.pelterel.view.swing.elements.AbstractCommentable;
import org.velvezo.ContainerJMenu;

public final class HmxClient {

    /**
     * Platform menu shortcut modifier, used by every accelerator below except F1, so the same key
     * binding follows the platform's usual shortcut key.
     */
    private static final int SHORTCUT_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    private static final String ICON_LOCATION = "/images/hmx_application.ico";

    /**
     * Kept parallel to the tabs of tabStack and to the Window menu entries after the fixed ones; a
     * position in this list is used directly as a tab index and, offset by FIXED_WINDOW_ENTRIES,
     * as a menu index.
     */
    final List<ProjectControl> openProjects = new ArrayList<ProjectControl>();

    /**
     * True while any project is attached to a server; it drives which Network menu items
     * manageMenuOptions enables, and checkServerConnection recomputes it after a project is
     * closed.
     */
    boolean connectedToServer = false;

    private final JFrame frame;

    private JMenuItem saveItem;

    private JMenuItem saveToItem;

    private JMenuItem infoItem;

    private JMenuItem undoItem;

    private JMenuItem redoItem;

    private JMenuItem mergeProjectsItem;

    private JMenuItem startServerItem;

    private JMenuItem serverInfoItem;

    private JMenuItem connectToServerItem;

    private JMenu exportMenu;

    private JMenu changeOriginTextMenu;

    private JMenu windowMenu;

    final JTabbedPane tabStack = new JTabbedPane();

    private final boolean IS_MAC;

    /**
     * Files queued by addFileToLoadAtStart before the client exists; it is static so main can fill
     * it before the window is built, and access is synchronized on the list itself.
     */
    private static List<File> toLoadAtStart = new ArrayList<File>(0);

    private final Thread dataCollector;

    /**
     * Written once by the dataCollector thread and read on the event thread; volatile so the
     * reader sees the finished adapter and not a stale null.
     */
    private volatile SemanticalRelationAdapter semanticalRelationAdapter = null;

    private HmxClient(final boolean isMac) {
	IS_MAC = isMac;
	frame = new JFrame() {
	    @Override
	    public void processWindowEvent(final WindowEvent windowEvent) {
		// Passes every event except WINDOW_CLOSING straight through; a close request reaches the
		// default handling only when quit succeeded in closing all projects, so a refused close
		// keeps the window open.
		if (windowEvent.getID() != WindowEvent.WINDOW_CLOSING || quit()) {
		    super.processWindowEvent(windowEvent);
		}
	    }
	};

	final URL iconURL = getClass().getResource(ICON_LOCATION);
	if (iconURL != null) {
	    frame.setIconImage(Toolkit.getDefaultToolkit().createImage(iconURL));
	}
	// The frame itself must not react to the close button, because closing is decided by quit in
	// processWindowEvent above.
	frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	frame.setJMenuBar(createJMenuBar());
	// Any change of the selected tab updates the title, the menu states and the layout for the
	// newly active project.
	tabStack.addChangeListener(new ChangeListener() {
	    @Override
	    public void stateChanged(final ChangeEvent changeEvent) {
		refreshTitle();
		manageMenuOptions();
		revalidate();
	    }
	});
	frame.setContentPane(tabStack);

	// The thread is only created here; initStartView starts it, after the first project has been
	// added.
	dataCollector = generateDataCollector();

	initStartView();
	refreshTitle();
    }

    /**
     * Opens the files named as arguments, else one new project.
     */
    public static void main(final String[] args) {
	// Command line arguments are queued as files before the event thread builds the client, so
	// initStartView opens them instead of an empty project.
	for (final String fileName : args) {
	    addFileToLoadAtStart(new File(fileName));
	}
	// Platform check by prefix of the os.name property; the result decides which menu items and
	// accelerators are created.
	final boolean isMac = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("mac");
	SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		createHmxClient(isMac);
	    }
	});
    }

    /**
     * Builds the client, then applies the stored size and position before showing it, so the frame
     * appears at its final bounds.
     */
    public static HmxClient createHmxClient(final boolean isMac) {
	final HmxClient hmxClient = new HmxClient(isMac);
	hmxClient.setSize();
	hmxClient.setLocation();

	hmxClient.frame.setVisible(true);
	return hmxClient;
    }

    public JFrame getFrame() {
	return frame;
    }

    /**
     * The thread builds an adapter for the default locale and asks it for possible relations and
     * localized roles once, so those values are prepared off the event thread; the adapter is
     * published in the field only after both calls return.
     */
    private Thread generateDataCollector() {
	return new Thread("HmX Translation Caching") {
	    @Override
	    public void run() {
		final SemanticalRelationAdapter relationAdapter = new SemanticalRelationAdapter(Locale.getDefault());
		relationAdapter.getPossibleRelations();

		relationAdapter.getLocalizedRoles();

		semanticalRelationAdapter = relationAdapter;
	    }
	};
    }

    public SemanticalRelationAdapter getSemanticalRelationAdapter() {
	// When the background work has not finished yet, the caller blocks until the thread ends. If
	// that wait is interrupted, the field can still be null and null is returned.
	if (semanticalRelationAdapter == null) {
	    try {
		dataCollector.join();
	    } catch (final InterruptedException e) {}
	}
	return semanticalRelationAdapter;
    }

    public ProjectControl getActiveProject() {
	if (openProjects.isEmpty()) {
	    return null;
	}
	// Relies on tab order matching openProjects order.
	return openProjects.get(tabStack.getSelectedIndex());
    }

    void setActiveProject(final int index) {
	// Clamps the index down to the last existing position. Example: three projects and the last
	// one (index 2) closed leaves size 2, so position 1 is selected; with no projects left the
	// position becomes -1 and nothing is selected.
	int listPosition = index;
	while (listPosition >= openProjects.size()) {
	    --listPosition;
	}

	if (listPosition != -1) {
	    tabStack.setSelectedIndex(listPosition);
	}

	refreshTitle();
	manageMenuOptions();
	revalidate();
    }

    void addProject(final ProjectControl project) {
	final int index = openProjects.size();
	// With no project open, the Window menu holds the disabled placeholder at index
	// FIXED_WINDOW_ENTRIES; it is removed before the first real entry takes that slot.
	if (index == 0) {
	    windowMenu.remove(windowMenu.getItem(FIXED_WINDOW_ENTRIES));
	}
	openProjects.add(project);
	tabStack.addTab(project.toString(), project.getContentPane());

	// The menu entry is created with the list position the project is about to get, matching the
	// tab added just above.
	final ContainerJMenu projectEntry = new ContainerJMenu(index, project, FIXED_WINDOW_ENTRIES);
	final JMenuItem openItem = new JMenuItem(Messages.getString("Client.MenuBar.Window.Select"));
	openItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			// The position is looked up when the item is clicked, because closing earlier projects
			// shifts it after the entry was created.
			setActiveProject(openProjects.indexOf(project));
		    }
		});
	projectEntry.add(openItem);

	final JMenuItem closeItem = new JMenuItem(Messages.getString("Client.MenuBar.Window.Close"));
	closeItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			closeProject(project);
		    }
		});
	projectEntry.add(closeItem);

	windowMenu.add(projectEntry);

	// Selects the tab of the project just added, which also refreshes title and menus.
	setActiveProject(index);
    }

    boolean closeActiveProject() {
	return closeProject(getActiveProject());
    }

    public boolean closeProject(final ProjectControl project) {
	if (!openProjects.contains(project)) {
	    return false;
	}

	// Recorded before prepareForClosing, because afterwards the project is removed and can no
	// longer be compared with the selection.
	final boolean wasActive = project == getActiveProject();
	// The project may refuse to close, in which case nothing is removed and false is returned.
	if (!project.prepareForClosing()) {
	    return false;
	}

	// The same position is removed from the list, the Window menu and the tab pane so the three
	// stay aligned.
	final int projectID = openProjects.indexOf(project);
	openProjects.remove(projectID);
	windowMenu.remove(FIXED_WINDOW_ENTRIES + projectID);
	tabStack.removeTabAt(projectID);
	// Entries after the removed one moved up by one slot, so their stored IDs are lowered to
	// match. Example: projects A, B, C at menu indices 3, 4, 5; closing B (position 1) removes
	// index 4, and the loop from 4 to 4 lowers C's ID from 2 to 1.
	if (windowMenu.getItemCount() != FIXED_WINDOW_ENTRIES) {
	    final int entryCount = windowMenu.getItemCount();
	    for (int i = FIXED_WINDOW_ENTRIES + projectID; i < entryCount; ++i) {
		final ContainerJMenu itemAfterDeleted = (ContainerJMenu) windowMenu.getItem(i);
		itemAfterDeleted.setID(itemAfterDeleted.getID() - 1);
	    }
	} else {
	    // The last project was closed, so the placeholder entry returns to the Window menu.
	    createDummyElementCauseNoFileOpened();
	}

	checkServerConnection();

	if (wasActive) {
	    // Selects the project now at the closed one's position, or the previous one if the closed
	    // project was last.
	    setActiveProject(projectID);
	    manageMenuOptions();
	}
	revalidate();

	return true;
    }

    /**
     * Falls back to 800 by 600 for any dimension that is missing, empty or not an integer.
     */
    private void setSize() {
	int width = 800;
	final String valueWidth = Options.getInstance().getProperty("Window.Width");
	try {
	    if (valueWidth != null && !valueWidth.isEmpty()) {
		width = Integer.parseInt(valueWidth);
	    }
	} catch (final NumberFormatException exception) {}

	int height = 600;
	final String valueHeight = Options.getInstance().getProperty("Window.Height");
	try {
	    if (valueHeight != null && !valueHeight.isEmpty()) {
		height = Integer.parseInt(valueHeight);
	    }
	} catch (final NumberFormatException exception) {}

	frame.setSize(width, height);
    }

    /**
     * Missing or unparsable coordinates become 0; the result is then clamped to the screen by
     * setLocation.
     */
    private void setLocation() {
	final String valueX = Options.getInstance().getProperty("Window.PosX");
	final String valueY = Options.getInstance().getProperty("Window.PosY");

	int posX = 0;
	try {
	    if (valueX != null && !valueX.isEmpty()) {
		posX = Integer.parseInt(valueX);
	    }
	} catch (final NumberFormatException exception) {}

	int posY = 0;
	try {
	    if (valueY != null && !valueY.isEmpty()) {
		posY = Integer.parseInt(valueY);
	    }
	} catch (final NumberFormatException exception) {}

	setLocation(posX, posY);
    }

    /**
     * Keeps at least 50 pixels of the frame's corner on screen and pulls negative coordinates to
     * 0. Example: screen width 1920 and posX 1900 gives 1950 > 1920, so destX becomes 1870. The
     * right and bottom checks run first, so a position too far out on both sides ends at screen
     * size minus 50.
     */
    public void setLocation(final int posX, final int posY) {
	int destX = posX;
	int destY = posY;
	final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	if (screenSize.width < posX + 50) {
	    destX = screenSize.width - 50;
	} else if (posX < 0) {
	    destX = 0;
	}
	if (screenSize.height < posY + 50) {
	    destY = screenSize.height - 50;
	} else if (posY < 0) {
	    destY = 0;
	}
	frame.setLocation(destX, destY);
    }

    public void refreshTitle() {
	// Deferred to the event thread, so it can be called from any thread and runs after pending UI
	// changes such as tab removal.
	SwingUtilities.invokeLater(
		new Runnable() {
		    @Override
		    public void run() {
			final ProjectControl project = getActiveProject();
			final StringBuffer frameTitle = new StringBuffer();
			frameTitle.append(Messages.getString("Client.Title.PelteRel"));

			// An unsaved project gets NOT_SAVED_FLAG in front of both the frame title and its tab
			// title. Example: an unsaved project with a model title gives "*" + application title
			// + " - " + project name + " - " + model title.
			if (project != null) {
			    if (project.isSaved()) {
				tabStack.setTitleAt(openProjects.indexOf(project), project.toString());
			    } else {
				frameTitle.insert(0, NOT_SAVED_FLAG);
				tabStack.setTitleAt(openProjects.indexOf(project), NOT_SAVED_FLAG + project.toString());
			    }
			    frameTitle.append(" - " + project.toString());

			    if (project.getModelObject() != null) {
				String projectname = project.getModelObject().getTitle();
				if (projectname != null && !projectname.isEmpty()) {
				    frameTitle.append(" - " + projectname);
				}

				// Projects attached to a server also get their chat window title updated with the
				// model title.
				if (!project.isStandaloneMode()) {
				    String chatTitle = Messages.getString("Chat.Title.Chat");
				    if (projectname != null && !projectname.isEmpty()) {
					chatTitle += " - " + projectname;
				    }
				    project.setChatFrameTitle(chatTitle);
				}
			    }
			}
			getFrame().setTitle(frameTitle.toString());
		    }
		});
    }

    public static void addFileToLoadAtStart(final File file) {
	// Synchronized with initStartView, which reads the same list while opening the queued files.
	synchronized (toLoadAtStart) {
	    toLoadAtStart.add(file);
	}
    }

    private JMenuBar createJMenuBar() {
	final JMenuBar menuBar = new JMenuBar();

	menuBar.add(createFileMenu());
	menuBar.add(createEditMenu());
	menuBar.add(createNetworkMenu());
	menuBar.add(createWindowMenu());
	menuBar.add(createHelpMenu());

	return menuBar;
    }

    private JMenu createFileMenu() {
	final JMenu fileMenu = new JMenu(Messages.getString("Client.MenuBar.File"));

	final JMenuItem newItem = new JMenuItem(Messages.getString("Client.MenuBar.File.New"));
	// On non-Mac platforms the label gets an ellipsis appended.
	if (!IS_MAC) {
	    newItem.setText(newItem.getText() + "...");
	}
	newItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			// Before switching to a new project, the active one gets default focus and its
			// comments are passed to AbstractCommentable.dealWithComments, but only when it is not
			// in text input mode; open, save and export do the same.
			final ProjectControl project = getActiveProject();
			if (project != null && !project.isInTextInputMode()) {
			    project.setDefaultFocus();
			    AbstractCommentable.dealWithComments(project, null);
			}
			final ProjectControl newProject = ProjectControl.newProject(HmxClient.this);
			addProject(newProject);
		    }
		});
	fileMenu.add(newItem);
	final JMenuItem openItem = new JMenuItem(Messages.getString("Client.MenuBar.File.Open"));
	openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, SHORTCUT_MASK));
	openItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			final ProjectControl project = getActiveProject();
			if (project != null && !project.isInTextInputMode()) {
			    project.setDefaultFocus();
			    AbstractCommentable.dealWithComments(project, null);
			}
			open();
		    }
		});
	fileMenu.add(openItem);
	saveItem = new JMenuItem(Messages.getString("Client.MenuBar.File.Save"));
	saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, SHORTCUT_MASK));
	saveItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			final ProjectControl project = getActiveProject();
			if (project != null) {
			    // Saving is refused with a message while the origin text is being entered.
			    if (project.isInTextInputMode()) {
				MessageHandler.showMessage(Messages.getString("Client.MenuBar.File.SaveTo.CannotSaveInput"), null, JOptionPane.QUESTION_MESSAGE);
			    } else {
				project.setDefaultFocus();
				AbstractCommentable.dealWithComments(project, null);
				// When saveProject reports false, the user is asked for a destination as with Save
				// As.
				if (!project.saveProject()) {
				    saveTo();
				}
			    }
			}
		    }
		});
	fileMenu.add(saveItem);
	saveToItem = new JMenuItem(Messages.getString("Client.MenuBar.File.SaveTo"));
	if (IS_MAC) {
	    // Shift plus the shortcut key plus S is bound only on Mac.
	    saveToItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, SHORTCUT_MASK | KeyEvent.SHIFT_MASK));
	}
	saveToItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			final ProjectControl project = getActiveProject();
			if (project != null) {
			    if (project.isInTextInputMode()) {
				MessageHandler.showMessage(Messages.getString("Client.MenuBar.File.SaveTo.CannotSaveInput"), null, JOptionPane.QUESTION_MESSAGE);
			    } else {
				project.setDefaultFocus();
				AbstractCommentable.dealWithComments(project, null);
				saveTo();
			    }
			}
		    }
		});
	fileMenu.add(saveToItem);
	exportMenu = new JMenu(Messages.getString("Client.MenuBar.File.Export"));
	// One submenu per export type, with one item per content of that type; each item captures its
	// type and content for export.
	for (final ExportType singleType : ExportType.values()) {
	    final JMenu exportSubMenu = new JMenu(singleType.title);
	    for (final ExportContent singleContent : singleType.contents) {
		final JMenuItem singleExportEntry = new JMenuItem(singleContent.title);
		singleExportEntry.addActionListener(
			new ActionListener() {
			    @Override
			    public void actionPerformed(final ActionEvent actionEvent) {
				export(singleType, singleContent);
			    }
			});
		exportSubMenu.add(singleExportEntry);
	    }

	    exportMenu.add(exportSubMenu);
	}
	fileMenu.add(exportMenu);

	fileMenu.addSeparator();
	infoItem = new JMenuItem(Messages.getString("Client.MenuBar.File.ProjectInfo"));
	infoItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			// Relies on manageMenuOptions disabling this item whenever no project is active.
			getActiveProject().editInfo(true);
		    }
		});
	fileMenu.add(infoItem);
	// Preferences and Exit are added only on non-Mac platforms.
	if (!IS_MAC) {
	    fileMenu.addSeparator();
	    final JMenuItem preferencesItem = new JMenuItem(Messages.getString("Client.MenuBar.File.Preferences"));
	    preferencesItem.addActionListener(
		    new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
			    OptionControl.showPreferenceDialog(HmxClient.this);
			}
		    });
	    fileMenu.add(preferencesItem);
	    fileMenu.addSeparator();
	    final JMenuItem exitItem = new JMenuItem(Messages.getString("Client.MenuBar.File.Exit"));
	    exitItem.addActionListener(
		    new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
			    quit();
			}
		    });
	    fileMenu.add(exitItem);
	}
	return fileMenu;
    }

    private JMenu createEditMenu() {
	final JMenu editMenu = new JMenu(Messages.getString("Client.MenuBar.Edit"));

	undoItem = new JMenuItem(Messages.getString("Client.MenuBar.Edit.Undo"));
	// Undo and redo start disabled; manageMenuOptions enables them from the active project's
	// canUndo and canRedo.
	undoItem.setEnabled(false);
	undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, SHORTCUT_MASK));
	editMenu.add(undoItem);
	undoItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			getActiveProject().undo();
			// Called after undo so the enabled state of undo and redo follows the changed history.
			manageMenuOptions();
		    }
		});
	redoItem = new JMenuItem(Messages.getString("Client.MenuBar.Edit.Redo"));
	redoItem.setEnabled(false);
	redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, SHORTCUT_MASK));
	editMenu.add(redoItem);
	redoItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			getActiveProject().redo();
			manageMenuOptions();
		    }
		});
	editMenu.addSeparator();
	changeOriginTextMenu = new JMenu(Messages.getString("Client.MenuBar.Edit.OriginText"));
	// Enabled by manageMenuOptions only in analysis mode.
	changeOriginTextMenu.setEnabled(false);
	final JMenuItem addTextItem = new JMenuItem(Messages.getString("Client.MenuBar.Edit.OriginText.Add"));
	addTextItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			getActiveProject().activateTextInput();
		    }
		});
	changeOriginTextMenu.add(addTextItem);
	final JMenuItem removeTextItem = new JMenuItem(Messages.getString("Client.MenuBar.Edit.OriginText.Remove"));
	removeTextItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			try {
			    getActiveProject().removeCheckedPropositions();
			} catch (InternalHmxException ex) {
			    MessageHandler.showException(ex);
			} catch (RemoteException ex) {
			    MessageHandler.showException(ex);
			}
		    }
		});
	changeOriginTextMenu.add(removeTextItem);
	editMenu.add(changeOriginTextMenu);
	mergeProjectsItem = new JMenuItem(Messages.getString("Client.MenuBar.Edit.MergeProjects"));
	mergeProjectsItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			try {
			    getActiveProject().mergeWithOtherProject();
			} catch (InternalHmxException ex) {
			    MessageHandler.showException(ex);
			} catch (RemoteException ex) {
			    MessageHandler.showException(ex);
			}
		    }
		});
	editMenu.add(mergeProjectsItem);

	return editMenu;
    }

    private JMenu createNetworkMenu() {
	final JMenu networkMenu = new JMenu(Messages.getString("Client.MenuBar.Network"));

	startServerItem = new JMenuItem(Messages.getString("Client.MenuBar.Network.Start"));
	startServerItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			try {
			    getActiveProject().startClientServerMode();
			    connectedToServer = true;
			    manageMenuOptions();
			} catch (final InternalHmxException internalHmxException) {
			    MessageHandler.showException(internalHmxException);
			} catch (final RemoteException remoteException) {
			    MessageHandler.showException(remoteException);
			} catch (final NotBoundException notBoundException) {
			    // The NotBoundException is wrapped in a RemoteException so it goes through the
			    // same error display as other remote failures.
			    MessageHandler.showException(new RemoteException(null, notBoundException));
			}
		    }
		});
	networkMenu.add(startServerItem);
	serverInfoItem = new JMenuItem(Messages.getString("Client.MenuBar.Network.Info"));
	serverInfoItem.setEnabled(false);
	serverInfoItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			getServerInfo();
		    }
		});
	networkMenu.add(serverInfoItem);
	connectToServerItem = new JMenuItem(Messages.getString("Client.MenuBar.Network.Connect"));
	connectToServerItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			try {
			    // A successful connection produces a new project tab; on failure no project is
			    // added and the flag stays unchanged.
			    addProject(ProjectControl.connectToServer(HmxClient.this));
			    connectedToServer = true;
			    manageMenuOptions();
			} catch (final InternalHmxException internalHmxException) {
			    MessageHandler.showException(internalHmxException);
			} catch (final RemoteException remoteException) {
			    MessageHandler.showException(remoteException);
			}
		    }
		});
	networkMenu.add(connectToServerItem);

	return networkMenu;
    }

    private JMenu createWindowMenu() {
	windowMenu = new JMenu(Messages.getString("Client.MenuBar.Window"));

	final JMenuItem enlargeItem = new JMenuItem(Messages.getString("Client.MenuBar.Window.EnlargeFont"));
	enlargeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, SHORTCUT_MASK));
	enlargeItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			enlargeStandardFont(1);
		    }
		});
	windowMenu.add(enlargeItem);

	final JMenuItem shrinkItem = new JMenuItem(Messages.getString("Client.MenuBar.Window.ShrinkFont"));
	shrinkItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, SHORTCUT_MASK));
	shrinkItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			enlargeStandardFont(-1);
		    }
		});
	windowMenu.add(shrinkItem);
	// The two font items and this separator are the fixed entries counted by FIXED_WINDOW_ENTRIES;
	// project entries follow them.
	windowMenu.addSeparator();
	// No project exists yet while the menu is built, so the placeholder fills the first project
	// slot.
	createDummyElementCauseNoFileOpened();

	return windowMenu;
    }

    void export(final ExportType selectedType, final ExportContent content) {
	final ProjectControl project = getActiveProject();
	if (project != null) {
	    if (project.isInTextInputMode()) {
		MessageHandler.showMessage(Messages.getString("Client.MenuBar.File.Export.CannotExportInput"), null, JOptionPane.QUESTION_MESSAGE);
	    } else {
		// A wait cursor is shown while the export runs and the previous cursor is put back
		// afterwards.
		final Cursor previousCursor = frame.getCursor();
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		project.setDefaultFocus();
		AbstractCommentable.dealWithComments(project, null);
		project.export(selectedType, content, Locale.getDefault());
		frame.setCursor(previousCursor);
	    }
	}
    }

    /**
     * The stored standard font size is changed by the given step (+1 or -1 from the menu), then
     * every open project applies it.
     */
    void enlargeStandardFont(final int value) {
	final Options options = Options.getInstance();
	options.enlargeStandardFont(value);
	applyStandardFontSetting();
    }

    public void applyStandardFontSetting() {
	for (final ProjectControl singleProject : openProjects) {
	    singleProject.applyStandardFontSetting();
	}
    }

    private JMenu createHelpMenu() {
	final JMenu helpMenu = new JMenu(Messages.getString("Client.MenuBar.Help"));

	if (!IS_MAC) {
	    final JMenuItem aboutItem = new JMenuItem(Messages.getString("Client.MenuBar.Help.Info"));
	    aboutItem.addActionListener(
		    new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent actionEvent) {
			    HelpControl.showAbout(getFrame());
			}
		    });
	    helpMenu.add(aboutItem);
	}

	final JMenuItem contentItem = new JMenuItem(Messages.getString("Client.MenuBar.Help.Contents"));
	if (!IS_MAC) {
	    contentItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
	}
	contentItem.addActionListener(
		new ActionListener() {
		    @Override
		    public void actionPerformed(final ActionEvent actionEvent) {
			HelpControl.showHelpContents(getFrame());
		    }
		});
	helpMenu.add(contentItem);

	return helpMenu;
    }

    private void initStartView() {
	// Holds the queue lock while opening the files, so addFileToLoadAtStart waits until startup
	// loading is done.
	synchronized (toLoadAtStart) {
	    // An empty project is created only when no file was queued.
	    if (toLoadAtStart.isEmpty()) {
		addProject(ProjectControl.newProject(this));
	    }

	    // Started only after the first project has been added, so the background work does not
	    // begin before the first project is created.
	    dataCollector.start();

	    for (File singleFile : toLoadAtStart) {
		openFile(singleFile);
	    }
	}
    }

    /**
     * Starts in the stored WorkDir and lists only names whose lower-cased form ends with the
     * extension. Example: ".hmx" builds the regex ".*\.hmx", which matches "Notes.HMX". Returns
     * null when the dialog is cancelled; the directory is stored only when rememberDirectory is
     * set.
     */
    public File getFileForOpening(final String extension, final boolean rememberDirectory) {
	final FileDialog dialog = new FileDialog(frame);
	dialog.setMode(FileDialog.LOAD);
	dialog.setDirectory(Options.getInstance().getProperty("WorkDir"));
	dialog.setFilenameFilter(new FilenameFilter() {
	    @Override
	    public boolean accept(final File directory, final String fileName) {
		return fileName.toLowerCase(Locale.getDefault()).matches(".*\\" + extension);
	    }
	});
	dialog.setVisible(true);
	if (dialog.getFile() == null) {
	    return null;
	} else {
	    if (rememberDirectory) {
		Options.getInstance().setProperty("WorkDir", dialog.getDirectory());
	    }
	    return new File(dialog.getDirectory(), dialog.getFile());
	}
    }

    void open() {
	final File selection = getFileForOpening(".hmx", true);
	if (selection != null) {
	    openFile(selection);
	}
    }

    /**
     * Returns null when opening fails; the error is shown to the user and no tab is added.
     */
    public ProjectControl openFile(final File selected) {
	ProjectControl project = null;
	try {
	    project = ProjectControl.openProject(this, selected);
	    addProject(project);
	    manageMenuOptions();
	} catch (InternalHmxException ex) {
	    MessageHandler.showException(ex);
	}
	return project;
    }

    /**
     * The chosen directory is always stored as WorkDir. When the path does not end with the
     * extension, the extension is appended, and if that file exists a counter is inserted before
     * it. Example: "notes" gives "notes.hmx", or "notes(1).hmx" and then "notes(2).hmx" while
     * those exist. A path that already ends with the extension is returned unchanged. The check is
     * case-sensitive. Cancelling returns null.
     */
    public File getSaveDestination(final String extension, final String title) {
	final FileDialog dialog = new FileDialog(frame);
	dialog.setMode(FileDialog.SAVE);
	dialog.setTitle(title);
	dialog.setDirectory(Options.getInstance().getProperty("WorkDir"));
	dialog.setFilenameFilter(
		new FilenameFilter() {
		    @Override
		    public boolean accept(final File directory, final String fileName) {
			return fileName.toLowerCase(Locale.getDefault()).matches(".*\\" + extension);
		    }
		});
	dialog.setVisible(true);
	if (dialog.getFile() != null) {
	    Options.getInstance().setProperty("WorkDir", dialog.getDirectory());
	    // The directory returned by the dialog is joined to the file name by plain concatenation.
	    final String path = dialog.getDirectory() + dialog.getFile();
	    if (path.matches(".*\\" + extension)) {
		return new File(path);
	    } else {
		File targetFile = new File(path + extension);
		int i = 1;
		while (targetFile.exists()) {
		    targetFile = new File(path + "(" + i++ + ")" + extension);
		}
		return targetFile;
	    }
	} else {
	    return null;
	}
    }

    void saveTo() {
	final File path = getSaveDestination(".hmx", Messages.getString("Client.MenuBar.File.Save"));
	if (path != null) {
	    // A wait cursor is shown during the save and the previous cursor is restored afterwards.
	    final Cursor previousCursor = frame.getCursor();
	    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    getActiveProject().saveProjectTo(path);
	    frame.setCursor(previousCursor);
	}
    }

    void getServerInfo() {
	// Shows the server address of the first project that is not in standalone mode, then stops.
	for (final ProjectControl singleProject : openProjects) {
	    if (!singleProject.isStandaloneMode()) {
		MessageHandler.showMessage(Messages.getString("Client.MenuBar.Network.Info.Message") + "\n\n" + singleProject.getServerAddress(), Messages.getString("Client.MenuBar.Network.Info"), JOptionPane.QUESTION_MESSAGE);
		break;
	    }
	}
    }

    /**
     * Adds a disabled entry that marks the Window menu as having no open project.
     */
    private void createDummyElementCauseNoFileOpened() {
	final JMenuItem menuItem = new JMenuItem(Messages.getString("Client.MenuBar.Window.NoFileOpened"));
	menuItem.setEnabled(false);
	windowMenu.add(menuItem);
    }

    /**
     * Connected means at least one open project is not in standalone mode; with no projects the
     * flag becomes false.
     */
    void checkServerConnection() {
	boolean connected = false;
	for (ProjectControl singleProject : openProjects) {
	    if (!singleProject.isStandaloneMode()) {
		connected = true;
		break;
	    }
	}

	connectedToServer = connected;
    }

    public void invokeRepresentationRefresh(final ProjectControl project) {
	// The Thread object is used only as a Runnable: invokeLater runs it on the event thread and it
	// is never started as a separate thread.
	SwingUtilities.invokeLater(
		new Thread("HmX Refresh") {
		    @Override
		    public void run() {
			refreshTabAndWindowMenuItem(project);
		    }
		});
    }

    /**
     * Ignores projects that are no longer open; otherwise it updates the tab title and the
     * matching Window menu entry at FIXED_WINDOW_ENTRIES + position.
     */
    void refreshTabAndWindowMenuItem(final ProjectControl project) {
	if (openProjects.contains(project)) {
	    final int projectID = openProjects.indexOf(project);
	    tabStack.setTitleAt(projectID, project.toString());
	    ((ContainerJMenu) windowMenu.getItem(FIXED_WINDOW_ENTRIES + projectID)).refreshText();
	}
    }

    public void refreshView(final ProjectControl project) {
	if (openProjects.contains(project)) {
	    // Replaces the tab's component with the project's current content pane, in case the
	    // project built a new one.
	    tabStack.setComponentAt(openProjects.indexOf(project), project.getContentPane());
	    tabStack.revalidate();
	}
    }

    public void manageMenuOptions() {
	final boolean analysisMode;
	final ProjectControl activeProject = getActiveProject();
	// Analysis mode means an active project exists and is not in text input mode; save, export,
	// origin text, merge and project info depend on it.
	if (activeProject == null) {
	    analysisMode = false;
	    undoItem.setEnabled(false);
	    redoItem.setEnabled(false);
	} else {
	    analysisMode = !activeProject.isInTextInputMode();
	    undoItem.setEnabled(activeProject.canUndo());
	    redoItem.setEnabled(activeProject.canRedo());
	}

	saveItem.setEnabled(analysisMode);
	saveToItem.setEnabled(analysisMode);
	exportMenu.setEnabled(analysisMode);
	changeOriginTextMenu.setEnabled(analysisMode);
	mergeProjectsItem.setEnabled(analysisMode);

	infoItem.setEnabled(analysisMode);

	// Starting a server also needs analysis mode and no existing connection; server info is
	// available only when connected, and connecting only when not connected.
	startServerItem.setEnabled(analysisMode && !connectedToServer);
	serverInfoItem.setEnabled(connectedToServer);
	connectToServerItem.setEnabled(!connectedToServer);
    }

    public boolean quit() {
	// Closes the active project repeatedly until none are left; the first refusal stops quitting
	// and returns false, which keeps the window open.
	while (true) {
	    if (openProjects.isEmpty()) {
		// Window bounds are stored only after all projects have closed, so a cancelled quit leaves
		// the stored settings untouched.
		storeWindowSettings();
		if (NetworkClient.getLocalServer() != null) {
		    try {
			NetworkClient.getLocalServer().shutdown();
		    } catch (final RemoteException e) {
			// If shutting down the local server fails remotely, the process exits at once instead
			// of disposing the frame.
			System.exit(0);
		    }
		}
		frame.dispose();
		return true;
	    } else {
		if (!closeActiveProject()) {
		    return false;
		}
	    }
	}
    }

    public void revalidate() {
	frame.getContentPane().revalidate();
	frame.getContentPane().repaint();
    }

    /**
     * Writes the current bounds under the same keys that setSize and setLocation read at the next
     * start.
     */
    private void storeWindowSettings() {
	final Rectangle bounds = frame.getBounds();
	final Options options = Options.getInstance();
	options.setProperty("Window.Width", Integer.toString(bounds.width));
	options.setProperty("Window.Height", Integer.toString(bounds.height));
	options.setProperty("Window.PosX", Integer.toString(bounds.x));
	options.setProperty("Window.PosY", Integer.toString(bounds.y));
	options.storeChanges();
    }
    /**
     * Enlarge font, shrink font and the separator precede the project entries in the Window menu.
     */
    private static final int FIXED_WINDOW_ENTRIES = 3;
    /**
     * Prefixed to the frame and tab titles of a project that has unsaved changes.
     */
    private static final char NOT_SAVED_FLAG = '*';
}
