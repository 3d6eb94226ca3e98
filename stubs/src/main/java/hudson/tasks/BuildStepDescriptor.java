/* Stand-in for Jenkins's hudson.tasks.BuildStepDescriptor: tells to which jobs a build step applies. */
package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

public abstract class BuildStepDescriptor<T> extends Descriptor<T>
{
    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}
