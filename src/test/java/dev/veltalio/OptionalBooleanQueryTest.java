/*
 * Checks OptionalBooleanQuery, which finds a static boolean method by class and method name
 * through a class loader and hands failures to a consumer. An absent class gives an unavailable
 * query that answers false and reports nothing. A present method answers its own result. A method
 * that throws is reported once; after that the query is unavailable and answers false without
 * calling again.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OptionalBooleanQueryTest {
    public static final class Target {
        /**
         * Static and raised only by broken, which only one test calls, so it counts that test's
         * calls.
         */
        public static int calls;
        public static boolean answer() { return true; }
        public static boolean broken() { calls++; throw new IllegalStateException("boom"); }
    }

    /**
     * Collects whatever the query reports; a fresh list for each test instance.
     */
    private final List<Throwable> errors = new ArrayList<>();

    private OptionalBooleanQuery find(String className, String method) {
        return OptionalBooleanQuery.find(getClass().getClassLoader(), className, method, true, errors::add);
    }

    @Test
    void absentClassIsQuietlyUnavailable() {
        OptionalBooleanQuery query = find("com.example.absent.Renderer", "answer");
        assertFalse(query.available());
        assertFalse(query.get());
        assertTrue(errors.isEmpty());
    }

    @Test
    void presentMethodAnswers() {
        OptionalBooleanQuery query = find(Target.class.getName(), "answer");
        assertTrue(query.available() && query.get());
    }

    @Test
    void throwingCallReportsOnceThenAnswersFalse() {
        OptionalBooleanQuery query = find(Target.class.getName(), "broken");
        assertTrue(query.available());
        assertFalse(query.get());
        assertFalse(query.get());
        // The second get did not call broken again.
        assertEquals(1, Target.calls);
        assertEquals(1, errors.size());
        assertEquals("boom", errors.get(0).getMessage());
        // A single failure is enough to make the query unavailable.
        assertFalse(query.available());
    }
}
