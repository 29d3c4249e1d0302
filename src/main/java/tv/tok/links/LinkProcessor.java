/*
 * Keeps one process-wide, ordered list of URL handlers, each with its own pattern. handle routes a
 * tapped url to the first handler that matches it in full and accepts it. applyLinks marks every
 * match of each handler's pattern in a text with a URLSpan, so taps on those links can later be
 * routed through handle.
 */
package tv.tok.links;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

import tv.tok.TokTvURLHandler;

/**
 * The URL handlers the host app registers through TokTv.addURLHandler. Links are offered to
 * them in the order they were added.
 */
public class LinkProcessor {

    private static final LinkProcessor instance = new LinkProcessor();

    /**
     * Copy-on-write lets handlers be added while handle or applyLinks is looping; the running loop
     * keeps its own snapshot.
     */
    private final List<TokTvURLHandler> handlers = new CopyOnWriteArrayList<>();

    public static LinkProcessor getInstance() {
        return instance;
    }

    public void addHandler(TokTvURLHandler handler) {
        handlers.add(handler);
    }

    /**
     * Returns true once a handler whose pattern matches the whole url has acted on it; false
     * leaves the url to the caller's own fallback.
     */
    public boolean handle(Context context, String url) {
        if (url == null) {
            return false;
        }
        for (TokTvURLHandler handler : handlers) {
            Matcher matcher = handler.getPattern().matcher(url);
            // A handler whose pattern matches but whose handle returns false lets later handlers
            // try the same url.
            if (matcher.matches() && handler.handle(context, matcher)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes each text match of a handler's pattern a link. URLSpans inside the match, e.g. from
     * Linkify, give way to it.
     */
    public void applyLinks(Spannable text) {
        // Handlers run in order, so a later handler's match removes a link made by an earlier one
        // when it contains it completely.
        for (TokTvURLHandler handler : handlers) {
            Matcher matcher = handler.getPattern().matcher(text);
            while (matcher.find()) {
                // An empty match would make a zero-length span, so it is skipped; find then moves
                // on.
                if (matcher.end() == matcher.start()) {
                    continue;
                }
                for (URLSpan span : text.getSpans(matcher.start(), matcher.end(), URLSpan.class)) {
                    // URLSpans that only partly overlap the match are kept, so they can share text
                    // with the new span.
                    if (text.getSpanStart(span) >= matcher.start() && text.getSpanEnd(span) <= matcher.end()) {
                        text.removeSpan(span);
                    }
                }
                // The span's url is the matched text itself.
                text.setSpan(new URLSpan(matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
