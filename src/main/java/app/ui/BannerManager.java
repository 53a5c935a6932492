/*
 * Keeps one banner per location, 0 and 1, requests new ones on a timer and hands loaded banners to
 * the listeners registered for each location. refreshBanners pushes the location onto pendingKeys
 * before each request, registerKey pops it and binds it to the banner key, and onImageLoaded or
 * onTextLoaded look up the key in the reply to find the slot to fill. The timer runs on MainCanvas
 * elapsed milliseconds, and touchRefreshTimer can pull it forward.
 */
package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BannerManager {
    /**
     * Starts at minus the default interval, so the first refreshBanners call at any elapsed time
     * above 0 is already due: time - (-300000) > 300000.
     */
    private int lastRefreshTime = -300000;
    private int bannerWidth;
    private int bannerHeight;
    /**
     * One listener list per location, indexed 0 and 1; addListener and the notify loops index it
     * directly by location.
     */
    private final Vector[] listeners;
    private boolean refreshEnabled;
    private boolean visible;
    private AdModel[] banners;
    private int refreshInterval;
    private int loadCount;
    private ObjectStack pendingKeys;
    private Hashtable bannerIndex;

    public BannerManager() {
        visible = false;
        banners = new AdModel[2];
        refreshEnabled = false;
        refreshInterval = 300000;
        loadCount = 0;
        pendingKeys = new ObjectStack();
        bannerIndex = new Hashtable();

        listeners = new Vector[2];
        for (int i = 0; i < listeners.length; i++) {
            listeners[i] = new Vector();
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;

        for (int i = 0; i < listeners.length; i++) {
            Enumeration e = listeners[i].elements();
            while (e.hasMoreElements()) {
                Container listener = (Container) (e.nextElement());
                listener.setBannerVisible(visible);
            }
        }
    }

    public final void enableRefresh(boolean flag) {
        refreshEnabled = flag;
    }

    public final void setBannerSize(int bannerWidth, int bannerHeight) {
        this.bannerWidth = bannerWidth;
        this.bannerHeight = bannerHeight;
    }

    /**
     * location must be 0 or 1 to index listeners; a listener already in that list is not added
     * twice.
     */
    public final void addListener(Container listener, int location) {
        if (!listeners[location].contains(listener)) {
            listeners[location].addElement(listener);
        }
    }

    /**
     * A zero or negative interval turns refresh off and keeps the previous interval.
     */
    public final void setRefreshInterval(int refreshInterval) {
        if (refreshInterval > 0) {
            this.refreshInterval = refreshInterval;
            this.refreshEnabled = true;
        } else {
            this.refreshEnabled = false;
        }
    }

    public final synchronized AdModel getBanner(int location) {
        if (location > 1) {
            throw new IllegalArgumentException("Illegal location");
        }

        return banners[location];
    }

    /**
     * Brings the next refresh to at most 15 s away. With interval 300000, last refresh at 0 and
     * now 10000, the wait t is 290000, so lastRefreshTime becomes 10000 - 300000 + 15000 = -275000
     * and refreshBanners fires once the time passes 25000. A wait of 15000 or less is left alone.
     */
    public final void touchRefreshTimer() {
        if (this.refreshEnabled) {
            int time = MainCanvas.getElapsedMillis();
            int t = this.lastRefreshTime + this.refreshInterval - time;

            if (t > 15000) {
                this.lastRefreshTime = time - this.refreshInterval + 15000;
            }
        }
    }

    public final void refreshBanners() {
        if (!this.refreshEnabled) {
            return;
        }

        int time = MainCanvas.getElapsedMillis();
        if ((time - this.lastRefreshTime) > this.refreshInterval) {
            this.lastRefreshTime = time;

            for (int location = 0; location < 2; location++) {
                // Location 0 is requested on every due refresh, location 1 only while its slot is
                // empty; nothing is requested while hidden or before setBannerSize gives a nonzero
                // size.
                if (visible && ((location != 1) || (banners[location] == null)) && ((bannerWidth != 0) && (bannerHeight != 0))) {
                    // Pushed before the request so registerKey can pair this location with the key
                    // the reply carries.
                    pendingKeys.push(new Integer(location));

                    System.gc();

                    boolean lowMemory = false;
                    long fm = Runtime.getRuntime().freeMemory();

                    // After a collection, free memory under 256000 bytes sends 1 instead of 0 in
                    // the request.
                    if (fm < 256000) {
                        lowMemory = true;
                    }

                    MessengerApp.getInstance().getDialog().requestBanner(bannerWidth, bannerHeight, "png", lowMemory ? 1 : 0, location);
                }
            }
        }
    }

    /**
     * With no pending location the key is ignored; a null key still uses up one pending location
     * without binding it.
     */
    public final void registerKey(String key) {
        if (!pendingKeys.isEmpty()) {
            if (key != null) {
                bannerIndex.put(key, pendingKeys.pop());
            } else {
                pendingKeys.pop();
            }
        }
    }

    public final void onImageLoaded(byte[] bytes, Hashtable args) {
        String url_1 = (String) (args.get("link"));
        String key = (String) (args.get("banner_id"));
        // Replies whose key was never registered, or was removed by unregisterKey, find no Integer
        // and are dropped.
        Object o = bannerIndex.get(key);

        if (o instanceof Integer) {
            int location = ((Integer) o).intValue();

            Image share = Image.createImage(bytes, 0, bytes.length);

            // The slot is written under the same lock getBanner reads it with; listeners are
            // notified after the lock is released.
            synchronized (this) {
                banners[location] = new AdModel(url_1, share);
            }

            Enumeration e = listeners[location].elements();
            while (e.hasMoreElements()) {
                Container listener = (Container) (e.nextElement());
                listener.setBanner(banners[location]);
            }
        }
    }

    public final void onTextLoaded(Hashtable args) {
        String url_1 = (String) (args.get("link"));
        String text = (String) (args.get("text"));
        String key = (String) (args.get("banner_id"));
        Object o = bannerIndex.get(key);

        if (o instanceof Integer) {
            int location = ((Integer) o).intValue();

            // An empty text leaves the current banner in place and notifies no one.
            if (text.equals("")) {
                return;
            }

            synchronized (this) {
                banners[location] = new AdModel(url_1, text);
            }

            Enumeration e = listeners[location].elements();
            while (e.hasMoreElements()) {
                Container listener = (Container) (e.nextElement());
                listener.setBanner(banners[location]);
            }
        }
    }

    public final void unregisterKey(String key) {
        bannerIndex.remove(key);
    }

    /**
     * Does nothing for a null ad or URL; any exception from platformRequest is swallowed.
     */
    public static void openBannerLink(AdModel ad) {
        if ((ad != null) && (ad.getURL() != null)) {
            try {
                AppMIDlet.getInstance().platformRequest(ad.getURL());
            } catch (Exception e) {
            }
        }
    }
}
