/*
 * KeyMatcher that accepts only key code 60.
 */
package app.ui;

public final class KeyCodeMatcher implements KeyMatcher
{
	KeyCodeMatcher()
	{
	}


	public final boolean matches( final int keyCode )
	{
		if ( keyCode == 60 )
		{
			return true;
		}
		return false;
	}
}
