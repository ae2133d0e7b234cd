/*
 * Checks TRAdminLogic.Inventory built from a fixed JSON list of four cassettes, one of them with
 * denomination 0. It covers totals, range sums, lookups by cassette number and the largest-first
 * sort.
 */
package dordanor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.json.Json;

import org.junit.jupiter.api.Test;

class InventoryTest {

    private final TRAdminLogic.Inventory inventory = new TRAdminLogic.Inventory(Json.createReader(new StringReader(
            "{\"Inventory\":[{\"Denomination\":20,\"Quantity\":5,\"PrevQuantity\":9},{\"Denomination\":0,\"Quantity\":7},"
                    + "{\"Denomination\":100,\"Quantity\":2},{\"Denomination\":20,\"Quantity\":1}]}")).readObject());

    @Test
    void totalsOnlySetCassettesAndClampsRanges() {
        // 320 is 20*5 + 100*2 + 20*1. The zero-denomination cassette adds nothing and is left out
        // of toJson, and toJson also drops PrevQuantity.
        assertEquals(320, inventory.sum());
        // Only the first cassette's 20*5 counts here. Bounds outside the list are clamped, giving
        // the full 320, and a start above the end gives 0.
        assertEquals(100, inventory.sumRange(0, 1));
        assertEquals(320, inventory.sumRange(-3, 10));
        assertEquals(0, inventory.sumRange(2, 1));
        assertEquals("[{\"Denomination\":20,\"Quantity\":5},{\"Denomination\":100,\"Quantity\":2},{\"Denomination\":20,\"Quantity\":1}]",
                inventory.toJson().toString());
    }

    @Test
    void readsCassettesByNumberAndGivesZeroOutsideThem() {
        // Cassettes are numbered from 1. Cassette 1 has PrevQuantity 9, and cassette 3 has none,
        // so it reads 0. Numbers 5 and 0 lie outside the four cassettes and also read 0.
        assertEquals(9, inventory.getPrevQuantityInCassette(1));
        assertEquals(0, inventory.getPrevQuantityInCassette(3));
        assertEquals(0, inventory.getDenomOfCassette(5));
        assertEquals(0, inventory.getQuantityInCassette(0));
    }

    @Test
    void sortsLargestFirstKeepingCassetteOrderForEqualBills() {
        // Column 2 of each row holds the cassette's original index. The 100 (index 2) comes first,
        // then the two 20s in index order 0 and 3, and the 0 cassette (index 1) comes last.
        int[][] sorted = inventory.sortByLargestDenomination();
        assertArrayEquals(new int[]{2, 0, 3, 1}, new int[]{sorted[0][2], sorted[1][2], sorted[2][2], sorted[3][2]});
    }
}
