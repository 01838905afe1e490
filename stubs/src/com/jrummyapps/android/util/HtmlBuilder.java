package com.jrummyapps.android.util;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the HTML builder library ({@code com.jrummyapps.android.util.HtmlBuilder}) that
 * news/WeatherNewsDialog uses: builds an HTML string for {@code Html.fromHtml} from font tags,
 * escaped text and raw appended markup. Tags are closed in the reverse order of opening.
 */
public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<>();
    private boolean startTagOpen;

    /** Opens a {@code <font>} tag; set its attributes and text through the returned Font. */
    public Font font() {
        finishStartTag();
        html.append("<font");
        openTags.push("font");
        startTagOpen = true;
        return new Font(this);
    }

    /** Appends raw HTML. */
    public HtmlBuilder append(String text) {
        finishStartTag();
        html.append(text);
        return this;
    }

    /** Closes the last open tag; does nothing when none is open. */
    public HtmlBuilder close() {
        finishStartTag();
        if (!openTags.isEmpty()) {
            html.append("</").append(openTags.pop()).append('>');
        }
        return this;
    }

    private void attribute(String name, String value) {
        if (startTagOpen) {
            html.append(' ').append(name).append("=\"").append(TextUtils.htmlEncode(value)).append('"');
        }
    }

    private void finishStartTag() {
        if (startTagOpen) {
            html.append('>');
            startTagOpen = false;
        }
    }

    @Override
    public String toString() {
        return startTagOpen ? html.toString() + ">" : html.toString();
    }

    /** An open {@code <font>} tag of a {@link HtmlBuilder}. */
    public static class Font {

        private final HtmlBuilder builder;

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        /** Sets the colour (an ARGB int; the alpha is dropped) while the start tag is open. */
        public Font color(int color) {
            builder.attribute("color", String.format("#%06X", 0xFFFFFF & color));
            return this;
        }

        /** Adds text, HTML-escaped, inside the tag. */
        public Font text(String text) {
            builder.append(TextUtils.htmlEncode(text));
            return this;
        }

        /** Closes this tag and returns the builder. */
        public HtmlBuilder close() {
            return builder.close();
        }
    }
}
