// Stand-in for the host platform's localized-text resource manager.
package kd.bos.dataentity.resource;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Returns the given default text (there are no translations here). With arguments, each
 * "{n}" is replaced by argument n; other patterns such as "%1$s" are left as they are.
 */
public final class ResManager {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String app) {
        return text;
    }

    public static String loadKDString(String text, String key, String app, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int index = Integer.parseInt(m.group(1));
            String replacement = index < args.length ? show(args[index]) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String show(Object arg) {
        if (arg instanceof BigDecimal) {
            return ((BigDecimal) arg).toPlainString();
        }
        return String.valueOf(arg);
    }
}
