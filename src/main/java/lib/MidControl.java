package lib;

/**
 * The launcher as seen by the programs it hosts: lib calls back through it to close, minimize or
 * bring back a program and to report errors.
 */
public interface MidControl
{
	public void destroy(MIDlet midlet);

	public void pause();

	public void resume();

	public void showError(Throwable thr, Object obj);
}
