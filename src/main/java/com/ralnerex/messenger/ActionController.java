/*
 * Turns user-interface events from the messenger's screens, panels, dialogs and background
 * callbacks into application actions. These actions cover moving between numbered screens and
 * named panels, sending chat text, adding, editing and signing accounts in or out, camera and file
 * images, emoticon downloads and saving settings. onEvent sorts events by their source and code.
 * Events whose source is the Desktop go to dispatchCommand, and many handlers call back into
 * onEvent with a new event from navigator. bind must run before the first event, because
 * navigator, settings, connectionHandler and alerts stay null until then. returnPanel and
 * pendingPanel hold the chat item to come back to across flows of several steps.
 */
package com.ralnerex.messenger;

import app.ui.ActionEntry;
import app.ui.BannerManager;
import app.ui.AdModel;
import app.ui.AlertSource;
import app.ui.CameraPanel;
import app.ui.ContactComparator;
import app.ui.AutoDismissNotice;
import app.ui.BlockedAdPanel;
import app.ui.BuddyList;
import app.ui.ByteData;
import app.ui.ChatBubble;
import app.ui.ChatInputField;
import app.ui.ChatPanel;
import app.ui.CheckBox;
import app.ui.ChoiceField;
import app.ui.Contact;
import app.ui.Container;
import app.ui.Desktop;
import app.ui.DialogStack;
import app.ui.EditTextItem;
import app.ui.EmoticonItem;
import app.ui.EmoticonPicker;
import app.ui.UiEvent;
import app.ui.FeedItem;
import app.ui.FileBrowser;
import app.ui.FileNode;
import app.ui.IdNamePair;
import app.ui.ImageItem;
import app.ui.ImageSkin;
import app.ui.CounterBar;
import app.ui.LifestreamNotifier;
import app.ui.Menu;
import app.ui.MessageEnvelope;
import app.ui.MessageItem;
import app.ui.NotificationItem;
import app.ui.PlatformUtil;
import app.ui.PostItem;
import app.ui.ProgressBar;
import app.ui.RadioGroup;
import app.ui.ScrollableBox;
import app.ui.SignupValidator;
import app.ui.SortedElementSet;
import app.ui.StyledPanel;
import app.ui.TabBar;
import app.ui.TextAdItem;
import app.ui.TextBlock;
import app.ui.TextInputField;
import app.ui.TitledScreen;
import app.ui.UserAccount;
import app.ui.Item2;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import lib.Display;

/**
 * Passes itself as the listener to most of the dialogs, check boxes and text blocks it builds, so
 * their events come back through onEvent. Image and upload dialogs get app.getCanvasHandler() as
 * their listener instead.
 */
public final class ActionController implements AlertSource {
	
	private final MessengerApp app;
	
	/**
	 * Theme singleton that supplies localized strings, colors and the color preset used across
	 * this controller.
	 */
	private final Theme localizer;
	
	/**
	 * Accounts vector from app.getTransfers(). It is read for status checks when broadcasting,
	 * setting status or nickname, filling the add-buddy account list and signing every account
	 * out.
	 */
	private final Vector sessions;
	
	/**
	 * Set only by bind. Used for reconnecting, cancelling retries and disconnecting single
	 * accounts.
	 */
	private ProtocolHandler connectionHandler;
	
	private Desktop navigator;
	/**
	 * Dialog stack taken from navigator.getDialogs() in bind. Dialog answers are matched against
	 * the text id of the dialog currently on top of this stack.
	 */
	private DialogStack alerts;
	
	private Config settings;
	
	/**
	 * Set by submitAccount to its fromSettings argument and read back through isAccountEditing.
	 */
	private boolean accountEditing = false;
	
	// chat item to go back to after the quick texts, profile or invite screens
	private MessageItem returnPanel;
	// chat item that was open when an image was requested
	private MessageItem pendingPanel;
	
	
	// ****************************************
	// Lifecycle
	// ****************************************
	
	public ActionController(MessengerApp app) {
		// Only app, localizer and sessions are ready after construction. Every handler that
		// touches navigator, settings or alerts needs bind to have run first.
		this.app = app;
		
		localizer = Theme.getInstance();
		sessions = app.getTransfers();
	}
	
	/**
	 * Binds this action controller to internal objects after the application initialization has been performed.
	 */
	public final void bind(Desktop navigator, Config settings, ProtocolHandler connectionHandler) {
		// Caches the dialog stack from the given navigator, so a later navigator is not seen
		// unless bind is called again.
		this.navigator = navigator;
		this.settings = settings;
		this.connectionHandler = connectionHandler;
		this.alerts = navigator.getDialogs();
	}
	
