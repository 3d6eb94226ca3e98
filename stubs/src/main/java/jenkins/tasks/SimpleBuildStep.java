/* Stand-in for Jenkins's jenkins.tasks.SimpleBuildStep: a build step that runs in a workspace. */
package jenkins.tasks;

import java.io.IOException;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

public interface SimpleBuildStep
{
    void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher, TaskListener listener)
            throws InterruptedException, IOException;
}
