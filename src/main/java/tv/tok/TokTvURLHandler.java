/*
 * Pairs a fixed regex Pattern with an abstract handle method; a subclass gets a Context and a
 * Matcher and returns whether it handled the input.
 */
package tv.tok;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public abstract class TokTvURLHandler {

    private Pattern pattern;

    protected TokTvURLHandler(final Pattern pattern) {
        this.pattern = pattern;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public abstract boolean handle(final Context context, final Matcher matcher);

}
