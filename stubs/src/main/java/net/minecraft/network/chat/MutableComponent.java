// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([-0]?\\d*(?:\\.\\d+)?)([sdf%])");
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Styles only colour the text; the text itself stays the same. */
    public MutableComponent withStyle(ChatFormatting format) {
        // The format is dropped and the text is unchanged, while the real component stores the
        // format in its style, which this stub does not have.
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : format(Language.getInstance().getOrDefault(key), args));
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** Fills %s, %d, %1$s ... with the arguments (components by their text); %% is a percent sign. */
    static String format(String pattern, Object[] args) {
        // Besides %s, %1$s and %%, this also fills %d, %f and width or precision flags, while the
        // real translatable text supports only the s conversion and %%.
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int last = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            String conversion = m.group(3);
            if (conversion.equals("%")) {
                out.append('%');
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                out.append(m.group());
                continue;
            }
            Object arg = args[index] instanceof Component c ? c.getString() : args[index];
            String flags = m.group(2);
            if (flags.isEmpty() && (conversion.equals("s") || conversion.equals("d"))) {
                out.append(arg);
                continue;
            }
            try {
                out.append(String.format(Locale.ROOT, "%" + flags + conversion, arg));
            } catch (IllegalFormatException e) {
                out.append(arg);
            }
        }
        out.append(pattern, last, pattern.length());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
