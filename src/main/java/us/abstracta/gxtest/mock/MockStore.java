package us.abstracta.gxtest.mock;

/**
 * Holds the mocking context of the test that runs now: its name and its mock file
 */
public class MockStore {
    /**
     * One store per JVM, shared by every test that runs in it.
     */
    private static final MockStore store = new MockStore();

    private String testName;
    private String mockFile;

    public static MockStore getStore() {
        return store;
    }

    /**
     * Synchronized, so both fields change together and are never seen half set.
     */
    public synchronized void setContext(String testName, String mockFile) {
        this.testName = testName;
        this.mockFile = mockFile;
    }

    /**
     * Null in both fields means no test is running.
     */
    public synchronized void testExecutionEnded() {
        testName = null;
        mockFile = null;
    }
}
