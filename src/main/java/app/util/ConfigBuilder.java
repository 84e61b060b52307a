package app.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class builds the config file for StrongSwan software.
 */
public class ConfigBuilder {
    public final Section root = new Section();

    public class Section {
        /**
         * Insertion order is kept: output follows the order of the first put, and putting an
         * existing key replaces its value in place.
         */
        public LinkedHashMap<String, String> values = new LinkedHashMap<>();
        public LinkedHashMap<String, Section> children = new LinkedHashMap<>();
    }

    /**
     * root에 출력할 값(K=V)을 섹션으로 나누어 삽입.
     *
     * @param key   key
     * @param value value
     */
    public ConfigBuilder put(String key, String value) {
        {
            // Keys containing '#', braces, '=', quotes, tabs, newlines or spaces, and null keys,
            // are ignored without error.
            final String REGEX = "[^#{}=\"\\n\\t ]+";
            final Pattern PATTERN = Pattern.compile(REGEX);
            if (key == null || !PATTERN.matcher(key).matches())
                return this;
        }

        // Dots nest sections: "a.b.c" with value "v" writes a { b { c="v" } }.
        String[] segs = key.split("\\.");
        Section subSection = root;
        for (String seg : Arrays.copyOfRange(segs, 0, segs.length - 1)) {
            Section s = subSection.children.get(seg);
            if (s == null) {
                s = new Section();
                subSection.children.put(seg, s);
            }
            subSection = s;
        }
        subSection.values.put(segs[segs.length - 1], value);

        return this;
    }

    /**
     * Writes a section's own values before its children; a null value is written as a bare "key="
     * line, other values are quoted with backslashes and inner quotes escaped.
     */
    public final void write(Section section, StringBuilder sb) {
        for (Map.Entry<String, String> e : section.values.entrySet()) {
            sb.append(e.getKey());
            sb.append('=');
            if (e.getValue() != null)
                sb.append("\"").append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
            sb.append('\n');
        }

        for (Map.Entry<String, Section> e : section.children.entrySet()) {
            sb.append(e.getKey());
            sb.append(" {\n");
            write(e.getValue(), sb);
            sb.append("}\n");
        }
    }
}
