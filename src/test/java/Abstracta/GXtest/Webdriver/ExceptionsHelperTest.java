/*
 * A cause without a message is shown by its class name. The chain lists messages innermost first,
 * one per line, and the last message is the innermost one.
 */
package Abstracta.GXtest.Webdriver;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ExceptionsHelperTest {

    @Test
    void namesAnExceptionWithoutAMessage() {
        Exception withoutMessage = new RuntimeException("Command Click failed", new NullPointerException());
        assertEquals("java.lang.NullPointerException\nCommand Click failed", ExceptionsHelper.getExceptionMessagesChain(withoutMessage));
        assertEquals("java.lang.NullPointerException", ExceptionsHelper.getLastExceptionMessage(withoutMessage));
    }
}
