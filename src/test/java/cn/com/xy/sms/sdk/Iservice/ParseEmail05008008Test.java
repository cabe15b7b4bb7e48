/*
 * Tests the rule JSON that ParseEmail05008008.getRecerJson returns. The tests check its
 * identifying fields, that each call returns the same string, that every regex in it compiles,
 * that repeated passenger and header nodes agree, and that a node's regex chain pulls the expected
 * fields out of sample mail text. Each test parses the JSON afresh, and nodesWithRegex walks the
 * parsed tree to collect the nodes. The PASSENGER and HEADER predicates then sort those nodes, so
 * the tests share no mutable state.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ParseEmail05008008Test {

    private static final String GREETING = "(?:\\s*(?:Dear|\u5c0a\u656c\u7684|";
    /**
     * Uses getString, which throws if "type" is absent, so every collected node reaching this test
     * must carry a "type" key or the test errors.
     */
    private static final Predicate<JSONObject> PASSENGER = node -> "number".equals(node.getString("type"));
    /**
     * Matches the rule's header nodes by the literal regex prefix GREETING rather than by a field
     * value.
     */
    private static final Predicate<JSONObject> HEADER = node -> node.getString("regex").startsWith(GREETING);

    @Test
    public void callerGetsRuleAndParsesIt() {
        String text = ParseEmail05008008.getRecerJson();
        JSONObject rule = new JSONObject(text);
        assertEquals("05008008", rule.getString("id"));
        // Uses similar, which compares the array's content rather than identity, so a single-owner
        // array matches.
        assertTrue(new JSONArray("[\"12306@rails.com.cn\"]").similar(rule.getJSONArray("owners")));
        assertEquals("travel_trainticketorder_", rule.getString("prefix"));
        assertEquals("12306", rule.getJSONObject("types").getString("travel_trainticketorder_channelname"));
        assertFalse(rule.getString("sceneName").isEmpty());
        // Requires identity, not equality: the rule text must be built once and the same String
        // handed back on each call.
        assertSame(text, ParseEmail05008008.getRecerJson());
    }

    @Test
    public void patternsCompileAndCopiesStayInStep() {
        JSONObject rule = new JSONObject(ParseEmail05008008.getRecerJson());
        List<JSONObject> passengers = new ArrayList<>();
        List<JSONObject> headers = new ArrayList<>();
        for (JSONObject node : nodesWithRegex(rule, new ArrayList<JSONObject>())) {
            // Compiling every collected regex, including those nested in regexNodes, makes any
            // malformed pattern fail the test with PatternSyntaxException.
            Pattern.compile(node.getString("regex"));
            // Classification uses else-if, so a node that counts as a passenger is never also
            // counted as a header.
            if (PASSENGER.test(node)) {
                passengers.add(node);
            } else if (HEADER.test(node)) {
                headers.add(node);
            }
        }
        assertEquals(rule.getString("inKeywordString"), rule.getString("inKeywordPattern"));
        Pattern keyword = Pattern.compile(rule.getString("inKeywordPattern"));
        // The keyword pattern must find the first sample and reject the second.
        assertTrue(keyword.matcher("\u60a8\u4e8e\u4eca\u5929\u6210\u529f\u8d2d\u4e70\u4e861\u5f20\u8f66\u7968\u3002").find());
        assertFalse(keyword.matcher("\u60a8\u7684\u8f66\u7968\u5df2\u6210\u529f\u9000\u7968\uff0c\u9000\u6b3e\u5c06\u539f\u8def\u8fd4\u56de\u3002").find());
        // The rule repeats the passenger node; all copies must equal the first, so an edit to one
        // copy alone fails here.
        assertTrue(passengers.size() > 1);
        for (JSONObject passenger : passengers) {
            assertTrue(passenger.similar(passengers.get(0)));
        }
        assertEquals(2, headers.size());
        assertTrue(headers.get(0).similar(headers.get(1)));
    }

    @Test
    public void nodeChainsCaptureTheFields() {
        List<JSONObject> nodes = nodesWithRegex(new JSONObject(ParseEmail05008008.getRecerJson()), new ArrayList<JSONObject>());
        // Either predicate may pick any copy, since the previous test proves copies are similar;
        // findFirst().get() throws if none exist.
        JSONObject header = nodes.stream().filter(HEADER).findFirst().get();
        JSONObject passenger = nodes.stream().filter(PASSENGER).findFirst().get();
        // Each case is a node, a sample line, and then a flat list of alternating key and expected
        // capture.
        Object[][] cases = {
            {header, "\u5c0a\u656c\u7684 \u5f20\u4e09\u5148\u751f/\u5973\u58eb\uff1a\u60a8\u4e8e2026\u5e7412\u670812\u65e5\u6210\u529f\u8d2d\u4e70\u4e862\u5f20\u8f66\u7968\uff0c"
                    + "\u7968\u6b3e\u5171\u8ba11,234.50\u5143\uff0c\u8ba2\u5355\u53f7\u7801 E123456789 \u3002\u6240\u8d2d\u8f66\u7968\u4fe1\u606f\u5982\u4e0b:",
                new String[] {"nums_ticket", "2\u5f20", "money_ticket", "1,234.50", "unit", "\u5143", "ordernum_arr", "E123456789"}},
            {passenger, "1.\u5f20\u4e09\uff0c2026\u5e7412\u670820\u65e508:00\u5f00\uff0c\u5317\u4eac\u5357\u7ad9\u2014\u4e0a\u6d77\u8679\u6865\u7ad9\uff0cG1\u6b21\u5217\u8f66\uff0c05\u8f6612A\u53f7\uff0c\u4e8c\u7b49\u5ea7\uff0c",
                new String[] {"name_arr", "\u5f20\u4e09", "departuredate_arr", "2026\u5e7412\u670820\u65e5", "departuretime_arr", "08:00",
                    "departure_arr", "\u5317\u4eac\u5357\u7ad9", "destination_arr", "\u4e0a\u6d77\u8679\u6865\u7ad9", "trainnumber", "G1\u6b21",
                    "carriage", "05\u8f66", "seat", "12A\u53f7", "type_seat", "\u4e8c\u7b49\u5ea7"}}};
        for (Object[] each : cases) {
            // The node's regex joined with its regexNodes' in order: one group for each keyed node.
            JSONObject node = (JSONObject) each[0];
            String mail = (String) each[1];
            StringBuilder regex = new StringBuilder(node.getString("regex"));
            List<String> keys = new ArrayList<>();
            JSONArray chain = node.getJSONArray("regexNodes");
            for (int i = 0; i < chain.length(); i++) {
                JSONObject link = chain.getJSONObject(i);
                regex.append(link.getString("regex"));
                if (link.has("matchText")) {
                    // A link's matchText is searched on its own against the whole sample,
                    // independent of the joined regex.
                    assertTrue(Pattern.compile(link.getString("matchText")).matcher(mail).find());
                }
                if (link.has("key")) {
                    keys.add(link.getString("key"));
                }
            }
            Matcher matcher = Pattern.compile(regex.toString()).matcher(mail);
            assertTrue(matcher.find());
            // Holds only if each keyed link adds exactly one capturing group and unkeyed links add
            // none.
            assertEquals(keys.size(), matcher.groupCount());
            String[] expected = (String[]) each[2];
            for (int i = 0; i < expected.length; i += 2) {
                // A key's position in keys gives its group number: the key at index 0 reads group
                // 1. An unknown key gives indexOf -1, which reads group 0, the whole match, and so
                // fails the check.
                assertEquals(expected[i], expected[i + 1], matcher.group(keys.indexOf(expected[i]) + 1));
            }
        }
    }

    /** Adds every object under node that holds a "regex" to found, and returns found. */
    private static List<JSONObject> nodesWithRegex(Object node, List<JSONObject> found) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has("regex")) {
                // A parent is added before its children, so nested regexNodes entries follow their
                // owner in the list.
                found.add(object);
            }
            // The order of keySet iteration is not fixed, which is why callers rely only on copies
            // being similar, never on which copy comes first.
            for (String key : object.keySet()) {
                nodesWithRegex(object.get(key), found);
            }
        } else if (node instanceof JSONArray) {
            for (Object item : (JSONArray) node) {
                nodesWithRegex(item, found);
            }
        }
        return found;
    }
}
