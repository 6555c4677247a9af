/*
 * Builds a chat view as a horizontal split: on the left a read-only message pane sits above an
 * input pane with a send button, and on the right are a permission toggle button and a list of
 * chatter names. Typed text reaches the NetworkClient through send(), either on Enter (unless
 * Shift alone is held) or on the button, and the input is cleared afterwards. Incoming messages
 * are appended through addText, the name list is replaced through updateList, and highlightWriter
 * selects whichever name the shared client currently reports as writer.
 */
package org.pelterel.view.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.pelterel.control.Messages;
import org.pelterel.control.server.swing.NetworkClient;

public final class ChatPanel extends JSplitPane {

	/* private style-sets for chat message */
	private static final SimpleAttributeSet NAME_TEXT = new SimpleAttributeSet();
	/**
	 * Has no attributes set, so message bodies use the pane's default style, while NAME_TEXT gets
	 * bold and underline in the static block below.
	 */
	private static final SimpleAttributeSet MESSAGE_TEXT = new SimpleAttributeSet();

	private static final char NEW_LINE = '\n';

	/**
	 * Shared by the send path, the permission button and highlightWriter, which asks it for the
	 * current writer on every call.
	 */
	final NetworkClient client;

	/* swing-view */
	private final JTextPane messagePane = new JTextPane();
	final JTextPane inputPane = new JTextPane();
	private final JList chatterList = new JList<>();

	static {
		StyleConstants.setBold(NAME_TEXT, true);
		StyleConstants.setUnderline(NAME_TEXT, true);
	}

	public ChatPanel(final NetworkClient client) {
		super(JSplitPane.HORIZONTAL_SPLIT);
		this.client = client;
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
		setLeftComponent(initLeftSide());
		setRightComponent(initRightSide());
		// With weight 1, all extra width on resize goes to the chat side, so the chatter list
		// keeps its width.
		setResizeWeight(1);
	}

