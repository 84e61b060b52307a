package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ConfigBuilderTest {
    private static String write(ConfigBuilder builder) {
        StringBuilder sb = new StringBuilder();
        builder.write(builder.root, sb);
        return sb.toString();
    }

    @Test
    public void writesNestedSectionsWithValuesFirst() {
        ConfigBuilder builder = new ConfigBuilder()
                .put("charon.port", "500")
                .put("charon.plugins.eap.secret", "say \"hi\"")
                .put("charon.plugins.eap.file", "C:\\vpn\\")
                .put("charon.keep", null)
                .put("charon.port", "4500")
                .put("global", "1");
        // Values come before subsections whatever the put order; a repeated key keeps its first
        // place with the last value; a null value writes "key=" unquoted; quotes and backslashes
        // get a backslash.
        assertEquals("global=\"1\"\n"
                + "charon {\n"
                + "port=\"4500\"\n"
                + "keep=\n"
                + "plugins {\n"
                + "eap {\n"
                + "secret=\"say \\\"hi\\\"\"\n"
                + "file=\"C:\\\\vpn\\\\\"\n"
                + "}\n"
                + "}\n"
                + "}\n", write(builder));
    }

    @Test
    public void ignoresKeysWithReservedCharacters() {
        ConfigBuilder builder = new ConfigBuilder();
        // put returns the builder even for a dropped key; empty and null keys are dropped too.
        for (String key : new String[] {"a#b", "a{b", "a}b", "a=b", "a\"b", "a b", "a\tb", "a\nb", "", null}) {
            assertSame(builder, builder.put(key, "v"));
        }
        assertEquals("", write(builder));
    }
}
