/* Stand-in for Jenkins's hudson.model.TaskListener: the build's log. */
package hudson.model;

import java.io.PrintStream;

public interface TaskListener
{
    PrintStream getLogger();
}
