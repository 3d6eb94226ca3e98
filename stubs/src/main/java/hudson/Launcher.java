/* Stand-in for Jenkins's hudson.Launcher, which starts processes on an agent; the step starts none. */
package hudson;

public class Launcher
{
}
