package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Minecraft's MutableText: literal or translated content, its arguments, siblings
 * and style.
 */
public class class_5250 implements class_2561 {
    /**
     * The translations the game loaded from the mods' assets/&lt;id&gt;/lang/en_us.json.
     */
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();
    /**
     * Only %s and %N$s match, so %% and %d stay as written; Minecraft turns %% into % and rejects
     * other conversions.
     */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");

    public final String literal;
    public final String key;
    public final Object[] args;
    public final List<class_2561> siblings = new ArrayList<>();
    public class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object... args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = formatting.color == null ? style.method_10982(true) : style.method_36139(formatting.color);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) {
            method_27692(formatting);
        }
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    /**
     * A key missing from the lang files shows raw; %s and %N$s take the arguments in turn or by
     * number.
     */
    private String translate() {
        String format = LANGUAGE.get(key);
        if (format == null) {
            return key;
        }
        Matcher matcher = ARGUMENT.matcher(format);
        StringBuilder text = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            Object arg = index < args.length ? args[index] : "";
            String value = arg instanceof class_2561 argText ? argText.getString() : String.valueOf(arg);
            matcher.appendReplacement(text, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(text);
        return text.toString();
    }
}
