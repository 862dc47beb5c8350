/*
 * Checks ArrayUtil.join: items separated by the delimiter, null for a null array, an empty string
 * for no items, and no separator for a null delimiter.
 */
package jp.co.cyberagent.adtech.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArrayUtilTest {

    @Test
    public void joinPutsTheDelimiterBetweenItems() {
        assertEquals("gem100;gem500;gem900", ArrayUtil.join(";", new String[] {"gem100", "gem500", "gem900"}));
        assertNull(ArrayUtil.join(";", null));
        assertEquals("", ArrayUtil.join(";", new String[0]));
        assertEquals("ab", ArrayUtil.join(null, new String[] {"a", "b"}));
    }
}
