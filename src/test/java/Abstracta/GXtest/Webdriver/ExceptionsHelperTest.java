package Abstracta.GXtest.Webdriver;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ExceptionsHelperTest {

    @Test
    void reportsTheFirstLineOfEachMessageAndNamesAnExceptionWithoutOne() {
        Exception failed = new RuntimeException("Command Click failed", new IllegalStateException("Element not found\nat line 2"));
        assertEquals("Element not found\nCommand Click failed", ExceptionsHelper.getExceptionMessagesChain(failed));
        assertEquals("Element not found", ExceptionsHelper.getLastExceptionMessage(failed));

        Exception withoutMessage = new RuntimeException("Command Click failed", new NullPointerException());
        assertEquals("java.lang.NullPointerException\nCommand Click failed", ExceptionsHelper.getExceptionMessagesChain(withoutMessage));
        assertEquals("java.lang.NullPointerException", ExceptionsHelper.getLastExceptionMessage(withoutMessage));
    }
}
