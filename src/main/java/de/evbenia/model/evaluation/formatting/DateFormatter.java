/*
 * Formats date values as text and parses text back into dates, using a SimpleDateFormat that is
 * set on the instance, inherited from a parent formatter, or taken from a shared default instance,
 * looked up in that order. Pattern edits notify change listeners with the previous pattern.
 * Non-temporary instances also listen for language changes, so an own format equal to the default
 * pattern follows the new language.
 */
package de.evbenia.model.evaluation.formatting;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateFormatter implements IEvalResultFormatter {
    /**
     * Lazily created shared instance; setPattern ignores it, so its format stays the one
     * getDefault assigns.
     */
    private static DateFormatter DEFAULT;

    private SimpleDateFormat format;
    /**
     * Fallback parser on the default pattern, tried when the effective format rejects the input,
     * and rebuilt on each language change.
     */
    private SimpleDateFormat parseFormat = new SimpleDateFormat(DateUtil.getDefaultPattern());
    private DateFormatter parent;

    public DateFormatter(String pattern, boolean temporary) {
        setPattern(pattern);
        if (!temporary) { hookListeners(); }
    }
    
    
    public static DateFormatter getDefault() {
        if (DEFAULT == null) {
            DEFAULT = new DateFormatter(null, false);
            // Assigned directly because DEFAULT is still null while the constructor runs, so
            // setPattern has just left the format null.
            DEFAULT.format = DateUtil.getDefaultFormat();
        }
        return DEFAULT;
    }
    
    @Override
    public DateFormatter getCopy() {
        // Only the own pattern is copied, not the parent; a format equal to the default pattern
        // reads back as empty, so the copy then has no own format.
        return new DateFormatter(getPattern(), false);
    }

    @Override
    public void setParent(IEvalResultFormatter parent) {
        // Callers must pass a DateFormatter or null; any other type throws ClassCastException.
        this.parent = (DateFormatter)parent; 
    }
    
    public boolean isGoodFormat(String pattern) {
        // The default pattern string counts as matching only for the shared default instance.
        if (DateUtil.getDefaultPatternString().equals(pattern)) {
            if (this == getDefault()) { return true; }
            else { return false; }
        }
        if (format == null) {
            if (pattern == null || "".equals(pattern.trim())) { return true; }
            else { return false; }
        }
        return DateUtil.adaptPatternForEditor(format.toPattern()).equals(pattern);
    }
    
    @Override
    public String getPattern() {
        if (format == null) { return ""; } //$NON-NLS-1$
        String pattern = format.toPattern();
        if (DateUtil.getDefaultPattern().equals(pattern)) { return ""; } //$NON-NLS-1$
        return DateUtil.adaptPatternForEditor(pattern);
    }
    
    @Override
    public void setPattern(String pattern) {
        if (this == DEFAULT) { return; }
        if (pattern == null || "".equals(pattern.trim())) { //$NON-NLS-1$
            format = null;
        }
        else {
            pattern = DateUtil.validatePattern(pattern);
            // A pattern that SimpleDateFormat rejects leaves no own format, so the instance falls
            // back to parent or default instead of throwing.
            try { format = new SimpleDateFormat(pattern); }
            catch(IllegalArgumentException ex) { format = null; }
        }
    }
    
    @Override
    public boolean isDefaultPattern() {
        // Only an unset own format counts; a format whose pattern equals the default still gives
        // false here, although getPattern reports it as empty.
        if (format == null) { return true; }
        return false;
    }

    @Override
    public String getVisiblePattern() {
        if (format != null) {
            return DateUtil.adaptPatternForEditor(format.toPattern());
        }
        if (parent != null) {
            return parent.getVisiblePattern();
        }
        return DateUtil.getDefaultPatternString();
    }
    
    @Override
    public void editPattern(String pattern) {
        String oldPattern = getPattern();
        if (pattern == null) {
            format = null;
        }
        else {
            pattern = pattern.trim();
            if (pattern.isEmpty()) {
                format = null;
            }
            else if (parent != null && pattern.equals(parent.getVisiblePattern())
                    || pattern.equals(DateUtil.getDefaultPatternString())) {
                format = null;
            }
            else {
                setPattern(pattern);
            }
        }
        // Fired on every call, also when the pattern did not change.
        fireChanged(oldPattern);
    }
    
    private void adaptLocale() {
        String newDflt = DateUtil.getDefaultPattern();
        // Compared with parseFormat before it is replaced, while it still holds the previous
        // language's default; a custom own format is kept.
        if (format != null && format.toPattern().equals(parseFormat.toPattern())) {
            format = new SimpleDateFormat(newDflt);
        }
        parseFormat = new SimpleDateFormat(newDflt);
    }
    
    private final List<IEvalResultFormatter.ChangeListener> changeListeners = new ArrayList<IEvalResultFormatter.ChangeListener>(4);
    
    @Override
    public void addChangeListener(ChangeListener listener) {
        if (listener != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }
    
    private void fireChanged(String oldPattern) {
        for (ChangeListener listener: changeListeners) {
            listener.changed(oldPattern, ChangeListener.FORMAT);
        }
    }

    @Override
    public String format(IElement element) {
        if (element == null) { return ""; } //$NON-NLS-1$
        // Wrappers may nest, so unwrap until a plain element remains.
        while (element instanceof IDataWrapper) {
            element = (IElement)((IDataWrapper)element).getElement();
        }
        if (element instanceof DateElement) {
            DateElement d = (DateElement)element;
            if (d.isDefault()) { return ""; } //$NON-NLS-1$
        }
        Object value = element.getValue();
        return format(value);
    }

    @Override
    public String format(Object value) {
        if (value instanceof DateElement) {
            value = ((DateElement)value).getValue();
        }
        if (value instanceof Number) {
            // A number is taken as milliseconds since the epoch.
            value = new Date(((Number)value).longValue());
        }
        if (value instanceof Date) {
            SimpleDateFormat format2 = getFormat();
            // SimpleDateFormat is not thread-safe and one instance may be shared through parents
            // or the default, so calls on it are serialised.
            synchronized(format2) {
                return format2.format((Date)value);
            }
        }
        return I18NMessages.getMessage(I18NKeys.notADate);
    }
    
    private SimpleDateFormat getFormat() {
        if (format != null) { return format; }
        if (parent != null) { return parent.getFormat(); }
        return getDefault().getFormat();
    }
    
    @Override
    public Date parse(String text) {
        try {
            return DateUtil.parse(getFormat(), text);
        }
        catch(ParseException pex) {
            try {
                return DateUtil.parse(parseFormat, text);
            }
            catch(ParseException pex2) {
                // Null when neither the effective format nor the default pattern can parse the
                // text.
                return null;
            }
        }
    }
    
    private void hookListeners() {
        // Registered with this instance as owner, the key unhook uses to remove it.
        Notifier.addListener(new Listener(this, I18NMessages.LANGUAGE_CHANGED, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                DateFormatter.this.adaptLocale();
            }
        });
    }
    
    public void unhook() {
        Notifier.removeListener(this);
    }
}
