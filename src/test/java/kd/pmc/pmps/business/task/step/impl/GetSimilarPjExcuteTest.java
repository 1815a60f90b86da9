/*
 * Checks parseValue, which renders a set as a parenthesised SQL value list in iteration order,
 * quoting strings with inner apostrophes doubled and writing numbers bare.
 */
package kd.pmc.pmps.business.task.step.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class GetSimilarPjExcuteTest {

    @Test
    void parseValueQuotesTextAndLeavesNumbersBare() {
        String list = new getSimilarPjExcute(null, null).parseValue(new LinkedHashSet<>(List.of("O'Brien", 42L, "B")));
        assertEquals("('O''Brien',42,'B')", list);
    }
}
