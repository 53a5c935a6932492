package javax.microedition.amms.control;

import javax.microedition.media.Control;

/** Stand-in for the JSR-234 type of the same name, which MicroEmulator lacks. */
public interface ImageFormatControl extends Control
{
	void setFormat(String format);

	void setParameter(String parameter, String value);

	int setParameter(String parameter, int value);
}
