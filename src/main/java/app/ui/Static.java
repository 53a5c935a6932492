/*
 * Dispatches per-class hooks by numeric class id: cinitclones calls a class's cinitclone and
 * clears calls the same class's clears. Both switches use one id table, 0 to 3, 5 to 19 and 25 to
 * 33, so a class added to one must be added to the other under the same id. Ids outside the table,
 * including 4 and 20 to 24, do nothing in either method. regClass appends ids to a single static
 * vector that every instance hands to the Stack constructor.
 */
package app.ui;

import java.util.Vector;

import lib.Stack;

public final class Static extends Stack {
    /**
     * Shared by all instances and by regClass; nothing here removes entries, so ids accumulate for
     * the life of the class.
     */
    private static Vector staticvector = new Vector();

    public Static() {
        super(staticvector);
    }

    /**
     * Boxes the id as an Integer; a repeated id is appended again, not merged.
     */
    public static void regClass(int classId) {
        staticvector.addElement(new Integer(classId));
    }

    /**
     * Calls the static cinitclone of the class mapped to classId; the mapping must match clears
     * case for case.
     */
    public final void cinitclones(int classId) {
        switch (classId) {
            case 0: {
                com.ralnerex.messenger.MessageRole.cinitclone();
                break;
            }
            case 1: {
                com.ralnerex.messenger.EmoticonLoader.cinitclone();
                break;
            }
            case 2: {
                com.ralnerex.messenger.LanguageLoader.cinitclone();
                break;
            }
            case 3: {
                com.ralnerex.messenger.AppMIDlet.cinitclone();
                break;
            }
            // Id 4 has no case, since 5 follows 3, so passing 4 calls nothing.
            case 5: {
                com.ralnerex.messenger.Theme.cinitclone();
                break;
            }
            case 6: {
                com.ralnerex.messenger.SoundManager.cinitclone();
                break;
            }
            case 7: {
                com.ralnerex.messenger.MessengerApp.cinitclone();
                break;
            }
            case 8: {
                com.ralnerex.messenger.RecentChats.cinitclone();
                break;
            }
            case 9: {
                com.ralnerex.messenger.BackgroundTaskQueue.cinitclone();
                break;
            }
            case 10: {
                com.ralnerex.messenger.Analytics.cinitclone();
                break;
            }
            case 11: {
                com.ralnerex.messenger.LifestreamManager.cinitclone();
                break;
            }
            case 12: {
                com.ralnerex.messenger.Network.cinitclone();
                break;
            }
            case 13: {
                ChatInputField.cinitclone();
                break;
            }
            case 14: {
                QuickSearch.cinitclone();
                break;
            }
            case 15: {
                TabBar.cinitclone();
                break;
            }
            case 16: {
                LoadContext.cinitclone();
                break;
            }
            case 17: {
                FileBrowser.cinitclone();
                break;
            }
            case 18: {
                MainCanvas.cinitclone();
                break;
            }
            case 19: {
                AppConfig.cinitclone();
                break;
            }
            // Ids 20 to 24 have no case and call nothing; 25 follows 19 directly.
            case 25: {
                FileNode.cinitclone();
                break;
            }
            case 26: {
                Desktop.cinitclone();
                break;
            }
            case 27: {
                StyledPanel.cinitclone();
                break;
            }
            case 28: {
                Base64Codec.cinitclone();
                break;
            }
            case 29: {
                ComposeScreen.cinitclone();
                break;
            }
            case 30: {
                SplashScreen.cinitclone();
                break;
            }
            case 31: {
                com.ralnerex.messenger.Session.cinitclone();
                break;
            }
            case 32: {
                SignupValidator.cinitclone();
                break;
            }
            case 33: {
                ChatBubble.cinitclone();
                break;
            }
        }
    }

    /**
     * Mirrors cinitclones: the same ids reach the same classes, calling their clears instead of
     * cinitclone.
     */
    public final void clears(int classId) {
        switch (classId) {
            case 0:  {
                com.ralnerex.messenger.MessageRole.clears();
                break;
            }
            case 1:  {
                com.ralnerex.messenger.EmoticonLoader.clears();
                break;
            }
            case 2:  {
                com.ralnerex.messenger.LanguageLoader.clears();
                break;
            }
            case 3:  {
                com.ralnerex.messenger.AppMIDlet.clears();
                break;
            }
            // As in cinitclones, id 4 has no case here.
            case 5:  {
                com.ralnerex.messenger.Theme.clears();
                break;
            }
            case 6:  {
                com.ralnerex.messenger.SoundManager.clears();
                break;
            }
            case 7:  {
                com.ralnerex.messenger.MessengerApp.clears();
                break;
            }
            case 8:  {
                com.ralnerex.messenger.RecentChats.clears();
                break;
            }
            case 9:  {
                com.ralnerex.messenger.BackgroundTaskQueue.clears();
                break;
            }
            case 10:  {
                com.ralnerex.messenger.Analytics.clears();
                break;
            }
            case 11:  {
                com.ralnerex.messenger.LifestreamManager.clears();
                break;
            }
            case 12:  {
                com.ralnerex.messenger.Network.clears();
                break;
            }
            case 13:  {
                ChatInputField.clears();
                break;
            }
            case 14:  {
                QuickSearch.clears();
                break;
            }
            case 15:  {
                TabBar.clears();
                break;
            }
            case 16:  {
                LoadContext.clears();
                break;
            }
            case 17:  {
                FileBrowser.clears();
                break;
            }
            case 18:  {
                MainCanvas.clears();
                break;
            }
            case 19:  {
                AppConfig.clears();
                break;
            }
            // Ids 20 to 24 are unmapped here too, so both methods ignore the same ids.
            case 25:  {
                FileNode.clears();
                break;
            }
            case 26:  {
                Desktop.clears();
                break;
            }
            case 27:  {
                StyledPanel.clears();
                break;
            }
            case 28:  {
                Base64Codec.clears();
                break;
            }
            case 29:  {
                ComposeScreen.clears();
                break;
            }
            case 30:  {
                SplashScreen.clears();
                break;
            }
            case 31:  {
                com.ralnerex.messenger.Session.clears();
                break;
            }
            case 32:  {
                SignupValidator.clears();
                break;
            }
            // 33 is the highest mapped id; larger ids are ignored.
            case 33:  {
                ChatBubble.clears();
                break;
            }
        }
    }
}
