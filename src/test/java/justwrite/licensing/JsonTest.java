package justwrite.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void nestedValuesRoundTripOnOneLine() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("name", "“Quoted” café \\ \"x\"\n\t\u0001\u0085\u2028\u2029 ✓");
        inner.put("none", null);
        inner.put("yes", true);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("time", 1_766_000_000_000L);
        value.put("words", 12);
        value.put("ratio", 0.25);
        value.put("list", Arrays.asList(inner, List.of(), "s", -3L));
        String json = Json.write(value);
        assertEquals(1, json.split("\\R", -1).length, json);

        Map<String, Object> back = Json.parseObject(json);
        assertEquals(List.of("time", "words", "ratio", "list"), List.copyOf(back.keySet()));
        assertEquals(1_766_000_000_000L, back.get("time"));
        assertEquals(12L, back.get("words"));
        assertEquals(0.25, back.get("ratio"));
        assertEquals(Arrays.asList(inner, List.of(), "s", -3L), back.get("list"));
    }

    @Test
    void readsEscapesAndWhitespace() {
        Map<String, Object> m = Json.parseObject(" {\"a\" : \"\\u00e9\\/\\n\", \"b\":[1.5e2, false, null]} ");
        assertEquals("é/\n", m.get("a"));
        assertEquals(Arrays.asList(150.0, false, null), m.get("b"));
    }

    @Test
    void badInputIsAnIllegalArgument() {
        for (String bad : new String[] {"", "[]", "\"s\"", "{", "{\"a\":}", "{\"a\":1} x", "{\"a\":01}", "{a:1}",
                "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}", "{\"a\":tru}", "{\"a\":1,}", "{\"a\":\"line\nbreak\"}"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parseObject(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> Json.parseObject(null));
    }
}
