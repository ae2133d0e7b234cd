package utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SoftBrickUtilTest {

    @Test
    void answersFromItsFlagAndRemovesIt() throws Exception {
        Files.createDirectories(SoftBrickUtil.FLAG.getParent());
        Files.writeString(SoftBrickUtil.FLAG, "");
        assertTrue(SoftBrickUtil.isSoftBrick());

        SoftBrickUtil.removeSoftBrick();
        assertFalse(SoftBrickUtil.isSoftBrick());
        SoftBrickUtil.removeSoftBrick();
        assertFalse(SoftBrickUtil.isSoftBrick());
    }
}
