/*
 * Offers a static hook that tells the shared debug manager the program is exiting, passing null.
 */
package com.genexus.diagnostics;

public class Cleanup
{
       public static void now()
        {
            GXDebugManager.getInstance().onExit( null );
        }
}
