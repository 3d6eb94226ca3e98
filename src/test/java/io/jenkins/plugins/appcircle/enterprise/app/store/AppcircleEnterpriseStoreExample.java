package io.jenkins.plugins.appcircle.enterprise.app.store;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.util.Secret;

/**
 * Does Jenkins's part for one build: runs the step on the current directory as its workspace.
 * Arguments: the personal API token and the app's path.
 */
final class AppcircleEnterpriseStoreExample
{
    public static void main(String[] args) throws Exception
    {
        try
        {
            upload(args[0], args[1], new File("."), System.out);
        }
        catch (AbortException e)
        {
            System.out.println("Upload failed: " + e.getMessage());
            System.exit(1);
        }
    }

    /** Builds the step as Jenkins does from its form, and runs it in the workspace with the log on {@code log}. */
    static void upload(String token, String appPath, File workspace, PrintStream log)
            throws IOException, InterruptedException
    {
        new AppcircleEnterpriseStore(Secret.fromString(token), appPath)
                .perform(new Run<>(), new FilePath(workspace), new EnvVars(), new Launcher(), () -> log);
    }
}
