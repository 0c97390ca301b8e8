/*
 * A localized log message. It looks up its key, with optional format arguments, in this package's
 * eimessages resource bundle.
 */
package com.hp.systinet.soa.ei;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

public class L10nEi extends L10n {

    /**
     * This class should not be instantiated outside this package.
     */
    protected L10nEi(String key) {
        super(key);
    }

    protected L10nEi(String key, Object[] args) {
        super(key, args);
    }

    /**
     * Resolves the bundle for the requested locale, with ResourceBundle falling back to the base
     * eimessages file when no locale-specific one exists.
     */
    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    /**
     * Bundle.
     */
    private static final String BUNDLE_NAME = L10nEi.class.getPackage()
            .getName()
            + ".eimessages"; //$NON-NLS-1$

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 3851478564578454427L;
}
