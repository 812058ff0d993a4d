/*
 * Supplies a fixed stylesheet for h1, li and ul elements to the changelog base class through its
 * constructor, leaving all rendering to that class.
 */
package pro.caltalio.weather;

import android.content.Context;

/**
* Передаёт базовому классу собственные стили CSS приложения.
*/
public class StyledHtmlView extends de.cketti.library.changelog.ChangeLog {

	private static final String CHANGELOG_CSS = (
		"h1 { margin-left: 0px; font-size: 1.0em; }\n" +
		"li { margin-left: 0px; font-size: 0.8em; }\n" +
		"ul { padding-left: 2em; }"
	);

	public StyledHtmlView(Context ctx) { 
		super(ctx, CHANGELOG_CSS);
	}
}
