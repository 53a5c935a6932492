package javax.microedition.amms;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;

/** Stand-in for the JSR-234 type of the same name, which MicroEmulator lacks. */
public interface MediaProcessor extends Controllable
{
	void setInput(InputStream input, int length) throws MediaException;

	void setOutput(OutputStream output);

	void complete() throws MediaException;
}
