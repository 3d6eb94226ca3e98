/* Stand-in for Jenkins's hudson.model.Descriptor: what Jenkins shows of a kind of build step. */
package hudson.model;

public abstract class Descriptor<T>
{
    public abstract String getDisplayName();
}
