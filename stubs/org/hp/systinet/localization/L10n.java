/*
 * Stand-in for the localization library's base class of localized messages:
 * a message key with its arguments, whose text comes from the subclass's bundle.
 */
package org.hp.systinet.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class L10n implements Serializable {
    private final String key;
    private final Object[] args;

    protected L10n(String key) {
        this(key, null);
    }

    protected L10n(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    protected abstract ResourceBundle getBundle(Locale locale);

    public String toString() {
        return MessageFormat.format(getBundle(Locale.getDefault()).getString(key), args);
    }
}