	private JSplitPane initLeftSide() {
		JSplitPane splittedleftSide = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		messagePane.setEditable(false);
		messagePane.setBorder(BorderFactory.createEmptyBorder());

		JScrollPane scrollableChatPane = new JScrollPane(messagePane);
		scrollableChatPane.setBorder(BorderFactory.createLoweredBevelBorder());
		scrollableChatPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollableChatPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		splittedleftSide.setTopComponent(scrollableChatPane);

		/* bottom part (chat input) */

		inputPane.setBorder(BorderFactory.createEmptyBorder());
		inputPane.addKeyListener(new KeyAdapter() {

			private static final String EMPTY_STRING = "";

			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					// The exact comparison means only Shift alone adds a line break; Enter with
					// any other modifier combination, such as Ctrl or Shift+Ctrl, sends. The break
					// is appended at the end of the text, not at the caret.
					if (event.getModifiers() == InputEvent.SHIFT_MASK) {
						// add new line
						inputPane.setText(inputPane.getText() + NEW_LINE);
					} else {
						// send message
						send();
					}
				}
			}

			@Override
			public void keyReleased(KeyEvent event) {
				// Sending happens in keyPressed, but the pane is cleared only on release, after
				// the same key press has been processed by the text pane, so no stray line break
				// is left behind.
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					// if text field is not cleared yet, do this after sending
					if (event.getModifiers() != InputEvent.SHIFT_MASK) {
						inputPane.setText(EMPTY_STRING);
					}
				}
			}
		});

		JScrollPane scrollableInputField = new JScrollPane(inputPane);
		scrollableInputField.setBorder(BorderFactory.createLoweredBevelBorder());
		scrollableInputField.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollableInputField.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		GridBagConstraints inputConstraints = new GridBagConstraints();
		inputConstraints.weightx = 1.0;
		inputConstraints.weighty = 1.0;
		inputConstraints.fill = GridBagConstraints.BOTH;

		Box inputArea = new Box(BoxLayout.X_AXIS);
		inputArea.setBorder(null);
		inputArea.add(scrollableInputField, inputConstraints);

		JButton sendButton = new JButton(Messages.getString("Chat.Send"));
		sendButton.addActionListener(new ActionListener() {

			private static final String EMPTY_STRING = "";

			@Override
			public void actionPerformed(ActionEvent event) {
				send();
				inputPane.setText(EMPTY_STRING);
			}
		});
		inputArea.add(sendButton);

		splittedleftSide.setBottomComponent(inputArea);

		// Placed once the panel has its first size, so the input area gets its fixed height.
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent event) {
				// Runs on the first resize only and measures this whole panel: at 600 px height
				// the divider goes to 420, giving the input area about 180 px. After that, the
				// resize weight of 1 hands any extra height to the message pane.
				splittedleftSide.setDividerLocation(getSize().height - 180);
				removeComponentListener(this);
			}
		});
		splittedleftSide.setResizeWeight(1);
		splittedleftSide.setBorder(null);

		return splittedleftSide;
	}

	/**
	 * 
	 * Initializes the right part of the chat to manage chatter-list and
	 * permission settings.
	 */
	private JPanel initRightSide() {
		// components
		final JPanel rightSide = new JPanel(new GridBagLayout());
		final JPanel permissionGroup = new JPanel();
		// layout constraint
		final GridBagConstraints horizontalSpan = new GridBagConstraints();

		permissionGroup.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5),
				BorderFactory.createTitledBorder(Messages.getString("Chat.Permission"))));

		horizontalSpan.fill = GridBagConstraints.HORIZONTAL;
		horizontalSpan.weightx = 1.0;
		horizontalSpan.gridx = 0;
		horizontalSpan.gridy = 0;

		rightSide.add(permissionGroup, horizontalSpan);

		permissionGroup.setLayout(new GridBagLayout());

		final JButton requestButton = new JButton(Messages.getString("Chat.Permission.Request"));
		permissionGroup.add(requestButton, horizontalSpan);
		requestButton.addActionListener(new ActionListener() {

			// Tracks the next action locally: the first click requests permission and relabels the
			// button, and the second gives it up. The flag flips without waiting for any answer
			// from the client.
			private boolean request = true;

			@Override
			public void actionPerformed(ActionEvent event) {
				if (request) {
					requestButton.setText(Messages.getString("Chat.Permission.GiveUp"));
					client.requestPermission();
				} else {
					requestButton.setText(Messages.getString("Chat.Permission.Request"));
					client.giveUpPermission();
				}
				request = !request;
			}
		});
		chatterList.setBorder(null);
		// Read once at construction, so the listener below always compares against this name.
		final String chatterName = client.getChatterName();
		chatterList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				// ignore intermediate selection events
				if (!event.getValueIsAdjusting()) {
					// Any selection change, including a user's click, is overridden by selecting
					// the client's writer again, so a clicked name does not stay selected. The
					// boolean result is dropped here.
					highlightWriter(chatterName);
				}
			}
		});

		GridBagConstraints listConstraints = new GridBagConstraints();
		listConstraints.fill = GridBagConstraints.BOTH;
		listConstraints.weightx = 1.0;
		listConstraints.weighty = 1.0;
		listConstraints.insets = new Insets(15, 10, 20, 10);
		listConstraints.gridx = 0;
		listConstraints.gridy = 1;
		final JScrollPane scrollableChatterList = new JScrollPane(chatterList);
		rightSide.add(scrollableChatterList, listConstraints);

		scrollableChatterList.setBorder(BorderFactory.createLoweredBevelBorder());

		return rightSide;
	}

	/**
	 * 
	 * Sends current content of {@link #inputPane} to server by calling the
	 * {@link #client}'s {@link NetworkClient#sendChatMessage(String)} method.
	 */
	void send() {
		// Sends the raw pane text as is, without trimming and even when it is empty.
		client.sendChatMessage(getInputText());
	}

	private String getInputText() {
		return inputPane.getText();
	}

	/**
	 * 
	 * Selects the current writer in the chatter list (or clears the selection
	 * if there is none) and checks whether the specified name is the writer.
	 * 
	 * @param chatterName
	 *            user owned name
	 * @return true if this chatter is the writer
	 */
	public boolean highlightWriter(final String chatterName) {
		// Asked on every call rather than cached, so the selection follows the writer the client
		// reports at that moment.
		final String writer = client.getWriter();
		if (writer == null) {
			chatterList.setSelectedIndices(new int[0]);
		} else {
			// The true argument also scrolls the list so the writer's entry is visible.
			chatterList.setSelectedValue(writer, true);
		}
		// Returns false when there is no writer, since equals on a null argument is false.
		return chatterName.equals(writer);
	}

	/**
	 * 
	 * Creates a formated text for the given (chat-message) text.
	 * 
	 * @param message
	 *            a whole chat message
	 */
	public void addText(final String message) {
		// The name is the text before the first tab, or the whole message if there is none.
		// Example: for "alice\thello" the name is "alice".
		final String name = message.split("[\t]")[0];

		final Document styleDocument = messagePane.getDocument();

		// Both inserts go at the current document length, which is always a valid offset.
		try {
			// Each message starts on a new line, so the pane begins with an empty first line.
			styleDocument.insertString(styleDocument.getLength(), NEW_LINE + name, NAME_TEXT);
			// The remainder keeps its leading tab. For "alice\thello", substring(5) is "\thello"
			// and is inserted as " \thello". If the message has no tab, only a single space is
			// added.
			styleDocument.insertString(styleDocument.getLength(), ' ' + message.substring(name.length()), MESSAGE_TEXT);
		} catch (final BadLocationException ignore) {
		}
	}

	/**
	 * 
	 * Changes the current swing-based list of (Chat-)clients to this recent
	 * list.
	 * 
	 * @param clients
	 *            recent list of connected clients.
	 */
	public void updateList(final List<String> clients) {
		chatterList.removeAll();
		final DefaultListModel model = new DefaultListModel<>();
		for (String name: clients) {
			model.addElement(name);
		}
		// Installing a fresh model keeps the order of clients and clears any selection, which
		// fires the selection listener and so selects the writer again.
		chatterList.setModel(model);
	}
}
