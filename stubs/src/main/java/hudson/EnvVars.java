/* Stand-in for Jenkins's hudson.EnvVars, the build's environment; the step reads none of it. */
package hudson;

public class EnvVars
{
}
