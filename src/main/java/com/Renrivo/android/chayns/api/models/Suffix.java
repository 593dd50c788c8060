package com.Renrivo.android.chayns.api.models;

/**
 * A tab's suffix: the text shown beside it, such as a badge count.
 */
public class Suffix {

    private Text text;

    public Text getText() {
        return text;
    }

    public static class Text {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
