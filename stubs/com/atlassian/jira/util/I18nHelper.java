/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts by key; a key without a text stands for itself, as in the host. Parameters fill the
 * {0} placeholders of a text.
 */
public class I18nHelper {

    private final Map<String, String> texts = new ConcurrentHashMap<>();

    /** Stand-in: how a test or the host gives a key its text. */
    public void addText(String key, String text) {
        texts.put(key, text);
    }

    public String getText(String key) {
        return texts.getOrDefault(key, key);
    }

    public String getText(String key, String... values) {
        String text = texts.get(key);
        return text == null ? key : MessageFormat.format(text, (Object[]) values);
    }
}
