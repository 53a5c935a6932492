package javax.wireless.messaging;

/** Stand-in for the JSR-120 type of the same name, which MicroEmulator lacks. */
public interface Message
{
	String getAddress();
}
