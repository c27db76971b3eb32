/*
 * Holds an image similarity score and its diff image path, or empty.
 */
package Abstracta.GXtest.Webdriver;

public class ReturnVals {
    public int similarity;
    public String imgRoute;
    public ReturnVals (int value, String route){
        similarity = value;
        imgRoute = route;
    }
}
