/*
 * Splits an HTML snippet into preferred width, preferred height and the remaining HTML, reading
 * the sizes from an optional leading prefix.
 */
package com.ralrivel.hadjo.util.ui;

import java.util.StringTokenizer;

public class WebViewText {

    private static final double MAX_SIZE = 1000.0D;
    private static final double PREF_WIDTH_DEFAULT = 300D;
    private static final double PREF_HEIGHT_DEFAULT = 200D;

    private final double prefWidth;
    private final double prefHeight;
    private final String html;

    /**
     * '{400, 250}<b>x</b>' gives width 400, height 250 and html '<b>x</b>'. The prefix is removed
     * only when exactly two comma-separated numbers parse; otherwise the sizes stay 300 by 200 and
     * the text is kept whole. Null becomes an empty string.
     */
    public WebViewText(final String htmlSnippet) {

        String processHtml = htmlSnippet == null ? "" : htmlSnippet.trim();

        double width = PREF_WIDTH_DEFAULT;
        double height = PREF_HEIGHT_DEFAULT;

        if (processHtml.startsWith("{")) {
            final int idx = processHtml.indexOf('}');
            if (idx > 0) {
                final StringTokenizer st = new StringTokenizer(processHtml.substring(1, idx), ",");
                if (st.countTokens() == 2) {
                    boolean isSuccessAllSizes = true;
                    try {
                        width = Double.parseDouble(st.nextToken().trim());
                    } catch (NumberFormatException nfe) {
                        isSuccessAllSizes = false;
                    }

                    try {
                        height = Double.parseDouble(st.nextToken().trim());
                    } catch (NumberFormatException nfe) {
                        isSuccessAllSizes = false;
                    }

                    if (isSuccessAllSizes) {
                        processHtml = processHtml.substring(idx + 1);
                    } else {
                        width = PREF_WIDTH_DEFAULT;
                        height = PREF_HEIGHT_DEFAULT;
                    }
                }
            }
        }

        // Both sizes are capped at 1000, so '{2000,50}' gives 1000 by 50; there is no lower bound,
        // so zero or negative values pass through.
        if (width > MAX_SIZE) {
            width = MAX_SIZE;
        }

        if (height > MAX_SIZE) {
            height = MAX_SIZE;
        }

        this.prefWidth = width;
        this.prefHeight = height;
        this.html = processHtml;
    }

    public double getPrefWidth() {
        return prefWidth;
    }

    public double getPrefHeight() {
        return prefHeight;
    }

    public String getHtml() {
        return html;
    }
}
