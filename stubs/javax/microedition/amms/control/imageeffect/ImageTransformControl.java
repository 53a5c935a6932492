package javax.microedition.amms.control.imageeffect;

import javax.microedition.media.Control;

/** Stand-in for the JSR-234 type of the same name, which MicroEmulator lacks. */
public interface ImageTransformControl extends Control
{
	int getSourceWidth();

	int getSourceHeight();

	void setTargetSize(int width, int height, int rotation);
}