	/**
	 * Handle events.
	 */
	public final void onEvent(UiEvent event) {
		
		// events raised without a source item
		if (event.getSource() == null) {
			
			// Events without a source carry a bare code. Codes 23 and 22 both go back to the
			// previous screen before a warning is shown, so the alert is drawn over that screen.
			if (event.getCode() == 23) {
				
				navigator.showScreen(navigator.getPreviousScreen(), true);
				
				NotificationItem notice = new NotificationItem("languagenospace", localizer.getString("%TXT_ALERT%"), localizer.getString("%TXT_LANG_NOSPACE%"), "warning", 0, this, null);
				alerts.showAlert(notice);
				
			} else if (event.getCode() == 22) {
				
				navigator.showScreen(navigator.getPreviousScreen(), true);
				
				NotificationItem notice = new NotificationItem("languagefailed", localizer.getString("%TXT_ALERT%"), localizer.getString("%TXT_LANGUAGE_FAILED%"), "warning", 0, this, null);
				alerts.showAlert(notice);
				
			} else if (event.getCode() == 21) {
				
				// Code 21 resets the remembered previous screen to -1 and re-initializes the
				// navigator. It then reloads the dialog, session, settings and data files, in that
				// order, before choosing the first screen: screen 10 when an account exists,
				// otherwise screen 24.
				navigator.setPreviousScreen(-1);
				navigator.init();
				
				app.ensureDialog();
				Theme.getInstance().resetSession();
				settings.load();
				app.refreshScreen();
				
				app.loadDataFiles();
				
				if (app.getAccount() != null) {
					navigator.showScreen(10, false);
				} else {
				    // The logo image is cleared only when the found item is an EmoticonItem, so a
				    // layout without that item leaves nothing to clear.
				    Item2 logo = navigator.getScreen(8).getContent().find("innerPanel").find("networks_logo");
				    if (logo instanceof EmoticonItem) {
				        ((EmoticonItem)logo).setImage(null);
				    }
					navigator.showScreen(24, true);
				}
				
			} else if (event.getCode() == 34) {
				
				// The data is an int array where index 0 is the space the pack needs and index 1
				// the free space, both in bytes. Integer division by 1024 rounds down: 150000
				// bytes shows as 146 kB.
				int[] info = (int[]) event.getData();
				
				ScrollableBox scroll = (ScrollableBox) navigator.getScreen(17).getContent().find("scroll");
				scroll.setText(
						"`c000000`" + localizer.getString("%TXT_SURE_TO_DL%") + "\n\n" + 
						localizer.getString("%TXT_SPACE_REQ%") + " " + info[0]/1024 + " kB\n" +
						localizer.getString("%TXT_FREE_SPACE%") + " " + info[1]/1024 + " kB");
				
				// Screen 17 is the size confirmation. Command 88 checks for this screen to decide
				// between checking the size and starting the download.
				navigator.showScreen(17, true);
				
			} else if (event.getCode() == 35) {
				
				navigator.showPanel("contactstree", "emoselect", true);
				
				NotificationItem alert = new NotificationItem("emopackna", localizer.getString("%TXT_ALERT%"), localizer.getString("%TXT_EMO_NA%"), "warning", 0, this, null);
				alerts.showAlert(alert);
				
			} else if (event.getCode() == 33) {
				
				navigator.showPanel("contactstree", "emoselect", true);
				
				NotificationItem alert = new NotificationItem("rmsfull", localizer.getString("%TXT_ALERT%"), localizer.getString("%TXT_RMS_FULL%"), "warning", 0, this, null);
				alerts.showAlert(alert);
				
			} else if (event.getCode() == 31) {
				
				// The "emo_dl_started" notice shown by command 88 is removed first, so the success
				// notice does not stack on it. The picker's downloading flag is cleared, it gets a
				// sourceless code 2 event on its own onEvent, and then it lays itself out again.
				alerts.removeByText("emo_dl_started");
				
				AutoDismissNotice alert = new AutoDismissNotice("emosuccess", localizer.getString("%TXT_EMO_DL_SUCCESS%"), "info", this, null, alerts);
				alerts.showAlert(alert);
				
				((EmoticonPicker)navigator.getPanel("emoselect")).setDownloading(false);
				
				((EmoticonPicker)navigator.getPanel("emoselect")).onEvent(new UiEvent(null, 2, null));
				
				((EmoticonPicker)navigator.getPanel("emoselect")).recheckLayout();
				
				
			} else if (event.getCode() == 32) {
				

				((EmoticonPicker)navigator.getPanel("emoselect")).setDownloading(false);
				
				// A failed download only clears the downloading flag and warns; the picker panel
				// stays as it was.
				NotificationItem alert = new NotificationItem("emofailed", localizer.getString("%TXT_ALERT%"), localizer.getString("%TXT_EMO_DL_FAILED%"), "warning", 0, this, null);
				alerts.showAlert(alert);
				
			} else if (event.getCode() == 4) {
				
				// Code 4 sends the event text to the composer's recipient id, session and contact,
				// which command 22, openChat or command 40 set earlier. Screen 0 is shown first so
				// the chat tab selected inside sendToChat is the visible one. The composer text is
				// cleared afterwards.
				navigator.showScreen(0, false);
				
				sendToChat((String) event.getData(), navigator.getComposer().getRecipientId(), navigator.getComposer().getSession(), navigator.getComposer().getContact());
				
				navigator.getComposer().setString("");
				
			} else if (event.getCode() == 2) {
				
				navigator.showPanel("contactstree", "emoselect", true);
				
			} else if (event.getCode() == 3) {
				
				navigator.showPanel("contactstree", "quicktexts", true);
				
			} else if (event.getCode() == 5) {
				
				// Code 5 cancels composing. A tab that is not the contacts tab and holds no items
				// is removed, and the first open item is selected instead. The network is then
				// told the chat is no longer being typed into, in the same way as at the end of
				// sendToChat.
				navigator.getComposer().setString("");
				
				if (!"contactstree".equals(navigator.getTabs().getCurrent().toString()) && navigator.getTabs().getCurrent().getItems().size() == 0) {
					navigator.getTabs().remove(navigator.getTabs().getCurrent());
					navigator.getTabs().select((MessageItem)navigator.getTabs().getOpenItems().firstElement());
				}
				
				String id = navigator.getComposer().getRecipientId();
				Contact contact = navigator.getComposer().getContact();
				// With no recipient id the contact itself is notified. Otherwise a conversation
				// with fewer than 2 participants notifies its single contact, and a conference
				// with an id notifies the conference.
				if (id == null && contact != null) {
					app.getDialog().notifyChatOpened(contact, false);						
				} else {							
					Conversation box = (Conversation) navigator.findChat(navigator.getComposer().getSession(), id).getData();
					if (box.getParticipants().size() < 2) {						
						Contact target = box.getContact(); 						
						if (target != null) {
							app.getDialog().notifyChatOpened(target, false);
						}							
					} else if (box.getId() != null) {
						app.getDialog().notifyConferenceOpened(box, false);
					}
				}
				
				navigator.showScreen(0, false);
				
				
			} else if (event.getCode() == 6) {
				
				// Code 6 posts a comment on the reply target set by command 121. Text that is
				// blank after trimming is not posted. The reply target is cleared and screen 0
				// shown in both cases.
				String message = (String) event.getData();
				if (message != null) {
					message = message.trim();
				}

				if (!"".equals(message)) {

					MessageEnvelope mw = navigator.getComposer().getReplyTarget();
					
					navigator.getComposer().setString("");
					
					app.getDialog().postComment(mw.getSession(), mw.getId(), message);
				}

				navigator.getComposer().setReplyTarget(null);
				navigator.showScreen(0, false);
				
			} else if (event.getCode() == 7) {
				
				// Code 7 drops the reply without posting and clears the composer and reply target.
				navigator.getComposer().setString("");

				navigator.getComposer().setReplyTarget(null);
				navigator.showScreen(0, false);
				
			}  else if (event.getCode() == 8) {
				
				// Code 8 broadcasts trimmed text to each account whose status is 2 and whose
				// provider reports supportsEmoji. The composer is cleared before the loop,
				// whatever the text.
				String message = (String) event.getData();
				if (message != null) {
					message = message.trim();
				}
				
				navigator.getComposer().setString("");
				
				navigator.getComposer().setReplyTarget(null);
				
				if (!"".equals(message)) {
					UserAccount session;
					for (int j = 0; j < sessions.size(); j++) {
						session = (UserAccount) sessions.elementAt(j);
						if (session.getStatus() == 2 && session.getProvider().supportsEmoji()) {
							app.getDialog().broadcast(session, message);
						}
					}
				}
			
				navigator.showScreen(0, false);
				
			} else if (event.getCode() == 9) {
				navigator.getComposer().setString("");
				
				navigator.showScreen(0, false);
			}
			
		} else if (event.getSource() == navigator) {
			
			// Events raised by the navigator itself are commands, including those this class makes
			// with new UiEvent(navigator, ...).
			dispatchCommand(event);
			
		} else if (event.getSource() instanceof CameraPanel) {
			
			// back to the screen the camera was opened from, which stays the one before it
			navigator.showScreen(navigator.getPreviousScreen(), false);
			
			// The event data is the label passed to CameraPanel.capture: "tp_ok" comes from the
			// screen 20 camera (command 91) and "imageok" from the screen 15 camera (command 93).
			// The attachment is the captured Image.
			if (event.getData().equals("tp_ok")) {
				
				CameraPanel tphost = (CameraPanel) navigator.getScreen(20).getContent();
				
				// The size is shown in whole kB: 51300 bytes gives 50kB. The answer is handled
				// under id "tp_ok" in dispatchCommand: 6 uploads, 53 returns to the camera and 7
				// closes it.
				NotificationItem not = new NotificationItem("tp_ok", localizer.getString("%TXT_T_HAPPYIMG%"), localizer.getString("%TXT_SENDTHISIMG%") + " (" + tphost.getImageSize()/1024 + "kB)", "camera", 6, app.getCanvasHandler(), null);
				EmoticonItem snap = new EmoticonItem("snapshot", (Image) event.getAttachment(), this );
				snap.setFocusable(false);
				snap.setAlign(11);
				not.add(snap);
				not.setContentWidth(not.getWidth());
				navigator.getDialogs().showAlert(not);
				
			} else if (event.getData().equals("imageok")) {
				
				// The answer is handled under id "imageok": 8 uploads the capture as the profile
				// picture, and any other answer restarts the screen 15 camera.
				NotificationItem not = new NotificationItem("imageok", localizer.getString("%TXT_T_HAPPYIMG%"), localizer.getString("%TXT_M_HAPPYIMG%"), "camera", 1, app.getCanvasHandler(), null);
				EmoticonItem snap = new EmoticonItem("snapshot", (Image) event.getAttachment(), this );
				snap.setFocusable(false);
				snap.setAlign(11);
				not.add(snap);
				not.setContentWidth(not.getWidth());
				navigator.getDialogs().showAlert(not);
				
			}
		
		} else if (event.getSource() instanceof TextInputField && 
				event.getCode() == 2) {
			
			// Focus moves only to focusable items, so a locked or hidden field that raises code 2
			// keeps the current focus.
			if (((Item2) event.getSource()).isFocusable()) {
				navigator.setFocus((Item2) event.getSource());
			}
			
		} else if (event.getSource() instanceof CheckBox && event.getCode() == 1) {

			// Check boxes on the invite panel only need a repaint. The silent-login box warns only
			// while it is checked and the warning setting is on. Answer 10 to that dialog turns
			// the setting off for later.
			if (navigator.isActivePanel("invite_buddy")) {

				navigator.repaint();

			} else if ("silentlogin".equals(event.getSource().toString()) && app.getSettings().isSilentWarningEnabled() && ((CheckBox) event.getSource()).isChecked()) {
				
				NotificationItem alert = new NotificationItem("silent_warning",localizer.getString("%TXT_LOGIN_SILENT%"),
						localizer.getString("%TXT_SILENT_WARNING%"), "warn", 7, this, null);
				navigator.getDialogs().showAlert(alert);
			}
			
		} else if (event.getSource() instanceof CounterBar && event.getCode() == 1) {
			
			if (((Item2) event.getSource()).isFocusable()) {
				navigator.setFocus((Item2) event.getSource());
			}
			
		} else if (event.getSource() instanceof TextInputField) {
			
			// A ChoiceField reaches its branch here only if it is also a TextInputField. Code 2
			// from any TextInputField was already taken by the earlier branch, so this branch sees
			// the other codes.
			if (event.getCode() == 1 && navigator.isActivePanel("add_buddy")) {

				navigator.repaint();

			} else if (event.getSource() instanceof ChoiceField && event.getCode() == 11) {
				
				handleProviderSelect(event);
				
			}

		} else if (event.getSource() instanceof ProgressBar && 
				event.getSource().toString().equals("img_upload_pb")) {
			
			// The progress bar's parent is the "img_upload" dialog built by sendImage, whose data
			// is {thumbnail, account}. Code 1 appends both to the current tab before the dialog is
			// removed; code 2 only removes it.
			if (event.getCode() == 1) {
				
				// send the uploaded image link to server and notify the user
				navigator.appendToChat(navigator.getTabs().getCurrent(), ((Object[])((NotificationItem)((Item2) event.getSource()).getParent()).getData())[0], ((Object[])((NotificationItem)((Item2) event.getSource()).getParent()).getData())[1]);
				
				alerts.removeByText("img_upload");
				
			} else if (event.getCode() == 2) {
				
				alerts.removeByText("img_upload");
				
			}
			
			
		} else if (event.getSource() instanceof PostItem) {
			
			// Comments open only when the details panel is not already open. The envelope goes in
			// the fourth UiEvent argument, which command 119 reads as the attachment.
			if (event.getCode() == 1 && !navigator.isActivePanel("lifestream_details") && event.getData() != null && event.getData() instanceof MessageEnvelope) {
				
				onEvent(new UiEvent(navigator, 119, null, event.getData()));
				
			}
			
		} else if ((event.getSource() instanceof Menu)) {
			
			// Any event from a Menu source triggers a reconnect, whatever its code.
			connectionHandler.reconnect();
			
		} else if (event.getSource() == navigator.getContactList()) {
			
			// Code 32 activates the selected row. An offline contact opens a chat only when its
			// provider isMsnOrYahoo and offline chat is enabled in the view options; online
			// contacts always open one.
			if (event.getCode() == 32) {
				if(event.getData() instanceof Contact) {
					Contact contact = (Contact) event.getData();
					boolean init = true;
					if (contact.getRole() == MessageRole.OFFLINE) {
						init = contact.getAccount().getProvider().isMsnOrYahoo() && navigator.getViewOptions().isOfflineChatEnabled(); 
					}
					if(init) {
						openChat(contact);
					}
				} else if (event.getData() instanceof BuddyList) {
					navigator.getContactList().refresh();
				} else if (event.getData() instanceof ActionEntry) {
					((ActionEntry)event.getData()).open();
				}
			} else if (event.getCode() == 33) {
				navigator.repaint();
			}

		} else if (event.getSource() instanceof TabBar) {
			
			// Code 1 is a tab being selected. It is marked read, the lifestream tab makes the
			// notifier refresh, and a conversation tab clears the flag on each child contact.
			if (event.getCode() == 1) {
				
				MessageItem item = (MessageItem) event.getData();
				item.setUnread(false);
				
				LifestreamNotifier tl = app.getNotifier();
				
				if (tl != null && "lifestream".equals(item.toString())) {
					
					tl.refresh();
					
				} else if (navigator.getTabs() != null && item.getData() instanceof Conversation) {
					
					Contact c;
					Enumeration e = item.getChildren().elements();
					while (e.hasMoreElements()) {
						c = (Contact)e.nextElement();
						c.setFlagged(false);
					}
				}
				
				// Focus goes to the tab's owner item when it has one, so a chat with an input gets
				// keyboard focus rather than the message list.
				Item2 nextFocused = item.getOwner();
				if (nextFocused == null) {
					nextFocused = item;
				}
				navigator.setFocus(nextFocused);
				
			} else if (event.getCode() == 2) {

				MessageItem item = (MessageItem) event.getData();
				if ("lifestream".equals(item.toString())) {
					navigator.showPanel("lifestream", "lifestream_main", false);
				}
			}
			
		} else if (event.getSource() instanceof EmoticonPicker) {
			
			// Any event from the emoticon picker is treated as picking the selected emoticon
			// (command 16).
			onEvent(new UiEvent(navigator, 16, null));
			
		} else if (event.getSource() instanceof EditTextItem && event.getCode() == 41) {
			
			// Code 41 saves an edited quick text under its kind, but only while the quick texts
			// panel is active.
			if (navigator.isActivePanel("quicktexts")) {
				EditTextItem et = (EditTextItem) event.getSource();
				settings.setQuickText(et.getKind(), et.getText());
			}

		} else if (event.getSource() instanceof TextBlock) {
			
			// A chat bubble takes focus on code 11 even when it is not code 1, so both checks are
			// separate ifs.
			if ((event.getSource() instanceof ChatBubble) && event.getCode() == 11) {
				navigator.setFocus((Item2) event.getSource());
			}
			
			if(event.getCode() == 1) {

				// Panel checks come before the name checks, so every text block on the quick texts
				// or file explorer panel acts by panel, whatever its name. From quick texts,
				// previous screen 2 edits the item (80); otherwise the text is used (24).
				if (navigator.isActivePanel("quicktexts")) {
					if (navigator.getPreviousScreen() == 2) {
						onEvent(new UiEvent(navigator, 80, null));
					}else{
						onEvent(new UiEvent(navigator, 24, null));
					}
				} else if (navigator.isActivePanel("fileexplorer")) {

					onEvent(new UiEvent(navigator, 113, null));

				} else if(event.getSource().toString().equals("about")) {

					onEvent(new UiEvent(navigator, 45, null));

				} else if(event.getSource().toString().equals("gobtn")) {

					onEvent(new UiEvent(navigator, 58, null));

				} else if(event.getSource().toString().equals("signinbtn")) {

					onEvent(new UiEvent(navigator, 79, null));

				} else if(event.getSource().toString().equals("add_comment_button")) {
					// show the emoticons picker
					((EmoticonPicker)navigator.getPanel("emoselect")).setNetwork(Network.fbConnect, null);
					
					onEvent(new UiEvent(navigator, 121, ((TextBlock)event.getSource()).getData()));
										
				} else if (event.getSource().toString().equals("like_button")) {
					// The envelope's read flag stands for its liked state here. Clicking an
					// unliked post sets it to true, relabels the button to unlike and sends
					// command 122; clicking again sends 123.
					TextBlock btn = (TextBlock) event.getSource();
					MessageEnvelope mw = (MessageEnvelope) btn.getData();
					
					mw.setRead(!mw.isRead());
					btn.setText(localizer.getString(mw.isRead() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"));
					
					onEvent(new UiEvent(navigator, mw.isRead() ? 122 : 123, mw));
					
				} else if (event.getSource().toString().equals("load_more_comments_button")) {

					onEvent(new UiEvent(navigator, 124,((TextBlock)event.getSource()).getData()));
					
				} else if(event.getSource().toString().equals("edit_quicktexts")) {
					
					onEvent(new UiEvent(navigator, 81, null));

				} else if(event.getSource().toString().equals("login_btn")) {
					
					((CheckBox)navigator.getScreen(10).getContent().find("remember")).setChecked(true);
					navigator.showScreen(10, true);

				} else if(event.getSource().toString().equals("create_ea_btn")) {

					onEvent(new UiEvent(navigator, 62, null));

				} else if(event.getSource().toString().startsWith("signbutton")) {
					
					// The edit panel is saved before signing in or out, and a failed save returns
					// without either. savePresenceAccount returns true on every path, so only the
					// network panel can stop here.
					boolean result = false;
					if (event.getSource().toString().equals("signbutton_net")) {
						result = saveNetworkAccount();
					} else {
						result = savePresenceAccount();
					}
					if (!result) {
						return;
					}
					
					TextBlock btn = ((TextBlock)event.getSource());
					UserAccount selected = (UserAccount) btn.getData();
					
					if (selected != null) {
						// The button's label decides the action: the localized sign-in text signs
						// in, and any other text signs out, telling the app first when the
						// provider is GTalk.
						if (btn.getText().equals(localizer.getString("%TXT_SIGNIN%"))) {
							signInAccount(selected);
						} else {
							if (selected.getProvider().isGTalk()) {
								app.notifyTransfer(selected);
							}	

							app.getDialog().signOut(selected);
						
							connectionHandler.disconnectAccount(selected, true);
						}
					}
					navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");

				} else if(event.getSource().toString().equals("deletebutton_pres")) {
					
					// Removal goes through the canvas handler as command 67 with the screen
					// manager as source, so it arrives back here as a navigator command showing
					// the confirm dialog.
					app.getCanvasHandler().onEvent(new UiEvent(app.getScreenManager(), 67, null));
					
				} else if(event.getSource() instanceof FeedItem 
						&& !((FeedItem)event.getSource()).isExpanded() 
						&& navigator.getCurrentScreen() == 0 
						&& (navigator.getTabs().getCurrent().getData() instanceof Conversation) && !navigator.isMenuOpen()) {

					onEvent(new UiEvent(navigator, 95, null));

				} else if(event.getSource() instanceof ChatBubble 
						&& navigator.getCurrentScreen() == 0 
						&& (navigator.getTabs().getCurrent().getData() instanceof Conversation) && !navigator.isMenuOpen()) {
					
					// A bubble clicked in the same state opens the composer as a reply to the
					// conversation's contact (command 22).
					Conversation panel = (Conversation)navigator.getTabs().getCurrent().getData();

					Contact contact = panel.getContact();
					onEvent(new UiEvent(navigator, 22, contact));

				} else if(event.getSource().toString().equals("post_lifestream_button")) {
					
					((EmoticonPicker)navigator.getPanel("emoselect")).setNetwork(Network.fbConnect, null);
					
					// The composer is switched to mode 2 before screen 1 shows, and the picker
					// follows the fbConnect network, as for comments.
					navigator.getComposer().setMode(2);
					navigator.showScreen(1, true);
					
				} else if(event.getSource().toString().equals("promo_btn") && event.getSource() instanceof TextBlock) {
					
					// The promo button's data is an Integer action: 1 opens the add-account panel
					// on a preset network, 2 the lifestream settings and 3 the account settings.
					// Other data does nothing.
					Object action = ( (TextBlock)event.getSource() ).getData();
					
					if (action instanceof Integer) {
						
						switch ( ( (Integer)action ).intValue() ) {
						
						case 1:
							
							// handle other networks promo button
							ChoiceField network = (ChoiceField) navigator.getPanel("addaccount_ea").find("provider");
							
							// Selects the first provider whose supportsEmoji is true, or index 0
							// if none does. For a list [A, B, C] where only B qualifies, index 1
							// is selected.
							int total = network.getList().getItems().size();
							int index = 0;
							for (int i=0; i<total; i++) {
								Network n = (Network) network.getList().getItemData(i);
								if (n.supportsEmoji()) {
									index = i;
									break;
								}
							}
							
							network.setSelectedIndex(index);
							network.update();
							
							navigator.showSettingsPanel("settings_accounts", "addaccount_ea");
							
							break;
						
						case 2:
							
							// handle manage lifestreams promo button
							navigator.showSettingsPanel("settings_lifestreams", "settings_lifestreams_main");
							
							break;
						
						case 3:
							
							// handle manage accounts promo button
							navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
							
							break;
							
						default:
							break;
						}

					}
					
				}

			}
			
		} else if (event.getSource() instanceof ImageItem) {
			
	    	// Any image item event starts picking a picture for the current tab.
	    	pickPicture(event);
	    	
	    } else if (event.getSource() instanceof ChatPanel && event.getCode() == 23) {
	    	
	    	// The chat panel's code 23 is sent on as command 23, which sends the direct-input
	    	// text.
	    	onEvent(new UiEvent(navigator, 23, event.getData()));
	    	
	    }
	}
	
	/**
	 * Callback with the loaded file bytes and decoded image. Null or empty bytes warn and clear
	 * pendingPanel. Otherwise a "fileimageok" dialog carries {ByteData, display image}, and its
	 * answer in dispatchCommand decides where the picture goes.
	 */
	public final void onImageReceived(byte[] source, Image image) {

		if (source != null && source.length != 0) {
			
			ByteData img = new ByteData(source);
			// The image may be null when it could not be decoded. The profile dialog then uses the
			// no-image message, and the preview item holds no image.
			Image i = (image == null ? null : Theme.toDisplayImage(image));

			NotificationItem not = null;
			
			// pendingPanel was set by pickPicture. A chat panel means the picture will be sent to
			// that chat, so the message shows the size, for example 20480 bytes as 20kB.
			if (pendingPanel instanceof ChatPanel) {

				not = new NotificationItem(
						"fileimageok", 
						localizer.getString("%TXT_T_HAPPYIMG_FILE%"),
						localizer.getString("%TXT_SENDTHISIMG%") + " (" + source.length/1024 + "kB)", 
						"camera", 
						1, 
						app.getCanvasHandler(), 
						new Object[]{img, i});

			} else {
				
				String m2 = (i == null ? localizer.getString("%TXT_M_NOHAPPYIMG%") : localizer.getString("%TXT_M_HAPPYIMG%"));				
				not = new NotificationItem(
						"fileimageok", 
						localizer.getString("%TXT_T_HAPPYIMG_FILE%"), 
						m2, 
						"info", 
						1, 
						app.getCanvasHandler(), 
						new Object[]{img, i});
			}
			
			EmoticonItem snap = new EmoticonItem("snapshot", i, this );
			snap.setFocusable(false);
			snap.setAlign(11);
			not.add(snap);
			not.setContentWidth(not.getWidth());
			navigator.getDialogs().showAlert(not);
			
		} else {
			NotificationItem not = new NotificationItem("fileimagefail", localizer.getString("%TXT_T_FILE_NOT_LOADED%"), localizer.getString("%TXT_FILE_NOT_LOADED%"), "warning", 0, this, null);
			navigator.getDialogs().showAlert(not);
			
			// The pending chat is forgotten only on failure. On success it is kept until the
			// dialog answer uses it.
			pendingPanel = null;
		}
	}
	
	/**
	 * Rebuilds the file explorer for one directory. A node with a parent gets its path as title
	 * and an "up" entry bound to the parent node, followed by one entry per child. Each entry's
	 * data is its FileNode, which command 113 reads from the focused entry.
	 */
	public final void showFiles(FileNode files) {
		
		TitledScreen panel = (TitledScreen) navigator.getPanel("fileexplorer");
		panel.clear();
		
		if (files.getParent() != null) {
			panel.setTitle(files.getPath());
			addFileItem("", files.getParent(), panel, true);
		}
		
		Enumeration n = files.elements();
		if (n != null) {
			while (n.hasMoreElements()) {
				addFileItem(null, (FileNode)n.nextElement(), panel, false);
			}
		}
		
		navigator.showPanel("contactstree", "fileexplorer", true);
	}
	
	private void addFileItem(String forcedText, FileNode node, StyledPanel opener, boolean isReturnItem) {
		
		String label = (forcedText != null ? forcedText : node.getName());
		// The + label applies only to the else branch, so the up entry shows its icon alone, and
		// other entries show the file or folder icon, two spaces and the label.
		String content =  (isReturnItem ? "`idir_up`" : (node.isFile() ? "`ipic`  " : "`idir`  ") + label);
		
		TextBlock item = new TextBlock(label, content, this);
		item.setData(node);
		item.setFocusable(true);
		opener.add(item);
	}
	
	/**
	 * Without file browsing support nothing happens; the caller has already dismissed alerts.
	 */
	private void pickImageFromFiles() {
		if (FileBrowser.isSupported()) {
			Thread t = new RefreshThread(this);
			t.start();
		}
	}
	
	private void handleProviderSelect(UiEvent event) {
		
		ChoiceField combo = (ChoiceField) event.getSource();
		
		// Only the "provider" combo on account panels and the "buddysession" combo on the
		// add-buddy panel are handled; other choice fields are ignored.
		if (combo.toString().equals("provider") || combo.toString().equals("buddysession")) {
			
			Item2 myParent = ( (ChoiceField)event.getSource() ).getParent();
			
			Network network = null;
			
			if (combo.toString().equals("provider")) {
				
				// The network is the first one whose key, lowercased, occurs in the lowercased
				// selected text, so the order of Network.elements() decides between keys that
				// contain one another.
				Network n;
				for (Enumeration e = Network.elements(); e.hasMoreElements();) {
					n = (Network) e.nextElement();
					if ( ((String)event.getData() ).toLowerCase().indexOf(n.getKey().toLowerCase()) != -1) {
						network = n;
						break;
					}
				}
				
			} else {
				network = ( (UserAccount)combo.getList().getSelectedData() ).getProvider();
			}
						
			if (network != null) {
				
				// The localizer result is treated as missing when it equals the key. The fallback
				// is the email label for special networks and the default id label otherwise. For
				// a network printing as "xyz" the key is "%TXT_IDNAME_XYZ%".
				String labelA = "%TXT_IDNAME_" + network.toString().toUpperCase() + "%";
				String labelB = localizer.getString(labelA);
				if (labelB.equals(labelA)) {
					labelB = localizer.getString( network.isSpecial() ? "%TXT_EMAIL%" : "%TXT_IDNAME_DEFAULT%" );
				}
				
				// A missing default id becomes an empty string. That value overwrites the username
				// except on the edit-network panel when the field already holds text.
				String userA = "%TXT_DEFID_" + network.toString().toUpperCase() + "%";
				String userB = localizer.getString(userA);
				if (userB.equals(userA)) {
					userB = "";
				}
				
				((TextInputField) myParent.find("username")).setTitle(labelB);
				if ( !navigator.isSettingsPanel("edit_network") || ((TextInputField) myParent.find("username")).getText().equals("")) {
					((TextInputField) myParent.find("username")).setText(userB);
				}
			}
			
			// Changing the network on the edit panel clears the password, so an old password is
			// not kept for a different provider.
			if (navigator.isSettingsPanel("edit_network")) {
				((TextInputField) myParent.find("password")).setText("");
			}
			
			if (combo.toString().equals("provider")) {
				
				// Password, username and the optional sign-in button stay hidden until a provider
				// is actually selected.
				if ( combo.getList().getSelectedData() != null) {
					
					StyledPanel parent = (StyledPanel) combo.getParent();
					
					parent.find("password").setVisible(true);
					parent.find("username").setVisible(true);
					
					Item2 signin = parent.find("signinbtn");
					if (signin != null) {
						signin.setVisible(true);
					}
				}
				
				navigator.repaint();
			}
			
			if (combo.toString().equals("buddysession")) {
				
				StyledPanel invite = navigator.getPanel("add_buddy");
				ChoiceField combobox = (ChoiceField) invite.find("buddygroup");
				// The group list is refilled from the chosen account's entries. It is shown with
				// its first group selected only when the account has groups, and hidden otherwise.
				combobox.getList().clear();

				UserAccount s2 = (UserAccount) combo.getList().getSelectedData();
				
				Enumeration e = s2.getEntries();

				IdNamePair ig;
				while (e.hasMoreElements()) {

					ig = (IdNamePair) e.nextElement();
					combobox.getList().addItem(ig.getName(), ig);
				}

				if (combobox.getList().getItems().size() > 0) {
					
					combobox.setSelectedIndex(0);
					combobox.setVisible(true);
				
				} else {
					
					combobox.setVisible(false);
				}
			}
		}
	}
	
	/**
	 * Filters the text for networks that need it, then sends it when something other than
	 * whitespace remains. The chat item is looked up by conversation id, then by contact id, and
	 * opened as a new item only if both lookups fail. After sending, the network is notified that
	 * the chat is no longer being composed, and focus returns to the current tab's owner.
	 */
	private void sendToChat(String text, String id, UserAccount account, Contact contact) {
		
		String message = text;
		
		Network n = account.getProvider();
		if (n != null && n.needsTextFilter()) {
			message = NetworkTextFilter.forNetwork(n).filter(message);
		}
		
		if (message.trim().length() > 0) {
			
			MessageItem item = null;
			
			if (id != null) item = navigator.findChat(account, id);
			// The second lookup lets a reply to a one-to-one chat reuse the tab even when the
			// composer had no recipient id.
			if (item == null) item = navigator.findChat(account, contact.getId());
			if (item == null) item = navigator.openChatItem(contact.getId(), contact.getAccount(), contact.getDisplayName());
			
			Conversation conversation = (Conversation) item.getData();
			
			app.getDialog().sendMessage(conversation, message);
			
			navigator.addSentMessage(message, item);
			
			navigator.getTabs().select(item);
			
		}
		
		if (id == null && contact != null) {
			app.getDialog().notifyChatOpened(contact, false);			
		} else {			
			Conversation box = (Conversation) navigator.findChat(account, id).getData();
			if (box.getParticipants().size() < 2) {						
				Contact target = box.getContact(); 						
				if (target != null) {
					app.getDialog().notifyChatOpened(target, false);
				}							
			} else if (box.getId() != null) {
				app.getDialog().notifyConferenceOpened(box, false);
			}
		}
		
		navigator.setFocus(navigator.getTabs().getCurrent().getOwner());
	}
	
	private void openChat(Contact contact) {
		
		// Searches every conversation for a match. A match is a one-to-one chat on the contact's
		// account whose recipient is the contact, or any chat whose only participant is the
		// contact. The loop has no break, so the last match wins.
		MessageItem m = null;
        Enumeration e = navigator.getConversations().elements();
        while (e.hasMoreElements()) {
            Conversation scroll = (Conversation) e.nextElement();
            if ((scroll.getSession() == contact.getAccount() && scroll.getId() == null && scroll.getRecipient().equals(contact.getId())) || (scroll.getParticipants().size() == 1 && ((String) scroll.getParticipants().firstElement()).equals(contact.getId()))) {
                m = scroll.getItem(); // found a match
            }
        }
        // An existing chat is just selected. The early return skips the picker network update at
        // the end of the method.
        if (m != null) {
        	navigator.getTabs().select(m);
            alerts.dismiss(true);
            return;
        }
        	
        // With lifestream enabled, the contact's newest post is looked up. Finding one forces the
        // inline chat even when direct text input is off.
        MessageEnvelope mw = (settings.isLifestreamEnabled() ? MessengerApp.getInstance().getNotifier().findLatest(contact) : null);
        	
        if (app.getSettings().isDirectTextInput() || mw != null) {
        	MessageItem item = navigator.openChatItem(contact.getId(), contact.getAccount(), contact.getDisplayName());
        	// The post heads the chat, collapsed until its details are asked for.
        	if (mw != null) {
        		item.add(new FeedItem(mw, this));
        	}
            
        	navigator.addSentMessage(null, item);
        	navigator.getTabs().select(item);
        	navigator.setFocus(item);
            
        } else {
            
        	// Without direct input the chat opens in the composer on screen 1, and the network is
        	// notified with true.
        	navigator.getComposer().setRecipient(contact.getAccount(), contact, null);                
        	navigator.getComposer().setPreviousMessage("");
        	navigator.showScreen(1, true);
        	app.getDialog().notifyChatOpened(contact, true);
           
        }
		
        EmoticonPicker emoselect = (EmoticonPicker)navigator.getPanel("emoselect");
		emoselect.setNetwork(contact.getAccount().getProvider(), null);
	}
	
	private void dispatchCommand(UiEvent event) {
		
		UserAccount selected;
		
		// Commands are matched in order. Command 88 appears twice, and only its first branch tests
		// the current screen, so order matters there.
		int command = event.getCode();
		
		if (command == 107) {

			navigator.showScreen(22, true);

		} else if (command == 104) {

			navigator.showScreen(23, true);

		} else if (command == 105) {

			// The query carries a version made of the MIDlet-Version attribute, a dash and the
			// "build" property, together with the device name and both soft-key codes. Screen 6 is
			// shown before the login thread starts.
			String curr = localizer.getProperty("build");
			String ver = AppMIDlet.getInstance().getAppProperty("MIDlet-Version") + "-" + curr;
			
			String devicename = localizer.getProperty("device");
			String leftKey = Integer.toString(app.getSettings().getLeftKey());
			String rightKey = Integer.toString(app.getSettings().getRightKey());
			
			app.getLanguageLoader().buildQuery(devicename, ver, leftKey, rightKey);

			navigator.showScreen(6, true);
			app.startLoginThread();

		} else if (command == 103) {
			// Deletes one character from the direct input, only when the current tab is a chat
			// panel.
			MessageItem item = navigator.getTabs().getCurrent();
			if (item instanceof ChatPanel) {
				ChatInputField input = ((ChatPanel)item).getInput();
				input.deleteChar();
			}

		} else if (command == 113) {

			FileNode node;
			
			Item2 c = navigator.getFocused();
			// The focused entry's FileNode decides the step. A file returns to the chat or
			// settings before its thumbnail loads; a folder, including the up entry bound to the
			// parent, is browsed.
			if ( c != null && (c instanceof TextBlock) && (node = (FileNode) ((TextBlock)c).getData()) != null) {
				if (node.isFile()) {
					returnToSettings();
					FileBrowser.getInstance().loadThumbnail(node);
				} else {
					FileBrowser.getInstance().browse(node);
				}
			}
		
		} else if (command == 12) {
			
		    alerts.dismiss(true);
      	    // Command 12 opens the camera. An attached contact selects the screen 20 camera for
      	    // sending; otherwise the screen 15 camera for the profile.
      	    showImageUpload(event);
		    
		} else if (command == 13) {
			
			alerts.dismiss(true);
			pickImageFromFiles();
			
		} else if (command == 114) {
		    
		    // Cancelling file picking returns to where it started and forgets the pending chat.
		    returnToSettings();
		    
		    pendingPanel = null;
		   
		} else if (command == 115) {
			
			FileNode dir = FileBrowser.getInstance().getCurrentDir();
			
			if (dir != null && !dir.isFile()) {
				
				// The current directory is marked stale before it is browsed again; nothing
				// happens when no directory or a file is current.
				dir.markStale(true);
				FileBrowser.getInstance().browse(dir);
			}
			
			
		} else if (command == 87) {

			// Screen 15 holds the profile camera (stop 87, capture 93) and screen 20 the send
			// camera (stop 92, capture 91). Stopping returns to the previous screen.
			CameraPanel host = (CameraPanel) navigator.getScreen(15).getContent();
			host.stop();

			navigator.showScreen(navigator.getPreviousScreen(), false);

		} else if (command == 93) {

			CameraPanel host = (CameraPanel) navigator.getScreen(15).getContent();
			host.capture("imageok");

		} else if (command == 92) {

			CameraPanel host = (CameraPanel) navigator.getScreen(20).getContent();
			host.stop();

			navigator.showScreen(navigator.getPreviousScreen(), false);

		} else if (command == 91) {

			CameraPanel host = (CameraPanel) navigator.getScreen(20).getContent();
			host.capture("tp_ok");

		} else if (command == 86) {

			navigator.showScreen(14, true);

		} else if (command == 85) {

			navigator.showScreen(navigator.getPreviousScreen(), true);

		} else if (command == 112) {
			
			alerts.dismiss(true);

			if (app.isUpdateAvailable()) {

				NotificationItem not = new NotificationItem("updatemessage", localizer.getString("%TXT_UPDT_T%"), localizer.getString("%TXT_UPDTAV%"), "info", 2, this, null);
				alerts.showAlert(not);

			} else {

				NotificationItem no = new NotificationItem("noupdate", localizer.getString("%TXT_UPDT_T%"), localizer.getString("%TXT_NUPDTAV%"), "info", 0, this, null);
				alerts.showAlert(no);
			}

		} else if (command == 109) {

			// The trimmed username must be 5 to 20 characters long: "abcd" is rejected, and
			// "abcde" passes. The pending list is emptied before the reset request is queued, so
			// only that request is pending.
			TextInputField tf = (TextInputField) navigator.getScreen(14).getContent().find("username");
			String uname = tf.getText().trim();
			
			if (uname.length() < 5 || uname.length() > 20) {
				NotificationItem no = new NotificationItem("", localizer.getString("%TXT_INVALIDENTRY%"), Theme.getInstance().getString("%TXT_LOGINNAME_LENGTH%"), "warning", 0, this, null);
				navigator.getDialogs().showAlert(no);
				
				return;
			}

			navigator.showScreen(navigator.getPreviousScreen(), true);

			Vector pending = MessengerApp.getInstance().getPendingItems();
			pending.removeAllElements();

			MessengerApp.getInstance().ensureDialog();
			pending.addElement(MessengerApp.getInstance().getDialog().requestPasswordReset(uname));

			NotificationItem nt = new NotificationItem("ea_forgot_go", localizer.getString("%TXT_FORGOTMAILSENT%"), Theme.getInstance().getString("%TXT_FORGOTMAILSENT_M%"), "info", 0, this, null);
			navigator.getDialogs().showAlert(nt);

		} else if (command == 83) {

			navigator.showScreen(10, true);

		} else if (command == 84) {

			navigator.showScreen(9, true);
			navigator.setFocus(navigator.getScreen(9).getContent().find("username"));

		} else if (command == 101) {
			
			alerts.dismiss(true);

			// The "ea_choice" answer is handled after the dialog chain: 8 opens the login screen
			// (83) and any other answer opens sign-up (84).
			NotificationItem not = new NotificationItem("ea_choice", localizer.getString("%TXT_EBUDDYACCOUNT%"), Theme.getInstance().getString("%TXT_SUREID%"), "info", 1, this, null);
			navigator.getDialogs().showAlert(not);

		} else if (command == 77) {

			restoreSessions();

		} else if (command == 75) {
			
			alerts.dismiss(true);

			// Signing in or out acts on the account list's selected session. A null selection only
			// repaints.
			selected = navigator.getAccountList().getSelectedSession();
			if (selected != null) {
				signInAccount(selected);
			}

			navigator.repaint();

		} else if (command == 76) {
			
			alerts.dismiss(true);

			selected = navigator.getAccountList().getSelectedSession();
			if (selected != null) {
				
				if (selected.getProvider().isGTalk()) {
					app.notifyTransfer(selected);
				}					
				
				app.getDialog().signOut(selected);
				
				connectionHandler.disconnectAccount(selected, true);
			}

			navigator.repaint();
			
		} else if (command == 79) {
					
			alerts.dismiss(true);
			// Submitting from screen 18 moves to screen 12 and clears the account list only when
			// validation passed.
			if (submitAccount(false)) {
				navigator.showScreen(12, true);
				navigator.getAccountList().clearSessions();
			}
			
		} else if (command == 69) {	
			
			// Resets the add-account panel to empty fields and the first network after clearing
			// the active session.
			navigator.getAccountList().setActiveSession(null);
			
			alerts.dismiss(true);	
			
			navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
			
			navigator.refreshAccounts();
			
			TextInputField tf = (TextInputField) navigator.getPanel("addaccount_ea").find("username");
			tf.setText("");
			tf.setIndex(2);
			
			tf = (TextInputField) navigator.getPanel("addaccount_ea").find("password");
			tf.setText("");
			
			ChoiceField network = (ChoiceField) navigator.getPanel("addaccount_ea").find("provider");
			network.setSelectedIndex(0);
			network.update();

		} else if (command == 66) {
			
			alerts.dismiss(true);
			
			navigator.showSettingsPanel("settings_accounts", "addaccount_ea");
			
			ChoiceField network = (ChoiceField) navigator.getPanel("addaccount_ea").find("provider");
			// A Network sent as data, for example by the "fbConnectRequired" answer, preselects
			// that provider. The active session's username is copied in when it exists.
			if (event.getData() instanceof Network) {
				network.selectValue(event.getData());
				network.update();
			}
			
			selected = navigator.getAccountList().getActiveSession();
			if (selected != null && selected.getUsername() != null) {
				TextInputField tf = (TextInputField) navigator.getPanel("addaccount_ea").find("username");
				tf.setText(selected.getUsername());
			}
			
			navigator.setFocus(network);
			navigator.showSettingsPanel("settings_accounts", "addaccount_ea");
			
		} else if (command == 67) {
			
			alerts.dismiss(true);
			
			selected = navigator.getAccountList().getSelectedSession();
			if (selected != null) {
				String name = selected.getDescription();
				String msg = localizer.getString("%TXT_SURETOREMOVE%") + "\n" + name;
				// The account goes in the dialog's data, and the "remove_account" answer reads it
				// back from alerts.currentData().
				alerts.showAlert(new NotificationItem("remove_account", localizer.getString("%TXT_T_SURETOREMOVE%"), msg, "warning", 1, this, selected));
			}
			
		} else if (command == 63) {
			
			alerts.dismiss(true);
			submitAccount(false);
			
		} else if (command == 64) {
			
			alerts.dismiss(true);
			
			// Replacing the active account disconnects and removes it first, then
			// submitAccount(true) adds the account described on the add-account panel.
			selected = navigator.getAccountList().getActiveSession();
			if (selected != null) {
				app.getNavigator().disconnectAccount(selected, false);
				app.removeTransfer(selected);
				app.getDialog().removeAccount(selected);
				navigator.getAccountList().setActiveSession(null);
			}
			
			submitAccount(true);
			
		} else if(command == 57) {
			
			Analytics.getInstance().trackEvent("minimize");
			
			alerts.dismiss(true);
			// Minimizing hands the display to nothing rather than exiting.
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(null);
			
		} else if(command == 3) {
			
			alerts.dismiss(true);

			// With a survey URL the exit prompt invites to the survey ("surveyexit"). Otherwise a
			// banner, when one is available, is attached both as dialog data and as content.
			if (app.getSurveyUrl() != null) {

				String msg = localizer.getString("%TXT_SURVEYSIGNOUT%") + " '" + app.getSurveyName() + "'. " + localizer.getString("%TXT_PARTICIPATE%");
				
				NotificationItem no = new NotificationItem("surveyexit", localizer.getString("%TXT_T_SURETOSIGNOUT%"), msg, "warning", 1, this, null);
				alerts.showAlert(no);

			} else {
				
				AdModel ad = app.getPopup().getBanner(1);
				
				NotificationItem no = new NotificationItem("exit", localizer.getString("%TXT_T_SURETOSIGNOUT%"), localizer.getString("%TXT_SURETOSIGNOUT%"), "warning", (ad == null ? 1 : 8), this, ad);
				
				if (ad != null) {
					// Ad type 0 adds a text ad, type 1 a blocked-ad panel, and other types add
					// nothing beyond the dialog data.
					if (ad.getType() == 0) {
						TextAdItem textAd = new TextAdItem(ad);
						textAd.setContentWidth(no.getWidth());
						no.add(textAd);
					} else if (ad.getType() == 1) {
						BlockedAdPanel blockedAd = new BlockedAdPanel(ad);
						blockedAd.setContentWidth(no.getWidth());
						no.add(blockedAd);
					}
				}
				alerts.showAlert(no);
			}

		} else if(command == 54) {

			alerts.dismiss(true);

			NotificationItem not = new NotificationItem("terminate", localizer.getString("%TXT_T_SURETOSIGNOUT%"), localizer.getString("%TXT_SURETOSIGNOUT%"), "warning", 1, this, null);
			alerts.showAlert(not);
			
		} else if(command == 4) {

			navigator.acceptAction();
			
		} else if (command == 5) {

			alerts.setModal(null);

		} else if (command == 8 || command == 9 || command == 6 || command == 7 || command == 53 || command == 10 || command == 11) {
			
			// answer to the dialog that is currently shown
			String id = alerts.currentText();
			
			// Every id except "ea_choice" returns inside this block, so the code after it runs
			// only for "ea_choice". Each branch reads alerts.currentData() before dismissing,
			// where it needs the data.
			if (!id.equals("ea_choice")) {
				
				if (id.equals("imageok")) {
					
					alerts.dismiss(false);
					CameraPanel host = (CameraPanel) navigator.getScreen(15).getContent();
					// Any answer other than 8 reopens the screen 15 camera for a new shot. 8
					// clears and reloads the profile picture, uploads the captured bytes and
					// closes the camera.
					if (command != 8) {
						navigator.showScreen(15, true);
						host.start();
						return;
					}
					
					ImageItem picture = (ImageItem) navigator.getPanel("settings_ea_main").find("picture");
					picture.setImageUrl(null);
					picture.reloadImage();
					
					byte[] bs = host.getImageData();
					app.getDialog().uploadProfilePicture(new ByteData(bs));
					host.close();
					
				} else if (id.equals("fileimageok")) {
					
					// The data is read before the dismiss. Answer 8 sends the picture to the
					// pending chat's contact, or uploads it as the profile picture on a separate
					// thread. The pending chat is cleared for every answer.
					Object o = alerts.currentData();
					alerts.dismiss(false);
					
					if (command == 8) {
						ByteData data = (ByteData) ((Object[]) o)[0];
						Image image = (Image) ((Object[]) o)[1];
						
						if (pendingPanel instanceof ChatPanel) {
							ChatPanel chat = (ChatPanel) pendingPanel;
							Conversation conversation = (Conversation) chat.getData();
							sendImage(conversation.getContact(), data, image);
						} else {
							ImageItem picture = (ImageItem) navigator.getPanel("settings_ea_main").find("picture");
							picture.setImageUrl(null);
							picture.reloadImage();
							new ProfilePictureThread(this, data).start();
						}
					}
					
					pendingPanel = null;
					return;
					
				} else if (id.equals("tp_ok")) {
					
					alerts.dismiss(false);
					CameraPanel host = (CameraPanel) navigator.getScreen(20).getContent();
					// 6 uploads the capture, 53 restarts the screen 20 camera, 7 closes it, and
					// other answers only dismiss.
					if (command == 6) {
						uploadImage(host);
					} else if (command == 53) {
						navigator.showScreen(20, true);
						host.start();
					} else if (command == 7) {
						host.close();
					}
					
				} else if (id.equals("sendingerror")) {
					
					alerts.dismiss(false);
					CameraPanel host = (CameraPanel) navigator.getScreen(20).getContent();
					// Answer 53 retries the upload with the same capture; any other answer closes
					// the camera.
					if (command != 53) {
						host.close();
						return;
					}
					uploadImage(host);
					
				} else if (id.equals("img_upload")) {
					
					alerts.dismiss(false);
					// Answer 7 cancels the running upload; other answers only close the dialog.
					if (command == 7) {
						app.getDialog().cancelUpload();
						return;
					}
					
				} else if (id.equals("remove_account")) {
					
					// The account is read from the dialog data before dismissing. It is
					// disconnected, taken out of the app's accounts and removed from the session,
					// in that order.
					if (command == 8) {
						UserAccount account = (UserAccount) alerts.currentData();
						connectionHandler.disconnectAccount(account, false);
						app.removeTransfer(account);
						app.getDialog().removeAccount(account);
					}
					alerts.dismiss(false);
					return;
					
				} else if (id.equals("updatemessage")) {
					
					alerts.dismiss(false);
					if (command == 6) {
						// Any exception from the platform request is swallowed, and both paths
						// return.
						try {
							AppMIDlet.getInstance().platformRequest(app.getDialog().getUpdateUrl());
							return;
						} catch (Exception e) {
							return;
						}
					}
					
				} else if (id.equals("delete")) {
					
					Contact contact;
					// The contact is deleted on the server and in the app only for answer 8 with a
					// contact attached.
					if (command == 8 && (contact = (Contact) alerts.currentData()) != null) {
						app.getDialog().deleteContact(contact);
						app.removeContact(contact);
					}
					alerts.dismiss(false);
					return;
					
				} else if (id.equals("new")) {
					
					Contact contact = (Contact) alerts.currentData();
					// Answer 8 authorizes the contact and any other answer refuses it, so
					// dismissing the dialog also counts as a refusal.
					app.getDialog().authorize(contact.getAccount(), contact.getId(), command == 8);
					alerts.dismiss(false);
					return;
					
				} else if (id.equals("exit")) {
					
					if (command == 8 || command == 11) {
						Object o;
						// Answer 11 opens the attached banner's link before signing out; 8 only
						// signs out.
						if (command == 11 && (o = alerts.currentData()) != null && o instanceof AdModel) {
							BannerManager.openBannerLink((AdModel) o);
						}
						navigator.signOut();
					}
					alerts.dismiss(false);
					return;
					
				} else if (id.equals("surveyexit")) {
					
					// Signing out happens for every answer; 8 also opens the survey, ignoring
					// platform errors.
					navigator.signOut();
					if (command == 8) {
						try {
							AppMIDlet.getInstance().platformRequest(app.getSurveyUrl());
						} catch (Exception e) {}
					}
					alerts.dismiss(false);
					return;
					
				} else if (id.equals("terminate")) {
					
					if (command == 8) {
						app.requestExit();
					}
					alerts.dismiss(false);
					return;
					
				} else if (id.equals("reconnecting")) {
					
					// Any answer to the reconnecting dialog triggers a reconnect.
					alerts.dismiss(true);
					connectionHandler.reconnect();
					return;
					
				} else if (id.equals("connectionlost")) {
					
					// The lost flag is cleared first. Answer 6 switches to offline mode; other
					// answers turn off auto-reconnect and tell the handler the retry was
					// cancelled.
					app.setConnectionLost(false);
					alerts.dismiss(true);
					if (command == 6) {
						navigator.setOfflineMode(true);
						return;
					}
					app.getDialog().setAutoReconnect(false);
					connectionHandler.onRetryCancelled();
					return;
					
				} else if (id.equals("signout")) {
					
					if (command == 8) {
						UserAccount account = (UserAccount) alerts.currentData();
						if (account.getProvider().isGTalk()) {
							app.notifyTransfer(account);
						}
						app.getDialog().signOut(account);
						connectionHandler.disconnectAccount(account, true);
					}
					alerts.dismiss(false);
					return;
					
				} else if (id.equals("confirmlanguage")) {
					
					alerts.dismiss(false);
					if (command == 6) {
						// The selected language is found by the choice's selected index in
						// getFiles(), so the choice list and the file list must stay in the same
						// order. Loading then runs on a thread while screen 8 shows.
						ChoiceField choice = (ChoiceField) navigator.getScreen(7).getContent().find("language");
						String language = (String) app.getLanguageLoader().getFiles().elementAt(choice.getList().getSelectedIndex());
						LanguageLoader loader = app.getLanguageLoader();
						navigator.showScreen(8, true);
						new LoadThread(this, loader, language).start();
						return;
					}
					
				} else if (id.equals("silent_warning")) {
					
					alerts.dismiss(false);
					if (command == 10) {
						app.getSettings().setSilentWarningEnabled(false);
						return;
					}
					
				} else if (id.equals("invitation")) {
					
					// The invitation data holds "session", "room" and "user". Any answer other
					// than 8 declines. Accepting opens or reuses the room's tab, named after the
					// inviter or "conference", adds the inviter as a participant and notes the
					// join.
					Hashtable invitation = (Hashtable) alerts.currentData();
					alerts.dismiss(false);
					
					UserAccount session = (UserAccount) invitation.get("session");
					String room = (String) invitation.get("room");
					String user = (String) invitation.get("user");
					Contact contact = app.getFormList().findContact(user, session);
					
					if (command != 8) {
						app.getDialog().declineInvitation(session, room);
						return;
					}
					
					app.getDialog().acceptInvitation(session, room);
					
					if (room != null) {
						MessageItem item;
						if ((item = navigator.findChat(session, room)) == null) {
							item = navigator.openChatItem(room, session, contact == null ? "conference" : contact.getDisplayName());
						}
						
						Conversation conversation = (Conversation) item.getData();
						conversation.addParticipant(user, room);
						
						String joined;
						// The line is the display name or raw user id plus the localized suffix.
						// Concatenation yields a non-null string, so it is appended whenever a
						// room was given.
						if ((joined = (contact == null ? user : contact.getDisplayName()) + " " + localizer.getString("%TXT_JOINEDROOM%")) != null) {
							navigator.appendToChat(conversation.getItem(), "`c808080`" + joined, null);
						}
						
						navigator.getTabs().select(item);
					}
					
				} else if (id.equals("fbConnectRequired")) {
					
					UserAccount account = (UserAccount) alerts.currentData();
					alerts.dismiss(false);
					
					if (command == 8) {
						navigator.getAccountList().setActiveSession(account);
						
						Network network = account.getProvider();
						// Facebook and unknown providers are mapped to fbConnect before the
						// add-account panel opens with that network preselected through command
						// 66.
						if (Network.facebook.equals(network) || Network.unknown.equals(network)) {
							network = Network.fbConnect;
						}
						
						app.getCanvasHandler().onEvent(new UiEvent(app.getScreenManager(), 66, network));
					}
					return;
					
				} else {
					
					alerts.dismiss(false);
				}
				
				return;
			}
			
			alerts.dismiss(false);
			
			if (command == 8) {
				onEvent(new UiEvent(navigator, 83, null));
			} else {
				onEvent(new UiEvent(navigator, 84, null));
			}
			
		} else if(command == 2) {
			showAccountDetails(event);

		} else if(command == 78) {
			
			alerts.dismiss(true);
			
			Contact contact = (Contact) event.getAttachment();
			openChat(contact);
			
		} else if(command == 22) {

			MessageItem currentChatPanel = navigator.getTabs().getCurrent();

			Conversation sb = (Conversation) currentChatPanel.getData();
			
			Contact c = null;

			if (event.getData() instanceof Contact) {
				c = (Contact)event.getData();
			}
			
			// A conference is addressed by its id and a one-to-one chat by its recipient.
			String to = (sb.getId() == null ? sb.getRecipient() : sb.getId());
			navigator.getComposer().setRecipient(sb.getSession(), c, to);
			
			String message = "";
			// The chat's last line is handed to the composer as the previous message.
			Item2 o = currentChatPanel.getItems().isEmpty() ? null : (Item2) currentChatPanel.getItems().lastElement();
			// The previous message is the last item's text only when that item is a chat bubble;
			// otherwise, or in a chat with no lines yet, it stays empty.
			if (o instanceof ChatBubble) {
				message = ((ChatBubble) o).getText();
			}
			
			navigator.getComposer().setPreviousMessage(message);
			
			EmoticonPicker emoselect = (EmoticonPicker)navigator.getPanel("emoselect");
			emoselect.setNetwork(sb.getSession().getProvider(), null);
			
			navigator.showScreen(1, true);
			
			// Conferences with an id and one-to-one chats with a known contact are told the
			// composer opened (true), matching the false sent when it closes.
			if (sb.getParticipants().size() >= 2) {
				if (sb.getId() != null) {
					app.getDialog().notifyConferenceOpened(sb, true);
				}
			} else {
				Contact target = sb.getContact();
				if (target != null) {
					app.getDialog().notifyChatOpened(target, true);
				}			
			}

		} else if(command == 14) {
			navigator.loadGeneralSettings();
			
			navigator.showSettingsPanel("settings_general", "settings_general_main");
			
		} else if(command == 15) {
			
			navigator.getContactList().refresh();
			
		} else if(command == 17) {
			
			// Expects the focused item to be the emoticon picker. Its target item decides whether
			// cancelling returns to that chat tab or to the composer on screen 1.
			MessageItem current = ((EmoticonPicker)navigator.getFocused()).getTargetItem();

			if (current != null) {
				
				navigator.showPanel("contactstree", "contactstree_main", false);
				
				((TabBar)navigator.getScreen(0).getContent()).select(current);
				
			} else {
				
				navigator.showPanel("contactstree", "contactstree_main", false);
				navigator.showScreen(1, true);
				
			}
			
		} else if(command == 16) {
			
			String id = ((EmoticonPicker)navigator.getFocused()).getSelectedCode();
			
			MessageItem current = ((EmoticonPicker)navigator.getFocused()).getTargetItem();

			// With no target chat the code goes into the composer. For a target that is not a
			// direct-input chat panel it is sent at once through code 4; otherwise it is inserted
			// into the panel's input.
			if (current == null) { 

				navigator.getComposer().insertText(id);
				
				navigator.showPanel("contactstree", "contactstree_main", false);
				navigator.showScreen(1, true);
				
			} else {
				
				navigator.showPanel("contactstree", "contactstree_main", false);
				
				((TabBar)navigator.getScreen(0).getContent()).select(current);
				
				if (!(current instanceof ChatPanel) || !app.getSettings().isDirectTextInput()) {
					onEvent(new UiEvent(null, 4, id));
				} else {
					((ChatPanel)current).getInput().insert(id);
					
					navigator.showScreen(0, false);
					
					navigator.setFocus(current.getOwner());
				}
				
			}

		} else if (command == 102) {
			
			// From settings (screen 2) this returns to general settings. Otherwise the edit icons
			// are hidden and the previous screen is shown again.
			if (navigator.getCurrentScreen() == 2) {
				navigator.showSettingsPanel("settings_general", "settings_general_main");
			} else {
				setQuickTextsVisible(false);
				navigator.showPanel("contactstree", "contactstree_main", false);
				navigator.showScreen(navigator.getPreviousScreen(), true);
			}
			
		} else if (command == 19) {
			
			applyGeneralSettings();
			
		} else if (command == 20) {
			
			addBuddy();
			
		} else if (command == 21) {
			
			navigator.showPanel("contactstree", "contactstree_main", true);
			
		} else if (command == 25) {
			
			setQuickTextsVisible(false);
			navigator.showPanel("contactstree", "contactstree_main", false);
			navigator.showScreen(navigator.getPreviousScreen(), true);
			
		} else if(command == 24) {
			
			Analytics.getInstance().trackEvent("qtext");
			
			// The focused text block's text is the quick text. When the previous screen is not the
			// composer (1), it goes into the return chat's direct input if possible, or is sent to
			// the composer recipient set by command 40. From the composer it is inserted into the
			// composer text.
			String message = ( (TextBlock) navigator.getFocused() ).getText();
			
			if (navigator.getPreviousScreen() != 1) {
				
				navigator.showPanel("contactstree", "contactstree_main", false);
				
				if (returnPanel != null) {

					navigator.getTabs().select(returnPanel);

					if (returnPanel instanceof ChatPanel && app.getSettings().isDirectTextInput()) {
						((ChatPanel)returnPanel).getInput().insert(message);

						navigator.getTabs().select(returnPanel);

						navigator.showScreen(0, false);

						navigator.setFocus(returnPanel.getOwner());
						
						return;
					}
				}
				
				onEvent(new UiEvent(null, 4, message));
				
			} else {
				
				navigator.showPanel("contactstree", "contactstree_main", false);
				
				if (returnPanel != null) navigator.getTabs().select(returnPanel);
				
				navigator.getComposer().insertText(message);
				
				navigator.showScreen(navigator.getPreviousScreen(), true);
			}

		} else if(command == 80) {
			
			((EditTextItem)navigator.getFocused()).show();
			
		} else if(command == 26) {
			
			showProfile(event);

		} else if(command == 90) {
			
			pickPicture(event);

		} else if(command == 27) {
			
			StyledPanel profile = navigator.getPanel("profile");
			
			ImageItem i = (ImageItem) profile.find("picture");
			// Clears the profile picture before returning, so the next profile does not show the
			// old image while loading.
			i.clearImage(null);
			
			navigator.showPanel("contactstree", "contactstree_main", true);

			navigator.getTabs().select(returnPanel);

		} else if (command == 29) {
			
			Conversation sc = (Conversation) navigator.getTabs().getCurrent().getData();
			
			String to = (sc.getId() == null ? sc.getRecipient() : sc.getId());
			navigator.getComposer().setRecipient(sc.getSession(), null, to);
			
			alerts.dismiss(false);
			((EmoticonPicker)navigator.getPanel("emoselect")).setNetwork(sc.getSession().getProvider(), sc.getItem());
			navigator.showPanel("contactstree", "emoselect", true);
			
		} else if (command == 40) {
			
			Conversation sc = (Conversation) navigator.getTabs().getCurrent().getData();
			
			String to = (sc.getId() == null ? sc.getRecipient() : sc.getId());
			navigator.getComposer().setRecipient(sc.getSession(), null, to);
			
			alerts.dismiss(false);
			// Remembers the tab so command 24 can return to it after a quick text is chosen.
			returnPanel = navigator.getTabs().getCurrent();
			navigator.showPanel("contactstree", "quicktexts", true);
			
		} else if(command == 30) {

			alerts.dismiss(false);
			
			Conversation scroll = (Conversation) navigator.getTabs().getCurrent().getData();
			// Sends the nudge, then notes it in gray in the current tab.
			app.getDialog().sendNudge(scroll);
			
			navigator.appendToChat(
					navigator.getTabs().getCurrent(), 
					"`c808080`" + localizer.getString("%TXT_YOUSENTNUDGE%"),
					null);
			navigator.repaint();
			
		} else if(command == 32) {
			
			alerts.dismiss(false);
			
			MessageItem currentChatPanel = navigator.getTabs().getCurrent();
			
			Conversation sc = (Conversation) currentChatPanel.getData();
			
			// A drafted input is hidden and a recent chat is dropped from the recent list.
			// Providers needing it, and every conference with an id, leave on the network before
			// the conversation and tab are removed.
			if (currentChatPanel instanceof ChatPanel) {
				ChatPanel cw = (ChatPanel)currentChatPanel;
				if (cw.hasDraft()) {
					cw.setInputVisible(false);
				}
				if (cw.isRecent()) {
					RecentChats.getInstance().removeChat(sc.getContact());
				}
			}

			if (sc.getSession().getProvider().needsLeaveOnClose() || sc.getId() != null) {
				app.getDialog().leaveConversation(sc);
			}
			
			navigator.getConversations().removeElement(sc);
			navigator.getTabs().remove(navigator.getTabs().getCurrent());

		} else if(command == 33) {
			
			showAddBuddy(event);
			
		} else if(command == 34) {
			
			alerts.dismiss(false);
			
			Contact contact = (Contact) event.getAttachment();

			// The contact's id is shown under the confirmation text, and the contact goes in the
			// dialog data for the "delete" answer.
			NotificationItem remove = new NotificationItem("delete",
					localizer.getString("%TXT_T_SURETODELETE%"),
					localizer.getString("%TXT_SURETODELETE%") + "\n" + contact.getId(),
					"warning", 
					1, 
					this,
					contact);

			alerts.showAlert(remove);

		} else if(command == 35) {
			
			alerts.dismiss(false);
			
			// Blocking toggles the flag on the attachment's underlying contact and sends the
			// change to the session.
			Contact contact = ((Contact) event.getAttachment()).getContact();
			contact.setBlocked(!contact.isBlocked() );
			app.getDialog().updateContact(contact);
			navigator.repaint();

		} else if(command == 31) {

			showInviteBuddies();

		} else if(command == 37) {

			// Returns to the tab that opened the invite panel, or to the contacts tab when that
			// was the source.
			if (!returnPanel.toString().equals("contactstree")) {
				navigator.showPanel("contactstree", "contactstree_main", false);

				navigator.getTabs().select(returnPanel);
			} else {

				navigator.showPanel("contactstree", "contactstree_main", true);
			}
			
		} else if(command == 36) {

				// inviteToChat may replace returnPanel with a newly opened chat, so the select
				// afterwards shows that chat.
				inviteToChat();
			
				navigator.showPanel("contactstree", "contactstree_main", false);
				navigator.getTabs().select(returnPanel);
			
		} else if (command == 38) {
			
			navigator.showScreen(4, true);
			
		} else if (command == 39) {
			
			navigator.showScreen(navigator.getPreviousScreen(), true);
			
		} else if (command == 41) {
			
			alerts.dismiss(false);
			
			MessageItem item = navigator.getTabs().getCurrent();
			Conversation conversation = (Conversation) item.getData();
			// The participant view's first element is the text box. The header color tag is built
			// from Integer.toString(0, 16), which is "0". Each participant is shown by display
			// name when found in the contact list, or by raw id.
			ScrollableBox scroll = (ScrollableBox) conversation.getParticipantView().firstElement();
			
			StringBuffer buffer = new StringBuffer("`c" + Integer.toString(0, 16) + "`" + localizer.getString("%TXT_PARTICIPANTS%") + "\n\n");
			Enumeration e = conversation.getParticipants().elements();
			while (e.hasMoreElements()) {
				String user = (String) e.nextElement();
				Contact contact = app.getFormList().findContact(user, conversation.getSession());
				buffer.append(contact == null ? user : contact.getDisplayName());
				buffer.append('\n');
			}
			scroll.setText(buffer.toString());
			
			// The tab shows the participant view instead of messages and locks its input until
			// command 42 restores both. The scroll offsets reset to the top left.
			item.setItems(conversation.getParticipantView());
			
			ChatInputField input;
			if ((input = ((ChatPanel) item).getInput()) != null) {
				input.setLocked(true);
			}
			
			navigator.getTabs().recheckLayout();
			navigator.setFocus(scroll);
			item.setOffsetX(0);
			item.setOffsetY(0);
			
		} else if (command == 42) {
			
			MessageItem item = navigator.getTabs().getCurrent();
			Vector messages = ((Conversation) item.getData()).getMessages();
			// Puts the conversation's messages back as the tab's items and unlocks the input.
			item.setItems(messages);
			
			ChatInputField input;
			if ((input = ((ChatPanel) item).getInput()) != null) {
				input.setLocked(false);
			}
			
			navigator.getTabs().recheckLayout();
			navigator.setFocus(item.getOwner());
			
		} else if(command == 45) {
			
			// From settings the about panel opens inside settings; elsewhere screen 3 is focused
			// on its text and laid out before showing.
			if (navigator.getCurrentScreen() == 2) {
				navigator.showSettingsPanel("settings_general", "aboutpanel");
			} else {
				ScrollableBox t = (ScrollableBox) navigator.getScreen(3).getContent().find("text");
				
				navigator.getScreen(3).focus(t);
				navigator.getScreen(3).getContent().recheckLayout();
				
				navigator.showScreen(3, true);
			}
			
		} else if(command == 46) {
			prepareSmsScreen(event);
			Analytics.getInstance().trackEvent("smsinvite");

		} else if(command == 47) {
			
			// Starts the login thread and shows screen 6.
			app.startLoginThread();
			
			navigator.showScreen(6, true);
			
		} else if(command == 48) {			
			
			// A failed connection test stops the login thread and language loading and shuts down
			// the session before dropping it, then shows the failure dialog.
			app.stopLoginThread();
			app.getLanguageLoader().abort();
			
			Session sender = app.getDialog();
			if(sender != null) {
				sender.shutdown(true);
			}

			app.setDialog(null);
			
			NotificationItem no = new NotificationItem("connTestFailed", localizer.getString("%TXT_CT_FAILED1%"), localizer.getString("%TXT_CT_FAILED2%"), "warning", 5, this, null);
			alerts.showAlert(no);
			
		} else if(command == 49) {
			
			navigator.showScreen(7, true);
			
		} else if (command == 51) {
			
			// The confirm dialog shows the selected language's item text; the "confirmlanguage"
			// answer reads the same selected index.
			ChoiceField choice = (ChoiceField) navigator.getScreen(7).getContent().find("language");
			TextBlock text = (TextBlock) choice.getList().getItems().elementAt(choice.getList().getSelectedIndex());
				
			NotificationItem not = new NotificationItem("confirmlanguage", localizer.getString("%TXT_SURE%"), text.getText(), "question", 2, this, null);
			alerts.showAlert(not);
			
			
		} else if (command == 52) {
			
			app.getLanguageLoader().abort();
			navigator.showScreen(7, true);
			
		} else if (command == 50) {
			
			alerts.dismiss(false);
			
			// On success the app asks to exit; any exception is ignored and the app stays open.
			try {
				
				AppMIDlet.getInstance().platformRequest("http://m.messenger.example");
				app.requestExit();
				
			} catch (Exception e) {
				
			}
			
		} else if(command == 55) {			
			
			// Cancelling a retry leaves offline mode and stops automatic reconnection.
			navigator.setOfflineMode(false);
			app.getDialog().setAutoReconnect(false);
			connectionHandler.onRetryCancelled();
			
		} else if (command == 56) {
			
			navigator.setOfflineMode(false);
			
			UserAccount account;
			// The loop ends only when app.removeSession takes the account out of sessions, the
			// vector got from app.getTransfers(). Otherwise firstElement keeps returning the same
			// account.
			while (!sessions.isEmpty()) {
				account = (UserAccount)sessions.firstElement();
				connectionHandler.disconnectAccount(account, false);
				app.removeTransfer(account);
			}
			
			Session sender = app.getDialog();
			if(sender != null) {
				sender.clearSessions();
				sender.shutdown(false);
				
				app.setDialog(null);
			}
			
			// After every account is gone and the session is cleared and shut down, no account is
			// active and the login screen (10) shows.
			navigator.setActiveAccount(null);
			navigator.showScreen(10, true);
			
		} else if(command == 58) {
	    	// A non-null target is the first item that needs correction and gets focus; null means
	    	// the form passed, so settings are saved and registration starts on screen 11.
	    	Item2 p = SignupValidator.findFocusTarget(navigator.getScreen(9).getContent());
	    	if (p == null) {
	    	    settings.saveSettings();
	    		registerMainAccount();
	    		navigator.showScreen(11, true);
	    	} else {
	    	    navigator.setFocus(p);
	    	}
	    	
		} else if(command == 59) {
			
			navigator.showScreen(10, true);
			
		} else if(command == 65) {

			loginMainAccount();
			
		} else if(command == 62) {

			// Opening sign-up from screen 24 clears that screen's logo image and ticks remember on
			// the login screen.
			Item2 networksLogo = navigator.getScreen(24).getContent().find("networks_logo");
		    if (networksLogo instanceof EmoticonItem) {
		        ((EmoticonItem)networksLogo).setImage(null);
		    }

			((CheckBox)navigator.getScreen(10).getContent().find("remember")).setChecked(true);

			navigator.showScreen(9, true);
			
		} else if(command == 70) {
			
			// The session is shut down only when one exists, but it is set to null in both cases.
			if (app.getDialog() != null) {
				app.getDialog().shutdown(true);
			}
			app.setDialog(null);
			
			navigator.showScreen(9, true);
			
		} else if(command == 73) {
	    	
	    	disconnect();
	    	
		} else if (command == 106) {
			
			// Opens the banner only when the focused item is a Container.
			if (navigator.getFocused() instanceof Container) {
				AdModel ad = app.getPopup().getBanner(0);
				BannerManager.openBannerLink(ad);
			}
			
		} else if (command == 72) {
			
			navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
			
		} else if (command == 117) {
			
			navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
			
		} else if (command == 116) {
			
			// A failed save of the main account reopens its edit panel so the marked fields stay
			// visible.
			if (saveMainAccount()) {
				navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
			} else {
				navigator.showSettingsPanel("settings_accounts", "edit_ralnerex");
			}
			
		} else if (command == 71) {

			savePresenceAccount();
			
			navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
			
		} else if (command == 74) {
			
			// Leaves the edit panel only when the network account saved without validation errors.
			if (saveNetworkAccount()) {	
				navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");				
			}
			
		} else if (command == 82) {
			
			navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
			
		} else if (command == 88 && navigator.getCurrentScreen() != 17) {
			
			// the pack's size is confirmed first, on screen 17 (event 34), whose Download comes back here
			app.getEmoticonLoader().checkSizeAsync(this, NetworkTextFilter.resolvePackUrl( ((EmoticonPicker)navigator.getPanel("emoselect")).getPackId() ));
			
		} else if (command == 88) {
			
			((EmoticonPicker)navigator.getPanel("emoselect")).setDownloading(true);

			navigator.showPanel("contactstree", "emoselect", true);
			
			AutoDismissNotice alert = new AutoDismissNotice("emo_dl_started", localizer.getString("%TXT_DOWNLOADING_EMO%"), "info", this, null, alerts);
			alerts.showAlert(alert);
			
			// The pack address is resolved the same way as for the size check, so the confirmed
			// size matches what is downloaded.
			String id = NetworkTextFilter.resolvePackUrl( ((EmoticonPicker)navigator.getPanel("emoselect")).getPackId() );
			app.getEmoticonLoader().loadAsync(this, id);
			
		} else if (command == 89) {
			
			navigator.showPanel("contactstree", "emoselect", true);
			
		} else if (command == 81) {
			
			// From settings (screen 2) quick texts open for editing with icons and no return chat;
			// elsewhere the current tab is remembered for command 24.
			if (navigator.getCurrentScreen() == 2) {
				returnPanel = null;
				setQuickTextsVisible(true);
			} else {
				returnPanel = navigator.getTabs().getCurrent();
			}
			navigator.showPanel("contactstree", "quicktexts", true);
			
		} else if (command == 95) {
			
			((FeedItem)navigator.getFocused()).toggleDetails();
			
			navigator.repaint();
			
		} else if (command == 96) {
			
			prepareSmsScreen(event);
			Analytics.getInstance().trackEvent("smsoffline");
			
		} else if (command == 98) {
			
			navigator.showPanel("contactstree", "contactstree_main", true);
			
		} else if (command == 97) {
			
			sendSms();
			
		} else if (command == 99) {
			
			String m;
			Object o;
			// Data 46 marks the invite SMS, which sendSms passes when the invite instructions are
			// present, and selects the invite wording; other data uses the plain SMS wording.
			if ((o = event.getData()) != null && (o instanceof Integer) && (((Integer)o).intValue() == 46)) {
				m = localizer.getString("%TXT_SMSSUCCESS%");
			} else {
				m = localizer.getString("%TXT_SEND_SMS_SUCCESS%");
			}
			
			AutoDismissNotice alert = new AutoDismissNotice("smsok", m, "info", this, null, alerts);
			alerts.showAlert(alert);
			
		} else if (command == 100) {
			
			String m;
			Object o;
			if ((o = event.getData()) != null && (o instanceof Integer) && (((Integer)o).intValue() == 46)) {
				m = localizer.getString("%TXT_SMSFAILED%");
			} else {
				m = localizer.getString("%TXT_SEND_SMS_FAIL%");
			}
			
			NotificationItem alert = new NotificationItem("smsfailed", localizer.getString("%TXT_ALERT%"), m, "warning", 0, this, null);
			alerts.showAlert(alert);
			
		} else if (command == 23) {
			
			boolean direct = app.getSettings().isDirectTextInput();				
			MessageItem currentChatPanel = navigator.getTabs().getCurrent();
			Conversation sc = null;
			String txtMessage = null;

			// The direct-input text is taken and the input cleared and hidden before sending to
			// the conversation's id or recipient.
			if ( ( direct ) && (currentChatPanel instanceof ChatPanel)) {
				ChatPanel cw = (ChatPanel)currentChatPanel;
				txtMessage = cw.getInput().getText();						
				sc = (Conversation)currentChatPanel.getData();
				cw.getInput().setText("");
				cw.setInputVisible(false);
			} 

			sendToChat(txtMessage, (sc.getId() == null ? sc.getRecipient() : sc.getId()), sc.getSession(), sc.getContact());	

		} else if (command == 108) {
			navigator.closeSettings();
		} else if (command == 110) {
			navigator.showScreen(25, true);
		} else if (command == 111) {
			navigator.showPanel("contactstree", "contactstree_main", true);
		} else if (command == 119) {
			if (event.getAttachment() != null && (event.getAttachment() instanceof MessageEnvelope)) {

				// The current tab is passed to openComments only when it is a chat panel,
				// otherwise null.
				MessageItem chat = (navigator.getTabs().getCurrent() instanceof ChatPanel ? navigator.getTabs().getCurrent() : null);
				
				app.getNotifier().openComments((MessageEnvelope)event.getAttachment(), chat);
			}
			
		} else if (command == 120) {
			
			// The notifier's return item is read and reset, so each comments view goes back at
			// most once to its chat; without one the lifestream panel shows.
			MessageItem item = app.getNotifier().getReturnItem();
			app.getNotifier().setReturnItem(null);
			
			if (item == null) {
				
				navigator.showPanel("lifestream", "lifestream_main", true);
				
			} else {
				
				navigator.getTabs().select(item);
				alerts.dismiss(true);
			}
		} else if (command == 121) {
			
			if (event.getData() instanceof MessageEnvelope) {
				MessageEnvelope mw = (MessageEnvelope) event.getData();
				if (mw != null) {
					navigator.getComposer().setReplyTarget(mw);
					navigator.showScreen(1, true);
				}
			}
			
			
		} else if (command == 122 || command == 123) {
			
			// 122 sends a like and 123 removes it, for envelopes that belong to a session.
			boolean checkState = (command == 122);
			
			if (event.getData() instanceof MessageEnvelope) {
				MessageEnvelope mw = (MessageEnvelope) event.getData();
				if (mw != null && mw.getSession() != null) {
					app.getDialog().likePost(mw.getSession(), mw.getId(), checkState);
				}
			}
			
		}		
	}

    /**
     * Saves the network-edit panel in one of three ways: a new provider replaces the account, a
     * changed username updates it under the new name, and otherwise only the password or
     * auto-sign-in may change. It returns false only when validation fails.
     */
    private boolean saveNetworkAccount() {

           StyledPanel accountPane = navigator.getPanel("edit_network");

           ChoiceField provider = (ChoiceField) accountPane.find("provider");
           String uname = ((TextInputField)accountPane.find("username")).getText();
           String pw = ((TextInputField)accountPane.find("password")).getText();
           boolean silent = ((CheckBox)accountPane.find("autosignin")).isChecked();

           UserAccount selected = (UserAccount) provider.getData();
           
           // The provider is found by list index, which matches Network.elements() because
           // showAccountDetails fills the list in that order.
           Network network = Network.getAt(provider.getList().getSelectedIndex());
           if (network != selected.getProvider()) {
        	   
        	   UserAccount acc = new UserAccount(network, uname);
        	   acc.setPassword(pw);
        	   
        	   // A validation status of 1 marks the username as an invalid email; any other
        	   // non-zero status reports missing details.
        	   int validateStatus = MessengerApp.validateRequest(acc);
               if (validateStatus != 0) {   
                   String label = "M_NOTALLDETAILS";
                   
                   if (validateStatus == 1) {
                       label = "INVALID_EMAIL";
                       
                       TextInputField tfield = (TextInputField)accountPane.find("username");
                       tfield.setIndex(1);
                   }
                   
                   alerts.showAlert(new NotificationItem("details", localizer.getString("%TXT_INVALIDENTRY%"), localizer.getString("%TXT_" + label + "%"), "warning", 0, this, null));
                   
                   return false;
               }
               
               TextInputField tfield = (TextInputField)accountPane.find("username");
               tfield.setIndex(0);
        	   
               app.getDialog().removeAccount(selected);
               app.getDialog().addAccount(acc, app.getAccount());               
               
               provider.setData(acc);
           } else if (!uname.toLowerCase().equals(selected.getUsername().toLowerCase())) {
        	   if (!selected.getProvider().acceptsText(uname)) {
        		   
        		   TextInputField tfield = (TextInputField)accountPane.find("username");
        		   tfield.setIndex(1);
        		   
        		   alerts.showAlert(new NotificationItem("invalidentry", localizer.getString("%TXT_INVALIDENTRY%"), localizer.getString("%TXT_INVALID_EMAIL%"), "warning", 0, this, null));
        		   
        		   return false;
        	   }
        	   
        	   TextInputField tfield = (TextInputField)accountPane.find("username");
        	   tfield.setIndex(2);
        	   
        	   selected.setVisible(silent);
        	   
        	   String emailAddress = uname;
        	   // An empty field or the eight-asterisk placeholder that showAccountDetails fills in
        	   // is stored as an empty password.
        	   if (pw.equals("") || pw.equals("********")) {
        		   selected.setPassword("");
        	   } else {
        		   selected.setPassword(pw);
        	   }
        	   app.getDialog().updateAccount(selected, app.getAccount(), emailAddress);
        	                	    
        	   selected.setUsername(emailAddress);
           } else {
        	   // With the placeholder kept, the account is updated only when the auto-sign-in box
        	   // changed. A typed password updates it in every case.
        	   if (pw.equals("") || pw.equals("********")) {
        		   if (silent != selected.isVisible()) {
        			   selected.setVisible(silent);
        			   selected.setPassword("");
        			   app.getDialog().updateAccount(selected, app.getAccount(), null);        			   
        		   }
        	   } else {
        		   selected.setVisible(silent);
        		   selected.setPassword(pw);
        		   app.getDialog().updateAccount(selected, app.getAccount(), null);
        	   }
           }
        
        return true;
    }

    private boolean savePresenceAccount() {

          StyledPanel accountPane = navigator.getPanel("edit_presence");

          boolean silent = ((CheckBox)accountPane.find("autosignin")).isChecked();         
          
          UserAccount selected = (UserAccount) ((TextBlock)accountPane.find("username")).getData();
          
          // Accounts with status 3 or 0 can have their password changed here; others can only
          // change auto-sign-in.
          if (selected.getStatus() == 3 || selected.getStatus() == 0) {
          
          String pw = ((TextInputField)accountPane.find("password")).getText();
          
          if (pw.equals("") || pw.equals("********")) {
			   if (silent != selected.isVisible()) {
				   selected.setVisible(silent);
				   selected.setPassword("");
				   app.getDialog().updateAccount(selected, app.getAccount(), null);        			   
			   }
		   } else {
			   selected.setVisible(silent);
			   selected.setPassword(pw);
			   app.getDialog().updateAccount(selected, app.getAccount(), null);
		   }
          
          } else {
        	  if (silent != selected.isVisible()) {
        		  selected.setVisible(silent);
        		  app.getDialog().updateAccount(selected, app.getAccount(), null);
        	  }
          }
        
        return true;
    }	
	
	private void signInAccount(UserAccount selected) {
		
		// Signs in with the main account's status, then marks the account with status 1 and not
		// connecting, so the list shows the change before the server answers.
		app.getDialog().signIn(selected, app.getAccount().getStatus());
		
		selected.setStatus(1);
		selected.setConnecting(false);
		
		navigator.repaint();
	}

	/**
	 * Shows or hides the edit icon on each quick text; other items on the panel are left as they
	 * are.
	 */
	private void setQuickTextsVisible(boolean visible) {
		
		StyledPanel quicktexts = navigator.getPanel("quicktexts");
	    
		Vector list = quicktexts.getItems();
	    for (int i=0; i<list.size(); i++) {
	        if (list.elementAt(i) instanceof EditTextItem) {
	            EditTextItem tf = (EditTextItem) list.elementAt(i);
	            tf.setIconVisible(visible);
	        }
	    }
	}

    /**
     * Sets up the SMS panel for an invite (event code 46) or a plain message. The invite form gets
     * the instructions block at position 1, added once, and locked text ending with a quote mark.
     * The plain form removes the block and unlocks the text.
     */
    private void prepareSmsScreen(UiEvent event) {

        TitledScreen smsContactPanel = (TitledScreen)navigator.getPanel("send_sms");
        TextBlock description = smsContactPanel.getTitleItem();
        TextInputField phoneNumber = (TextInputField) smsContactPanel.find("phonenumber");
        phoneNumber.setText("");
        TextInputField sms = (TextInputField) smsContactPanel.find("textmessage");
        TextBlock smsWarning = (TextBlock) smsContactPanel.find("sms_warning");
        // The warning text is reset to its gray color each time the panel is prepared.
        smsWarning.setTextColor(0x00666666);
        
        Item2 instructionsBlock = smsContactPanel.find("invite_friend_instructions");
        if (event.getCode() == 46) {
            if (instructionsBlock == null) {
                TextBlock instructions = new TextBlock("invite_friend_instructions", localizer.getString("%TXT_SMSINSTRUCTION%"), app.getCanvasHandler());
                instructions.setFocusable(true);
                smsContactPanel.add(instructions, 1);
            }
            phoneNumber.setTitle(localizer.getString("%TXT_SMSNONUMBER%"));
            description.setText(localizer.getString("%TXT_SMSAFRIEND%"));
            sms.setTitle(localizer.getString("%TXT_SMS_CONTENT%"));
            sms.setText(localizer.getString("%TXT_SMSTEXT%") + "\"");
            
            sms.setLocked(true);
        } else {
            if (instructionsBlock != null) {
                smsContactPanel.remove(instructionsBlock);
            }
            phoneNumber.setTitle(localizer.getString("%TXT_PHONE_NUMBER%"));
            description.setText(localizer.getString("%TXT_SEND_TEXT_MESSAGE%"));
            sms.setTitle(localizer.getString("%TXT_MESSAGE%"));
            sms.setText(localizer.getString("%TXT_SEND_SMS_TXTMESSAGE%"));
            
            sms.setLocked(false);
        }
        
        navigator.showPanel("contactstree", "send_sms", true);
    }

	
    private void showAccountDetails(UiEvent event) {
        // The main Account opens its own edit panel; any other data falls through to the network
        // account lookup.
        if (event.getData() instanceof Account) {
            Account my = (Account) event.getData();
            
            StyledPanel p = navigator.getPanel("edit_ralnerex"); 

            ((TextBlock) p.find("username")).setText("`istatus_normal_ralnerex` " + my.getUserName());
            ((TextBlock) p.find("username")).setFontStyle(1);
            
            navigator.showSettingsPanel("settings_accounts", "edit_ralnerex");
            
        } else {
            UserAccount selected = null;
            
            boolean firstTime = false;
            Account main = app.getAccount();
            if (main != null) firstTime = app.getAccount().isFirstTime();

            
            if (event.getData() instanceof UserAccount) {
            	selected = (UserAccount)event.getData();
            }
        
            // Without an account in the event, the account list's selection is used; with neither
            // there is nothing to show.
            if (selected == null) {
                selected = navigator.getAccountList().getSelectedSession();
            }
            
            if (selected == null) {
                return;
            }
            
            if (selected.getProvider() == Network.unknown) {
            	// not supported network details
            	StyledPanel p = navigator.getPanel("nw_not_sup");
            	Item2 desc = p.find("username");
            	((TextBlock)desc).setText(selected.getUsername());
            	ImageSkin img = new ImageSkin(selected.getProvider().getKey() + "_grey", 1);
            	((TextBlock)p.find("username")).setIcon(img);

            	ScrollableBox scroll = (ScrollableBox) p.find("scroll");
            	String text = localizer.getString("%TXT_NW_NOT_SUP%");
            	// The first "{0}" in the text, or "(0)" if there is none, is replaced by the
            	// account's namespace, so "Use {0} now" becomes "Use ns now" for namespace "ns".
            	int start = text.indexOf("{0}");
                if (start == -1) {
                    start = text.indexOf("(0)");
                }
                if (start != -1) {
                   	text = text.substring(0, start) +
                	selected.getNamespace() +
                	text.substring(start + 3);
                }
            	scroll.setText("\n\n" +
            			"`cfa5800`" +
            			text + 
            			"\n\n" + 
            			"`c282828`" +
            			localizer.getString("%TXT_NW_SUP%") + " " + Network.describeEnabled());
            	
            	navigator.showSettingsPanel("settings_accounts", "nw_not_sup");
            	
            	return;
            }
                        
            
            // Outside first-time mode, accounts that are active (status other than
            // 3 and 0), valid, or on Facebook open the presence panel. The rest open the full edit
            // panel.
            if ( ! firstTime && ((selected.getStatus() != 3 &&
            		selected.getStatus() != 0) || selected.isValid() || selected.getProvider().equals(Network.fbConnect))) {
                // This panel shows the header, a password placeholder and the auto-sign-in state.
                // Both buttons carry the account for the sign and delete handlers.
                StyledPanel p = navigator.getPanel("edit_presence");
                ((TextBlock) p.find("username")).setText(Network.formatHeader(selected));
                ((TextBlock) p.find("username")).setFontStyle(1);
                
                TextInputField pass = (TextInputField) p.find("password");
                pass.setText("********");
                
                ((CheckBox) p.find("autosignin")).setChecked(selected.isVisible());
                ((TextBlock)p.find("signbutton_pres")).setData(selected);
                ((TextBlock)p.find("deletebutton_pres")).setData(selected);
                
                pass = (TextInputField) p.find("password");
                // Active accounts hide the password and offer sign-out. Inactive ones offer
                // sign-in and hide the password only for fbConnect.
                if (selected.getStatus() != 3 && selected.getStatus() != 0) {
                	pass.setVisible(false);
                    ((TextBlock)p.find("signbutton_pres")).setText(localizer.getString("%TXT_SIGNOUT%"));
                } else {
                	pass.setVisible(!selected.getProvider().equals(Network.fbConnect)); 
                    ((TextBlock)p.find("signbutton_pres")).setText(localizer.getString("%TXT_SIGNIN%"));
                }
                
                ((TextBlock) p.find("username")).setData(selected);
                
                navigator.showSettingsPanel("settings_accounts", "edit_presence");
                navigator.refreshAccounts();
            
            } else {
            	StyledPanel p = navigator.getPanel("edit_network");
                
                ChoiceField ch = (ChoiceField) p.find("provider");
                
                ch.setData(selected);
                
                ch.getList().reset();
                
                TextBlock signin = (TextBlock) p.find("signbutton_net");
                signin.setData(selected);
                signin.setText(localizer.getString("%TXT_SIGNIN%"));
                
                // Each network is added as its icon tag and localized name, and the account's own
                // provider becomes the selected label.
                Enumeration enm = Network.elements();
                Network n;
                String s;
                while (enm.hasMoreElements()) {
                    
                    n = (Network) enm.nextElement();
                    
                    s = "`i" + n.getKey() + "` " + localizer.getString("%TXT_" + n.getKey().toUpperCase() + "%");
                    ch.getList().addLabel(s);
                    if (n == selected.getProvider()) {
                    	ch.setSelectedLabel(s);
                    }
                }
                
                // A missing per-network id label (result equal to key) falls back to the default
                // label.
                String labelA = "%TXT_IDNAME_" + selected.getProvider().toString().toUpperCase() + "%";
                String labelB = localizer.getString(labelA);
                if (labelB.equals(labelA)) {
                    labelB = localizer.getString("%TXT_IDNAME_DEFAULT%");
                }

                ((TextInputField) p.find("username")).setTitle(labelB);
                ((TextInputField) p.find("username")).setText(selected.getUsername());
                ((TextInputField) p.find("username")).setIndex(0);
                
                ((TextInputField) p.find("password")).setText("********");
                
                ((CheckBox) p.find("autosignin")).setChecked(selected.isVisible());
                
                navigator.showSettingsPanel("settings_accounts", "edit_network");
            }
        }
    }

	/**
	 * An attached contact opens the send camera on screen 20 and hands it the contact for the
	 * upload; otherwise the profile camera on screen 15 starts.
	 */
	private void showImageUpload(UiEvent event) {
		if (event.getAttachment() != null && (event.getAttachment() instanceof Contact)) {
			Contact contact = (Contact)event.getAttachment();
			navigator.showScreen(20, true);
			((CameraPanel)navigator.getScreen(20).getContent()).start();		
			((CameraPanel)navigator.getScreen(20).getContent()).setContact(contact);
		} else {
			navigator.showScreen(15, true);
			((CameraPanel)navigator.getScreen(15).getContent()).start();
		}
	}
	
	private void showProfile(UiEvent event) {
		// Fills the profile before showing it. Passing the event lets updateProfile request a
		// missing picture for command 26.
		updateProfile((Contact) event.getAttachment(), event);
		
		returnPanel = navigator.getTabs().getCurrent();

		navigator.showPanel("contactstree", "profile", true);
		
		Analytics.getInstance().trackEvent("viewprofile");
	}

    /**
     * Keeps an open profile and any chat with the contact current when its status changes. A chat
     * gets a sign-in or sign-off line only when the old or new status is offline, and its title
     * follows the display name.
     */
    protected final void onStatusChanged(Contact contact, MessageRole statusOld, UserAccount session) {
        MessageItem item;
        
        if (navigator.isActivePanel("profile") && contact.equals(navigator.getPanel("profile").getData())) {
            updateProfile(contact, null);
        }
        
        item = navigator.findChat(session, contact.getId());
        
        if (item != null) {
            if (statusOld == MessageRole.OFFLINE || contact.getRole() == MessageRole.OFFLINE) {
                String name = contact.getDisplayName();
                // Names longer than 10 characters are cut to 10 plus "...": "Alexandrina" becomes
                // "Alexandrin...".
                if (name.length() > 10) {
                    name = name.substring(0, 10) + "...";
                }
                if (contact.getRole() == MessageRole.OFFLINE) {
                    navigator.appendToChat(item, name + " " + localizer.getString("%TXT_SIGNED_OFF%"), null);
                } else {
                    navigator.appendToChat(item, name + " " + localizer.getString("%TXT_SIGNED_IN%"), null);
                }
            }
            
            if (item.getData() instanceof Conversation) {
                Conversation conversation = (Conversation)item.getData();
                conversation.setTitle(contact.getDisplayName());
            }
            
        }
    }


	private void updateProfile(Contact contact, UiEvent event) {

		StyledPanel profile = navigator.getPanel("profile");

		TextBlock name = (TextBlock) profile.find("displayname");
		TextBlock nickname = (TextBlock) profile.find("passport");
		TextBlock status = (TextBlock) profile.find("profilestatus");
		TextBlock pmsgt = ((TextBlock) profile.find("pmsg_title"));
		TextBlock pmsg = ((TextBlock) profile.find("pmsg"));
		ImageItem picture = (ImageItem) profile.find("picture");

		// The profile's data is the contact, which onStatusChanged compares to decide whether to
		// refresh it.
		profile.setData(contact);

		picture.setCallback(contact);
		
        String path = contact.getPicture();
        if (path != null) {
            picture.setImageUrl(path);
        } else {
            // A missing picture is requested only for command 26, so refreshes from
            // onStatusChanged (null event) send no request.
            if (event != null && event.getCode() == 26) {
            	app.getDialog().requestProfile(contact);
            }
        }
	    picture.recheckLayout();
        picture.setCtc(false);
	    picture.setAlign(1);
	    picture.setVerticalAlign(2);
		
	    status.setText(contact.getLabel());
		name.setTextWithColors(contact.getDisplayName(), contact.getAccount().getProvider());
		name.setTextColor(0x00999999);
		nickname.setText(contact.getId());
		nickname.setTextColor(0x00999999);
		String msg = contact.getStatusText();
		// The personal message shows only for contacts that are neither pending nor blocked and
		// have non-empty text; otherwise it is hidden and emptied.
		if (contact.getRole() != MessageRole.PENDING && contact.getRole() != MessageRole.BLOCKED && msg != null && msg.length() > 0) {
			pmsgt.setVisible(true); // check if there is a personal message
			pmsg.setVisible(true);
			pmsg.setTextWithColors(msg, contact.getAccount().getProvider());
			pmsg.setTextColor(0x00999999);
			
		} else {
			pmsgt.setVisible(false);
			pmsg.setVisible(false);			
			pmsg.setText("");
			
		}
	}

	private void inviteToChat() {
		MessageItem temp = null;
		StyledPanel invite = navigator.getPanel("invite_buddy");

		boolean multi = false;
		UserAccount session = null;
		String id = null;
		Conversation b;
		// Unless the tab is a conference, the first checked contact sets the session and
		// conversation id. Some networks open a chat tab for it right away, shown after inviting.
		if (!(returnPanel.getData() instanceof Conversation) || ((Conversation)returnPanel.getData()).getId() == null) {
			Contact c = null;
			for ( Enumeration e = invite.getItems().elements() ; e.hasMoreElements();) {
				Item2 i = (Item2)e.nextElement();
				if(i instanceof CheckBox && ((CheckBox)i).isChecked()) {
					c = (Contact) ((CheckBox)i).getData();
					break;
				}
			}
			// with no contact checked nobody is invited
			if (c == null) {
				return;
			}
			
			session = c.getAccount();
			
			// Providers with group chat get one invite listing every checked contact; others get
			// one invite per contact.
			multi = session.getProvider().supportsGroupChat(); // check if protocol supports conferences
			
			id = session.getProvider().buildChatName(c);
			
			if (session.getProvider().opensChatOnInvite()) {
				temp = navigator.openChatItem(id, session, c.getDisplayName());
				navigator.getTabs().select(temp);
				returnPanel = temp;
			}
			
		} else {
			temp = returnPanel;
			b = (Conversation)temp.getData();
			id = b.getId();
			session = b.getSession();
			multi = session.getProvider().supportsGroupChat();
		}

		// Each checked contact is noted in the chat item, when one exists, and collected or
		// invited.
		StringBuffer invitee = new StringBuffer();
		
		for ( Enumeration e = invite.getItems().elements() ; e.hasMoreElements();) {
			
			Item2 i = (Item2)e.nextElement();
			if(i instanceof CheckBox && ((CheckBox)i).isChecked()) {
				Contact c = (Contact) ((CheckBox)i).getData();

				if (temp != null) {
					navigator.appendToChat(temp, "`c808080`" + localizer.getString("%TXT_INVITINGCHAT%") + " " + c.getDisplayName() + "...", null);
				}

				if (multi) {
					
					invitee.append(c.getId() + ",");
					
				} else {
				
					app.getDialog().invite(session, id, c.getId(), localizer.getString("%TXT_JOIN_CONFERENCE%"));
				}
			}
		
		}
	
		// The trailing comma is cut: "a,b," becomes "a,b".
		if (multi && invitee.length() > 0) { // conference, with a contact checked
			
			int pos = invitee.toString().length();
			app.getDialog().invite(session, id, invitee.toString().substring(0, pos-1), localizer.getString("%TXT_JOIN_CONFERENCE%"));
		
		}
		
	}

	private void showInviteBuddies() {
		
		UserAccount session = null;
		
		// Remembers the current tab so commands 36 and 37 can return to it.
		returnPanel = navigator.getTabs().getCurrent();
		
		Conversation conversation = null;
		Contact recipient = null;
		
		// The session comes from the current conversation, or from the contact selected on the
		// main contacts panel; otherwise it stays null.
		if (navigator.getTabs().getCurrent().getData() instanceof Conversation) {
			conversation = (Conversation)navigator.getTabs().getCurrent().getData();
			session = conversation.getSession();
		} else if (navigator.isActivePanel("contactstree_main") && navigator.getContactList().getSelected() instanceof Contact) {
			recipient = (Contact)navigator.getContactList().getSelected();
			session = recipient.getAccount();
		}

		StyledPanel invite = navigator.getPanel("invite_buddy");
		invite.clear();
		
        SortedElementSet buddies = new SortedElementSet(new ContactComparator());
        
		Contact contact;
		for ( Enumeration e = app.getFormList().getContacts().elements() ; e.hasMoreElements();) {
		    contact = (Contact) e.nextElement();
			// Lists online contacts of that session, sorted by ContactComparator. A conference
			// with an id leaves out contacts already taking part.
			if (contact.getAccount() == session && (contact.getRole() != MessageRole.OFFLINE)) {
				if(conversation == null || conversation.getId() == null || !(conversation.getParticipants().contains(contact.getId()))) {
					buddies.add(contact);
				}
			}
		}
		
		for (Enumeration e = buddies.elements(); e.hasMoreElements();) {
			
			contact = (Contact) e.nextElement();
			
			boolean b = false;
			// In a one-to-one chat (conversation present, no id) the chat's recipient is
			// pre-checked, as is a contact picked from the list.
			if (!(conversation == null || conversation.getId() != null) && conversation.getRecipient().equals(contact.getId())) {
				b = true;
			}
			
			CheckBox cb = new CheckBox("", contact.getDisplayName(), this);
			cb.setData(contact);
			cb.setParent(invite);
			
			invite.getItems().addElement(cb);
			
			if (contact == recipient || b) {
				cb.setChecked(true);
			}
		}

		// With no candidates the panel shows a centred "no buddies" text instead.
		if (invite.getItems().size()==0) {
			
			TextBlock text = new TextBlock("", localizer.getString("%TXT_NOBUDDIES%"), null);
			text.setAlign(1);
			text.setVerticalAlign(8);
			invite.add(text);
			
		}
		
		invite.recheckLayout(); 
		navigator.showPanel("contactstree", "invite_buddy", true);
	}
	
	private void sendSms() {
		
		StyledPanel smsContactMenu = navigator.getPanel("send_sms");
        TextInputField phoneNumber = (TextInputField)smsContactMenu.find("phonenumber");
		TextInputField sms = (TextInputField)smsContactMenu.find("textmessage");

		String num = phoneNumber.getText();
		String txt = sms.getText();

		// Both fields must hold non-blank text. Otherwise the "smsfailed" warning shows and the
		// panel stays open.
		if (num == null || num.trim().equals("") || txt == null || txt.trim().equals("")) {
			alerts.showAlert(new NotificationItem("smsfailed", localizer.getString("%TXT_ALERT%"), localizer.getString("%TXT_SEND_SMS_EMPTY_FIELDS%"), "warning", 0, this, null));
		} else {
			Integer correlation = null;
			// The instructions block marks the invite form, so correlation 46 is passed and comes
			// back to commands 99 and 100 to pick the invite wording.
			if (smsContactMenu.find("invite_friend_instructions") != null) {
			    correlation = new Integer(46);
			}
			PlatformUtil.startTask(num.trim(), txt.trim(), navigator, app.getCanvasHandler(), correlation);
			navigator.showPanel("contactstree", "contactstree_main", false);
		}
	}
	
	private void showAddBuddy(UiEvent event) {
		
		alerts.dismiss(false);
		
		UserAccount session = null;
		
		String id = null;
		
		// Opened from a conversation, the add-buddy form preselects that conversation's account
		// and prefills its recipient.
		if (event.getAttachment() instanceof Conversation) {
			session = ((Conversation)event.getAttachment()).getSession();
			id = ((Conversation)event.getAttachment()).getRecipient();
		}
		
		ChoiceField combo = (ChoiceField) navigator.getPanel("add_buddy").find("buddysession");

        TextInputField username = (TextInputField) navigator.getPanel("add_buddy").find("username");

		UserAccount s2;
		int index = 0;
		int selectedIndex = 0;

		combo.getList().clear();
		
		Enumeration enm = sessions.elements();

		while (enm.hasMoreElements()) {
			
			s2 = (UserAccount) enm.nextElement();
			
			// Only accounts with status 2 whose provider supports adding contacts are listed. With
			// accounts [A ok, B not, C ok] and session C, index 1 is selected.
			if (s2.getStatus() == 2 && s2.getProvider().supportsAddContact()) {
				combo.getList().addItem(s2.getLabel(), s2);
				if (session == s2) {
					selectedIndex = index;
				}
				++index;
			}
		}

		combo.setSelectedIndex(selectedIndex);
		combo.update();
		// the group list follows the chosen account, as when the user picks one
		if (index > 0) handleProviderSelect(new UiEvent(combo, 11, combo.getText()));
		
		if (id != null) {
			username.setText(id);
		}


		navigator.showPanel("contactstree", "add_buddy" , true);
	}

	private void addBuddy() {
		UserAccount selected;
		
		TextInputField username = (TextInputField) navigator.getPanel("add_buddy").find("username");
		
		ChoiceField sessionsField = (ChoiceField) navigator.getPanel("add_buddy").find("buddysession");
				
		selected = (UserAccount) sessionsField.getList().getSelectedData();

		String user = username.getText();

		// The provider must accept the typed id. Otherwise the invalid-buddy warning shows and the
		// panel stays open.
		if (selected.getProvider().acceptsText(user)) {

			ChoiceField g = (ChoiceField) navigator.getPanel("add_buddy").find("buddygroup");

			String group = "";

			// A hidden group list, or a group with an empty id, adds the contact without a group.
			if (g.isVisible()) {
				IdNamePair grp = (IdNamePair)g.getList().getSelectedData();
				if ( ! grp.getId().equals("") ) {
					group = grp.getId();
				}
			} 

			app.getDialog().addBuddy(selected, user, group);
			navigator.showPanel("contactstree", "contactstree_main", true);
			return;
		}

		alerts.showAlert(new NotificationItem("invalidbuddy", localizer.getString("%TXT_T_NOTADDBUDDY%"), localizer.getString("%TXT_INVALIDENTRY%"), "warning", 0, this, null));
	}
	
	/**
	 * Reads the general settings and the status panel, stores them in Config, and applies them to
	 * the contact list, theme, chats, sound and accounts. It then saves, refreshes the lifestream
	 * if enabled, and closes settings.
	 */
	private void applyGeneralSettings() {
		
		boolean d;
		int x, y, z;
		
		StyledPanel settings_panel = navigator.getPanel("settings_general_main");
		Container contactList = navigator.getContactList();
		
		// save general settings
		d = ((CheckBox)settings_panel.find("hideoffline")).isChecked();
		x = ((ChoiceField)settings_panel.find("sortby")).getList().getSelectedIndex();
		y = ((ChoiceField)settings_panel.find("showby")).getList().getSelectedIndex();

		this.settings.setContactListOptions(x, y, d);
		
		// save selected color preset id
		z = ((ChoiceField)settings_panel.find("customColor")).getList().getSelectedIndex();		
		// The color preset is applied to the theme only when the chosen index differs from the
		// stored one.
		if (z != this.settings.getColorPreset()) {
			this.settings.setColorPreset(z);
			
			// sets the new color preset
			this.localizer.applyColorPreset(z);
		}
		
		if(contactList != null) {			
			
			contactList.applyOptions(x, y, d, true);
			
			navigator.getScreen(0).focus(contactList);
			
		}
		
        d = ( (CheckBox)settings_panel.find("directTextInput") ).isChecked();
        
		// leaving direct text input closes the chats that have no messages
		if ( this.settings.isDirectTextInput() &&  ( d == false ) )    {
			// Empty chat panels are collected first and removed afterwards, so the conversation
			// vector is not changed while it is being enumerated.
			Vector toBeRemoved = new Vector(navigator.getConversations().size());
	        
			Enumeration e = navigator.getConversations().elements();
	        while (e.hasMoreElements()) {
	            Conversation scroll = (Conversation) e.nextElement();
	            MessageItem item = scroll.getItem();

	            if (item instanceof ChatPanel && ((ChatPanel) item).getItems().isEmpty()) {
	                toBeRemoved.addElement(scroll);
	            }
	        }
	        for (int i=0; i<toBeRemoved.size(); i++) {
	                Conversation panel = (Conversation) toBeRemoved.elementAt(i);
	                navigator.getConversations().removeElement(panel);
					navigator.getTabs().remove(panel.getItem());
	        }
		}
        
       this.settings.setDirectTextInput(d);
        
		this.settings.setVolume(((CounterBar) settings_panel.find("sound")).getLevel());
		// The stored level is scaled by 100 / 10 for the sound manager: level 7 becomes 70.
		SoundManager.getInstance().setVolume(100 * this.settings.getVolume() / 10 );
		
		// Vibration is forced off on devices without it, and a change is stored, applied and
		// tracked.
		if (!SoundManager.getInstance().isVibrateEnabled()) {
			d = false;		
		} else {
			d = ( (CheckBox)settings_panel.find("vibra") ).isChecked();
		}
		boolean vibrateOld = this.settings.isVibrate();
		if (vibrateOld != d) {
			this.settings.setVibrate(d);
			SoundManager.getInstance().setVibrating(d);
			Analytics.getInstance().trackEvent(d ? "vibon" : "viboff");
		}		
		
		// Pictures are forced off where Config does not support them. Turning them off clears the
		// picture store.
		if (!Config.supportsPictures()) {
			d = false;
		} else {
			d = ( (CheckBox)settings_panel.find("showdp") ).isChecked();
		}
		boolean showDpOld = this.settings.isShowPictures();
		if (showDpOld != d) {
			this.settings.setShowPictures(d);
			if (!d) {
				app.getStore().clearAll();
			}
		}
		
		d = ( (CheckBox)settings_panel.find("blockSpimMsgs") ).isChecked();
		
		this.settings.setBlockSpam(d);	
		
		d = ( (CheckBox)settings_panel.find("showrecentchats") ).isChecked();		
		boolean showRecentChatsOld = this.settings.isShowRecentChats();
		
		this.settings.setShowRecentChats(d);		
		
		// The contact list is rebuilt only when showing recent chats actually changed.
		if (showRecentChatsOld != d) {
			navigator.rebuildContactList();
		}		
		
		d = ( (CheckBox)settings_panel.find("showdyk") ).isChecked();
		boolean showDykOld = this.settings.isShowTips();
		
		if (showDykOld != d) {
			this.settings.setShowTips(d);
			Analytics.getInstance().trackEvent(d ? "showdyk" : "hidedyk");
		}
		
		StyledPanel emoticonPanel = navigator.getPanel("settings_ea_main");
    	
		int status;
		String current = "";
		String mood = "";
    	
		ChoiceField combo;
		combo = (ChoiceField) emoticonPanel.find("status");
		status = combo.getList().getSelectedIndex();
		current = ((TextInputField)emoticonPanel.find("custom")).getText();
		mood = ((TextInputField)emoticonPanel.find("nick")).getText();
		Account account = app.getAccount();
		MessageRole statusNew = MessageRole.fromIndex(status, null);
		if (current != null) current = current.trim();
		// Status is sent when it changed, or when the personal message field was edited and
		// differs from the stored text.
		if ( account.getStatus() != statusNew || ((!account.getPmText(false).equals(current) && ((TextInputField)emoticonPanel.find("custom")).isModified())) ) {
    		
    		account.setStatus( statusNew );
	    	
	    	// The click-here placeholder counts as no personal message, so it is stored as null
	    	// and sent as empty.
	    	if (current != null && !current.equals(localizer.getString("%TXT_CLICKHERE_PM%"))) {
				account.setPmText(current, true);
			} else {
				current = "";
				account.setPmText(null, true);
			}
			
			app.getDialog().updateAccountStatus(account);

			UserAccount s;
			for (int i = 0; i < sessions.size(); i++) {
				s = (UserAccount) sessions.elementAt(i);
				
				// The provider builds the status text for each account; a null result skips that
				// account.
				String uname = s.getProvider().formatPrefix(statusNew, s.getStatus(), current);
				
				if( uname != null ) {
					app.getDialog().setStatus(s, statusNew, uname);
				}
			}
		}
		
		// The nickname goes to each account with status 2 whose provider supports nicknames, and
		// only when the field was edited.
		if ( ((TextInputField)emoticonPanel.find("nick")).isModified() ) {
			UserAccount session;
			for (int i = 0; i < sessions.size(); i++) {
				session = (UserAccount) sessions.elementAt(i);
				if (session.getStatus() == 2 && session.getProvider().supportsNickname()) {
					app.getDialog().setNickname(session, mood);
				}
			}
			
		}
		
		this.settings.saveSettings();
		
		
		if (this.settings.isLifestreamEnabled()) {
			LifestreamManager.getInstance().saveChanges();
        	app.getNotifier().refresh();
        }
				
		navigator.closeSettings();
		
	}

    private boolean saveMainAccount() {
        
    	String msg = null;
        
        StyledPanel p = navigator.getPanel("edit_ralnerex");
           
           String pw1 = ((TextInputField)p.find("password")).getText();
           String pw2 = ((TextInputField)p.find("password2")).getText();
           String email = ((TextInputField)p.find("email")).getText();
           boolean newsletter = ((CheckBox)p.find("newsletter")).isChecked();
           
           // A null email or a valid one passes. Both problems can be reported together, joined by
           // a newline, before the dialog shows.
           if (email == null || SignupValidator.isValidEmail(email)) {
        	   ((TextInputField)p.find("email")).setIndex(2);
           	} else {
	           	((TextInputField)p.find("email")).setIndex(1);
	           	msg = localizer.getString("%TXT_INVALID_EMAIL%");
           	}
        	
           if (pw1 == null || pw2 == null || !pw1.equals(pw2)) {
        	   ((TextInputField)p.find("password")).setIndex(1);
        	   ((TextInputField)p.find("password2")).setIndex(1);
        	   
        	   String msg2 = localizer.getString("%TXT_INVALID_PASSWORDS%");
        	   msg = (msg == null ? msg2 : (msg + "\n" + msg2));
        	   
           } else {
        	   ((TextInputField)p.find("password")).setIndex(2);
        	   ((TextInputField)p.find("password2")).setIndex(2);
        	   
           }
           
              
           if (msg != null) {
        	   alerts.showAlert(new NotificationItem("invalidentry", localizer.getString("%TXT_T_NOTSAVEACCOUNT%"), msg, "warning", 0, this, null));
        	   return false;
           }
           
           Account mainAccount = app.getAccount();
           // Each setter reports whether the value changed; the session is told only about changed
           // fields.
           boolean emailChanged = mainAccount.setEmail(email);
           boolean newsChanged = mainAccount.setNewsletter(newsletter);
           boolean passwordChanged = mainAccount.setPassword(pw1);
           
          
           if (emailChanged || newsChanged || passwordChanged) {
        	   app.getDialog().saveAccountChanges(mainAccount, emailChanged, passwordChanged, newsChanged);
           }
        
        return true;
    }

	private void loginMainAccount() {

		TextInputField tf1 = (TextInputField) navigator.getScreen(10).getContent().find("username");
		TextInputField tf2 = (TextInputField) navigator.getScreen(10).getContent().find("password");
		boolean silent = ((CheckBox)navigator.getScreen(10).getContent().find("silentlogin")).isChecked();
		boolean remember = ((CheckBox)navigator.getScreen(10).getContent().find("remember")).isChecked(); 
		

		String username = tf1.getText().trim();
		String password = tf2.getText().trim();
		
		// Username and password are checked after trimming, so fields holding only spaces count as
		// empty.
		if (username.equals("") || password.equals("")) {

			alerts.showAlert(new NotificationItem("details", localizer.getString("%TXT_INVALIDENTRY%"), localizer.getString("%TXT_M_NOTALLDETAILS%"), "warning", 0, this, null));

		} else {
			
			Account signInAccount = new Account(username, password);
		
			signInAccount.setSilentLogin(silent);
			// Silent login selects invisible on the status panel and on the new account.
			if(silent) {
				ChoiceField status = (ChoiceField) navigator.getPanel("settings_ea_main").find("status");
				status.setSelectedLabel(MessageRole.INVISIBLE.getName());
				signInAccount.setStatus(MessageRole.INVISIBLE);
			}
			
			signInAccount.setRememberPassword(remember);
			app.setAccount(signInAccount);
			app.getSettings().saveSettings();
			
			// The pending list is emptied so only this login request is queued, and
			// StatusUpdateTask is set to run after the update.
			Vector pending = app.getPendingItems();
			pending.removeAllElements();
			
			app.ensureDialog();
			
			StatusUpdateTask action = new StatusUpdateTask(this, signInAccount);
			app.setAfterUpdate(action);				
			
			pending.addElement(app.getDialog().createLoginRequest());
			
			navigator.showScreen(12, true);
			
			// sign-in timeout after 90 seconds
	        Timer refreshTimer = new Timer();
	        // A SignInTimeoutTask runs after 90000 ms (90 seconds). The app holds the timer so it
	        // can be cancelled elsewhere.
	        refreshTimer.schedule(new SignInTimeoutTask(this), 90000L);
	        
	        app.setRefreshTimer(refreshTimer);
		}
	}
	
	/**
	 * Synchronized, and reached from helper tasks through runDisconnect as well as command 73. It
	 * shuts down any session, drops it and returns to the previous screen.
	 */
	private synchronized void disconnect() {
		
		if (app.getDialog() != null) {
			app.getDialog().shutdown(true);
		}
		
		app.setDialog(null);

		navigator.showScreen(navigator.getPreviousScreen(), true);
	}
	

	private void restoreSessions() {
		
		app.ensureDialog();
		
		Vector v = app.getPendingItems();
		Hashtable u;
		
		// Each pending item is expected to be a Hashtable and is handed to the session to restore.
		for (Enumeration e = v.elements(); e.hasMoreElements();) {
			u = (Hashtable) e.nextElement();
			
			app.getDialog().restoreState(u);
			
		} 
		
		if (app.getAccount() != null) {
			navigator.showScreen(12, true);
		} else {
			// Without an account the pending sign-up state is cleared and sign-up (screen 9)
			// opens.
			SignupValidator.clearPending();
			navigator.showScreen(9, true);
		}
		
	}
	
	/**
	 * fromSettings reads the add-account panel; false reads screen 18. The flag is kept for
	 * isAccountEditing.
	 */
	private boolean submitAccount(boolean fromSettings) {
		
		this.accountEditing = fromSettings;
		
		StyledPanel p;
		String uname;
		String pword;

		if (fromSettings) {
			p = navigator.getPanel("addaccount_ea");
		
		} else {
			p = (StyledPanel) navigator.getScreen(18).getContent();
		}
		
		TextInputField username = (TextInputField) p.find("username");
		uname = username.getText().trim();
		
		TextInputField password = (TextInputField) p.find("password");
		pword = password.getText().trim();
		
		ChoiceField network = (ChoiceField) p.find("provider");

		// The network is taken by the selected index in Network order, the same order used to fill
		// the provider lists.
		Network n = Network.getAt(network.getList().getSelectedIndex());

	
		UserAccount item = new UserAccount(n, uname);
		item.setPassword(pword);
            
        // Code 1 marks the username as an invalid email; any other non-zero code reports missing
        // details and adds nothing.
        int code = MessengerApp.validateRequest(item);
        if (code != 0) {
        	String msg = "M_NOTALLDETAILS";
                    
        	if (code == 1) {
        	
        		msg = "INVALID_EMAIL";
                    
        		username.setIndex(1);
        	}
                    
        	alerts.showAlert(new NotificationItem("details", 
        			localizer.getString("%TXT_T_NOTADDNW%"), 
        			localizer.getString("%TXT_" + msg + "%"), 
        			"warning", 
        			0, 
        			this, null));
                   
        	return false;
            }
		
		// From settings the form is reset before the account is added, and the first account is
		// selected on the accounts panel.
		if(fromSettings) {
			username.setIndex(0);
			username.setText("");
			password.setText("");
			network.setSelectedIndex(0);
			network.update();

			app.getDialog().addAccount(item, app.getAccount());

			navigator.selectAccountIndex(0);
			navigator.showSettingsPanel("settings_accounts", "settings_accounts_main");
		} else {
			// From screen 18 the network field gets focus for the next entry, and the account
			// joins the list before the session adds it.
			navigator.getScreen(18).focus(network);

			if (navigator.getCurrentScreen() == 18)  {
				navigator.setFocus(network);
			}

			navigator.getAccountList().onContactAdded(item);
			app.getDialog().addAccount(item, app.getAccount());
		}

		return true;
	}
	  
	public final boolean isAccountEditing() {
		return this.accountEditing;
	}
	
	private void uploadImage(CameraPanel camera) {
		
		// call the session to send the uploaded image
	    sendImage(camera.getContact(), new ByteData(camera.getImageData()), camera.getThumbnail());
		
	}
	
    private void sendImage(Contact target, ByteData data, Image thumb) {
        
    	// Without a thumbnail a 1x1 image is created, so the dialog data always holds an Image at
    	// index 0. Index 1 holds the target session. The progress handler in onEvent passes
    	// both to appendToChat when the bar reports code 1.
    	if (thumb == null) {
        	thumb = Image.createImage(1, 1);
        }
        // add the notification message
        NotificationItem not = new NotificationItem(
        		"img_upload", 
        		localizer.getString("%TXT_T_IM_UPLOADING%"), 
        		localizer.getString("%TXT_M_IM_UPLOADING%"),
        		"camera",
        		4,
        		app.getCanvasHandler(),
        		new Object[]{thumb, target.getAccount()});
        
        ProgressBar po = new ProgressBar("img_upload_pb", this);
        po.setColor(localizer.getColor(Theme.COLOR_HIGHLIGHT_TOP));
        not.add(po);
        
        not.setContentWidth(not.getWidth());
        navigator.getDialogs().showAlert(not);
        
        String send = "";
        UserAccount s = target.getAccount();
        
        // The notice sent to the contact names the sender by the account's display name, or its
        // username when there is none.
        if (s.getDisplayName() == null) {
        	send = s.getUsername();
        } else {
        	send = s.getDisplayName(); 
        }
        
        send += " " + localizer.getString("%TXT_IS_SENDING%");
        
        app.getDialog().sendInfoMessage(target, send);
        
        // create a thread to start the uploading process
        SessionThread thread = new SessionThread(this, target, data, po);
        
        thread.start();
    }
    
    private void registerMainAccount() {
		
    	// Marks the app as registering before the sign-up form is read.
    	app.setRegistering(true);
		
		TextInputField tf1 = (TextInputField) navigator.getScreen(9).getContent().find("username");
		TextInputField tf2 = (TextInputField) navigator.getScreen(9).getContent().find("password");
		TextInputField email = (TextInputField) navigator.getScreen(9).getContent().find("email");
		
		String uname = tf1.getText();
		String pword = tf2.getText();
		String emailAdd = email.getText();
		boolean newsletter = ((CheckBox)navigator.getScreen(9).getContent().find("newsletter")).isChecked();
		RadioGroup gender = (RadioGroup) navigator.getScreen(9).getContent().find("gender");
		TextInputField age = (TextInputField) navigator.getScreen(9).getContent().find("age");

		Integer intage = null;
		// A non-numeric age is ignored, leaving the birth date unset.
		try {
			intage = new Integer(Integer.parseInt(age.getText()));
		} catch (Exception nfe) { }

		Account item = new Account(uname, pword);
		item.setEmail(emailAdd);                   
		// Any gender value other than "M" is stored as 'F'.
		item.setGender(("M".equals(gender.getValue()) ? 'M' : 'F'));
		item.setNewsletter(newsletter);
		if (intage != null) {
			// The birth date is today minus the age in years. Calendar.MONTH counts from 0, hence
			// the + 1. An age of 30 gives a birth year 30 below the current year.
			item.setBirthDay(Calendar.getInstance().get(Calendar.DATE));
			item.setBirthMonth(Calendar.getInstance().get(Calendar.MONTH) + 1);
			item.setBirthYear(Calendar.getInstance().get(Calendar.YEAR) - intage.intValue());
		}
		
		app.setAccount(item);
		app.getSettings().saveSettings();
		
		
		Vector pending = app.getPendingItems();
		pending.removeAllElements();
		
		app.ensureDialog();
		
		// ReloadTask runs after the update, and the login request is queued as the only pending
		// item.
		ReloadTask loader = new ReloadTask(this);
		app.setAfterUpdate(loader);
		
		pending.addElement(app.getDialog().createLoginRequest());
		
	}
    
    private void pickPicture(UiEvent event) {
    	
    	alerts.dismiss(true);
        // The current tab is remembered so the picture can later be sent to that chat or, for any
        // other tab, used as the profile picture.
        pendingPanel = navigator.getTabs().getCurrent();        
        
        boolean p = FileBrowser.isSupported();
        boolean g = Theme.canCapturePhoto();
        
        // both sources available: let the user choose
        if (p && g) {
        	NotificationItem not = new NotificationItem("selectpicsrc", localizer.getString("%TXT_T_SEL_PIC_SRC%"), localizer.getString("%TXT_SEL_PIC_SRC%"), "info", 9, app.getCanvasHandler(), event.getAttachment());
            not.setContentWidth(not.getWidth());
        	
        	navigator.getDialogs().showAlert(not);
        	
        	return;
        } 
    
        if (g) {
        	showImageUpload(event);         
        } else if (p) {
        	pickImageFromFiles();
        }
        
    }
    
    private void returnToSettings() {
    	// A pending chat panel is shown again. Otherwise the account settings panel opens.
    	if (pendingPanel != null && (pendingPanel instanceof ChatPanel)) {
    		navigator.showPanel("contactstree", "contactstree_main", false);
            navigator.getTabs().select(pendingPanel);
            
    		return;
    	}
    	
    	// the contacts tab shows its list again, not the file explorer
    	navigator.showPanel("contactstree", "contactstree_main", false);
    	navigator.showSettingsPanel("settings_ea", "settings_ea_main");
    }

	/**
	 * Static accessors let helper classes that hold a controller, such as its threads and tasks,
	 * reach its private state.
	 */
	static MessengerApp getApp(ActionController controller) {
		return controller.app;
	}

	static Desktop getNavigator(ActionController controller) {
		return controller.navigator;
	}

	static void runDisconnect(ActionController controller) {
		controller.disconnect();
	}

	static Theme getLocalizer(ActionController controller) {
		return controller.localizer;
	}

	static DialogStack getAlerts(ActionController controller) {
		return controller.alerts;
	}
}
