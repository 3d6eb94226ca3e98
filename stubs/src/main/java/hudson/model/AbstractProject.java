/* Stand-in for Jenkins's hudson.model.AbstractProject, a job that a build step may be added to. */
package hudson.model;

public abstract class AbstractProject
{
}
