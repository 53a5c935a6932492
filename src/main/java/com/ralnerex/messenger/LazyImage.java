package com.ralnerex.messenger;

import app.ui.RecordStoreUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An <code>Image</code> that is only loaded as needed.
 *
 */
public final class LazyImage {

    /**
     * A resource path when fromStore is false, otherwise a record name.
     */
    private final String resourcePath;
    private final int offset;
    private final boolean fromStore;
    private Image image;

    /**
     * Constructs a new <code>LazyImage</code>.
     *
     * @param resourcePath the resource path or record name of the <code>Image</code>.
     * @param fromStore whether the data is read from the record store
     *        instead of the application resources.
     * @param offset the offset in the resource.
     */
    public LazyImage(String resourcePath, boolean fromStore, int offset) {
      this.resourcePath = resourcePath;
      this.offset = offset;
      this.fromStore = fromStore;
    }

    /**
     * The next getImage call decodes again from the source.
     */
    public void clear() {
      image = null;
    }

    /**
     *  Returns the contained <code>Image</code>, loading
     *  it if necessary.
     *
     * @return the contained <code>Image</code>, null
     *  if none was found.
     */
    public final Image getImage() {
        // Loads once on success. After a failure image stays null, so the next call tries again.
        if (image == null) {
          InputStream in = null;
          try {
                if (fromStore) {
                  byte[] data = RecordStoreUtil.loadBytes(resourcePath);
                  if(data!=null)
                    in = new ByteArrayInputStream(data);
                } else {
                  in = AppMIDlet.getInstance().getClass().getResourceAsStream(resourcePath);
                }
                // No record or resource was found, so null is returned.
                if (in == null) {
                  return image;
                }
                DataInputStream din = new DataInputStream(in);
                // At offset: a readUTF-format name (2-byte length, then bytes), a 4-byte
                // big-endian size, then that many image bytes.
                DataFileLoader.skipFully(din, offset);
                // Skip the image name
                din.readUTF();
                int imageSize = din.readInt();
                byte data[] = new byte[imageSize];
                int bytesLeft = imageSize;
                int offset = 0;
                // read may return fewer bytes than asked for, so it loops until the full size is
                // filled.
                while (bytesLeft > 0) {
                    int bytesRead = din.read(data, offset, bytesLeft);
                    // a pack that ends before the picture does gives no picture
                    if (bytesRead < 0) {
                        throw new java.io.EOFException();
                    }
                    bytesLeft -= bytesRead;
                    offset += bytesRead;
                }
                image = Image.createImage(data, 0, data.length);
          } catch (IOException e) {
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (IOException e) {}
            }
          }
        }
        return image;
    }

} // LazyImage
