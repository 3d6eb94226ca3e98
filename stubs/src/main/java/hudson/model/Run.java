/* Stand-in for Jenkins's hudson.model.Run, one build; the step reads nothing of it. */
package hudson.model;

public class Run<JobT, RunT>
{
}
