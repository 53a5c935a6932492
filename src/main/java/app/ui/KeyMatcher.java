/*
 * Predicate that decides whether a single key code satisfies some rule.
 */
package app.ui;

public interface KeyMatcher
{
	public boolean matches( int keyCode );
}
