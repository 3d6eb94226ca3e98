/* Stand-in for Jenkins's hudson.AbortException: fails the build with its message alone. */
package hudson;

import java.io.IOException;

public class AbortException extends IOException
{
    public AbortException(String message)
    {
        super(message);
    }
}
